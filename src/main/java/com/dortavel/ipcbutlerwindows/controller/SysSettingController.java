/*
 * Exposes HTTP endpoints under /sysSetting that delegate to the system-settings service and wrap
 * each answer in a Result. Single reads by id or latest return the service's value unchanged. The
 * list uses the inherited startPage() before the query and result() after it. Add, update and
 * delete-by-id treat an affected-row count above zero as success and anything else as failure.
 */
package com.dortavel.ipcbutlerwindows.controller;

import com.dortavel.ipcbutlercommon.common.result.Result;
import com.dortavel.ipcbutlercommon.entity.SysSetting;
import com.dortavel.ipcbutlercommon.service.ISysSettingService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 系统设置模块功能接口
 */
@Api(tags = "系统设置模块功能接口")
@RestController
@RequestMapping("/sysSetting")
public class SysSettingController extends BaseController {

    @Resource
    private ISysSettingService sysSettingService;

    /**
     * 查询系统设置(单个)
     * @param id 主键id
     * @return result
     */
    @ApiOperation("查询系统设置(单个根据id)")
    @GetMapping("/getSysSettingById/{id}")
    public Result<SysSetting> getSysSettingById(@PathVariable("id") Integer id){
        // A missing row is not checked here, so whatever the service returns, null included, goes
        // out as success.
        SysSetting sysSetting = this.sysSettingService.getSysSettingById(id);
        return Result.ok(sysSetting);
    }

    /**
     * 查询系统设置(单个最新)
     * @return result
     */
    @ApiOperation("查询系统设置(单个最新)")
    @GetMapping("/getSysSetting")
    public Result<SysSetting> getSysSetting(){
        SysSetting sysSetting = this.sysSettingService.getSysSetting();
        return Result.ok(sysSetting);
    }

    /**
     * 查询系统设置
     * @return result
     */
    @ApiOperation("查询系统设置(所有)")
    @GetMapping("/getSysSettingList")
    public Result getSysSettingList(){
        // startPage() is called before the service query, and the list is then passed to result();
        // both helpers come from BaseController.
        startPage();
        List<SysSetting> sysSettingList = this.sysSettingService.getSysSettingList();
        return result(sysSettingList);
    }
    
    /**
     * 新增系统设置
     * @param sysSetting 系统设置实体类
     * @return result
     */
    @ApiOperation("新增系统设置")
    @PostMapping("/addSysSetting")
    public Result<SysSetting> addSysSetting(@RequestBody SysSetting sysSetting){
        // The comparison unboxes count, so the service must return a non-null Integer. For
        // example, 1 returns the entity with 新增系统设置成功, and 0 returns it with 新增系统设置失败.
        Integer count = this.sysSettingService.addSysSetting(sysSetting);
        return count > 0 ? Result.ok(sysSetting).msg("新增系统设置成功") : Result.fail(sysSetting).msg("新增系统设置失败");
    }

    /**
     * 修改系统设置
     * @param sysSetting 系统设置实体类
     * @return result
     */
    @ApiOperation("修改系统设置")
    @PostMapping("/updateSysSetting")
    public Result updateSysSetting(@RequestBody SysSetting sysSetting){
        Integer count = this.sysSettingService.updateSysSetting(sysSetting);
        // Only the message distinguishes the outcomes; the submitted entity is not echoed back.
        return count > 0 ? Result.ok().msg("修改系统设置成功") : Result.fail().msg("修改系统设置失败");
    }

    /**
     * 删除系统设置
     * @param id 主键id
     * @return result
     */
    @ApiOperation("删除系统设置（根据id）")
    @GetMapping("/deleteSysSettingById/{id}")
    public Result deleteSysSettingById(@PathVariable("id") Integer id){
        Integer count = this.sysSettingService.deleteSysSettingById(id);
        // Delete is exposed as a GET with the id in the path. The failure text is given directly
        // to Result.fail rather than through msg().
        return count > 0 ? Result.ok().msg("删除系统设置成功") : Result.fail("删除系统设置失败");
    }



}

/*
 * Exposes HTTP endpoints under /softwareInstall that delegate to the installed-software service
 * and wrap the answers in Result objects. The list query is bound from request parameters, its
 * keyword is trimmed, and it is paged through the inherited startPage() and result() helpers. Add,
 * update and delete map an affected-row count to success when it is above zero. Delete takes no id
 * and acts on the whole set. Sync returns the service's own Result unchanged.
 */
package com.dortavel.ipcbutlerwindows.controller;

import cn.hutool.core.util.StrUtil;

import com.dortavel.ipcbutlercommon.common.result.Result;
import com.dortavel.ipcbutlercommon.entity.SoftwareInstall;
import com.dortavel.ipcbutlercommon.service.ISoftwareInstallService;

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
 * 装机软件模块功能接口
 */
@Api(tags = "装机软件模块功能接口")
@RestController
@RequestMapping("/softwareInstall")
public class SoftwareInstallController extends BaseController {

    @Resource
    private ISoftwareInstallService softwareInstallService;

    /**
     * 查询装机软件(单个)
     * @param id 主键id
     * @return result
     */
    @GetMapping("/getSoftwareInstallById/{id}")
    @ApiOperation("查询装机软件(单个根据id)")
    public Result<SoftwareInstall> getSoftwareInstallById(@PathVariable("id") Integer id) {
        // A null from the service is still wrapped as a success, because no not-found check is
        // made here.
        SoftwareInstall softwareInstall = this.softwareInstallService.getSoftwareInstallById(id);
        return Result.ok(softwareInstall);
    }

    /**
     * 查询装机软件(单个最新)
     * @return result
     */
    @GetMapping("/getSoftwareInstall")
    @ApiOperation("查询装机软件(单个最新)")
    public Result<SoftwareInstall> getSoftwareInstall() {
        SoftwareInstall softwareInstall = this.softwareInstallService.getSoftwareInstall();
        return Result.ok(softwareInstall);
    }

    /**
     * 查询装机软件
     * @return result
     */
    @GetMapping("/getSoftwareInstallList")
    @ApiOperation("查询装机软件(所有)")
    public Result getSoftwareInstallList(SoftwareInstall softwareInstall) {
        // The parameter has no @RequestBody, so Spring binds it from query parameters. startPage()
        // is called before the service query so the two stay in that order.
        startPage();
        // StrUtil.trim strips surrounding whitespace and leaves a null keyword as null. For
        // example, " 7-Zip " reaches the service as "7-Zip".
        softwareInstall.setKeyWord(StrUtil.trim(softwareInstall.getKeyWord()));
        List<SoftwareInstall> softwareInstallList = this.softwareInstallService.getSoftwareInstallList(softwareInstall);
        return result(softwareInstallList);
    }

    /**
     * 新增装机软件
     * @param softwareInstall 装机软件实体类
     * @return result
     */
    @PostMapping("/addSoftwareInstall")
    @ApiOperation("新增装机软件")
    public Result<SoftwareInstall> addSoftwareInstall(@RequestBody SoftwareInstall softwareInstall) {
        // count is unboxed for the comparison, so the service must not return null. For example, 1
        // returns the entity with 新增装机软件成功, and 0 returns it with 新增装机软件失败.
        Integer count = this.softwareInstallService.addSoftwareInstall(softwareInstall);
        return count > 0 ?  Result.ok(softwareInstall).msg("新增装机软件成功") : Result.fail(softwareInstall).msg("新增装机软件失败");
    }

    /**
     * 修改装机软件
     * @param softwareInstall 装机软件实体类
     * @return result
     */
    @PostMapping("/updateSoftwareInstall")
    @ApiOperation("修改装机软件")
    public Result updateSoftwareInstall(@RequestBody SoftwareInstall softwareInstall) {
        Integer count = this.softwareInstallService.updateSoftwareInstall(softwareInstall);
        return count > 0 ? Result.ok().msg("修改装机软件成功") : Result.fail().msg("修改装机软件失败");
    }

    /**
     * 删除装机软件
     * @return result
     */
    @GetMapping("/deleteSoftwareInstall")
    @ApiOperation("删除装机软件(所有数据)")
    public Result deleteSoftwareInstall() {
        // No id or filter is sent. Any count of 0 is reported as 删除装机软件失败, passed directly to
        // Result.fail rather than through msg().
        Integer count = this.softwareInstallService.deleteSoftwareInstall();
        return count > 0 ? Result.ok().msg("删除装机软件成功") : Result.fail("删除装机软件失败");
    }

    /**
     * 同步装机软件
     * @return result
     */
    @ApiOperation("同步装机软件")
    @GetMapping ("/syncSoftwareInstall")
    public Result syncSoftwareInstall() {
        // The service builds the whole Result, message included; this method adds nothing to it.
        return this.softwareInstallService.syncSoftwareInstall();
    }



}

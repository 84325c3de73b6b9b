/*
 * Exposes HTTP endpoints under /softwareTemplate that delegate to the software-control template
 * service and wrap each answer in a Result. Lookups by id and the single latest lookup return what
 * the service gives. The list goes through the inherited startPage() before the query and result()
 * after it. Add, update and delete-by-id succeed only when the service reports more than zero
 * affected rows.
 */
package com.dortavel.ipcbutlerwindows.controller;

import com.dortavel.ipcbutlercommon.common.result.Result;
import com.dortavel.ipcbutlercommon.entity.SoftwareTemplate;
import com.dortavel.ipcbutlercommon.service.ISoftwareTemplateService;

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
 * 软件管控模块功能接口
 */
@Api(tags = "软件管控模块功能接口")
@RestController
@RequestMapping("/softwareTemplate")
public class SoftwareTemplateController extends BaseController {

    @Resource
    private ISoftwareTemplateService softwareTemplateService;

    /**
     * 查询软件管控(单个)
     * @param id 主键id
     * @return result
     */
    @ApiOperation("查询软件管控(单个根据id)")
    @GetMapping("/getSoftwareTemplateById/{id}")
    public Result<SoftwareTemplate> getSoftwareTemplateById(@PathVariable("id") Integer id){
        // No not-found check is made, so a null from the service is sent as a successful Result.
        SoftwareTemplate softwareTemplate = this.softwareTemplateService.getSoftwareTemplateById(id);
        return Result.ok(softwareTemplate);
    }

    /**
     * 查询软件管控(单个最新)
     * @return result
     */
    @ApiOperation("查询软件管控(单个最新)")
    @GetMapping("/getSoftwareTemplate")
    public Result<SoftwareTemplate> getSoftwareTemplate(){
        SoftwareTemplate softwareTemplate = this.softwareTemplateService.getSoftwareTemplate();
        return Result.ok(softwareTemplate);
    }

    /**
     * 查询软件管控
     * @return result
     */
    @ApiOperation("查询软件管控(所有)")
    @GetMapping("/getSoftwareTemplateList")
    public Result getSoftwareTemplateList(){
        // startPage() comes before the service query, and its list then goes to result().
        // Reordering these calls changes how they are paired around the query.
        startPage();
        List<SoftwareTemplate> softwareTemplateList = this.softwareTemplateService.getSoftwareTemplateList();
        return result(softwareTemplateList);
    }
    
    /**
     * 新增软件管控
     * @param softwareTemplate 软件管控实体类
     * @return result
     */
    @ApiOperation("新增软件管控")
    @PostMapping("/addSoftwareTemplate")
    public Result<SoftwareTemplate> addSoftwareTemplate(@RequestBody SoftwareTemplate softwareTemplate){
        // The Integer count is unboxed by the comparison, so a null from the service would throw.
        // For example, 1 returns the entity with the success text, and 0 returns it with the
        // failure text.
        Integer count = this.softwareTemplateService.addSoftwareTemplate(softwareTemplate);
        return count > 0 ? Result.ok(softwareTemplate).msg("新增软件管控成功") : Result.fail(softwareTemplate).msg("新增软件管控失败");
    }

    /**
     * 修改软件管控
     * @param softwareTemplate 软件管控实体类
     * @return result
     */
    @ApiOperation("修改软件管控")
    @PostMapping("/updateSoftwareTemplate")
    public Result updateSoftwareTemplate(@RequestBody SoftwareTemplate softwareTemplate){
        Integer count = this.softwareTemplateService.updateSoftwareTemplate(softwareTemplate);
        // Neither branch carries the entity; only the message differs between count above zero and
        // count of zero.
        return count > 0 ? Result.ok().msg("修改软件管控成功") : Result.fail().msg("修改软件管控失败");
    }

    /**
     * 删除软件管控
     * @param id 主键id
     * @return result
     */
    @ApiOperation("删除软件管控（根据id）")
    @GetMapping("/deleteSoftwareTemplateById/{id}")
    public Result deleteSoftwareTemplateById(@PathVariable("id") Integer id){
        Integer count = this.softwareTemplateService.deleteSoftwareTemplateById(id);
        // The delete is a GET with the id in the path. On a count of 0, the text goes straight
        // into Result.fail instead of being set through msg().
        return count > 0 ? Result.ok().msg("删除软件管控成功") : Result.fail("删除软件管控失败");
    }



}

/*
 * Exposes REST endpoints under /facilityRegisterInfo that read, add, update and delete device
 * registration records, handing each call to the injected registration service and wrapping the
 * outcome in a Result. Read endpoints return whatever the service gives. Write endpoints turn the
 * service's affected-row count into a success or failure Result with a fixed message. Apart from
 * the service reference the controller holds no state, so the endpoints can be called in any
 * order.
 */
package com.dortavel.ipcbutlerwindows.controller;

import com.dortavel.ipcbutlercommon.common.result.Result;
import com.dortavel.ipcbutlercommon.service.IFacilityRegisterInfoService;
import com.dortavel.ipcbutlercommon.vo.register.FacilityRegisterInfo;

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
 * <p>
 * 设备注册信息 前端控制器
 * </p>
 *
 */

@Api(tags = "设备注册信息模块功能接口")
@RequestMapping("/facilityRegisterInfo")
@RestController
public class FacilityRegisterInfoController {

    @Resource
    private IFacilityRegisterInfoService facilityRegisterInfoService;

    @ApiOperation(value = "查询设备注册信息(单个根据id)")
    @GetMapping("/getFacilityRegisterInfoById/{id}")
    public Result<FacilityRegisterInfo> getFacilityRegisterInfoById(@PathVariable("id") Integer id) {
        FacilityRegisterInfo facilityRegisterInfo = facilityRegisterInfoService.getFacilityRegisterInfoById(id);
        return Result.ok(facilityRegisterInfo);
    }

    /**
     * Takes no id; which record counts as the latest is decided entirely by the service.
     */
    @ApiOperation(value = "查询设备注册信息(单个最新)")
    @GetMapping("/getFacilityRegisterInfo")
    public Result<FacilityRegisterInfo> getFacilityRegisterInfo() {
        FacilityRegisterInfo facilityRegisterInfo = facilityRegisterInfoService.getFacilityRegisterInfo();
        return Result.ok(facilityRegisterInfo);
    }

    @ApiOperation(value = "查询设备注册信息(所有)")
    @GetMapping("/getFacilityRegisterInfoList")
    public Result<List<FacilityRegisterInfo>> getFacilityRegisterInfoList() {
        List<FacilityRegisterInfo> facilityRegisterInfoList = facilityRegisterInfoService.getFacilityRegisterInfoList();
        return Result.ok(facilityRegisterInfoList);
    }

    /**
     * The response echoes the request body rather than a reloaded record, so a field set by the
     * service shows up only if the service set it on that same object.
     */
    @ApiOperation(value = "新增设备注册信息")
    @PostMapping("/addFacilityRegisterInfo")
    public Result<FacilityRegisterInfo> addFacilityRegisterInfo(@RequestBody FacilityRegisterInfo facilityRegisterInfo) {
        Integer count = facilityRegisterInfoService.addFacilityRegisterInfo(facilityRegisterInfo);
        // A count of 1 gives ok with the body and the success message; a count of 0 gives fail,
        // still carrying the body.
        return count > 0 ? Result.ok(facilityRegisterInfo).msg("新增设备注册信息成功") : Result.fail(facilityRegisterInfo).msg("新增设备注册信息失败");
    }

    @ApiOperation(value = "修改设备注册信息")
    @PostMapping("/updateFacilityRegisterInfo")
    public Result updateFacilityRegisterInfo(@RequestBody FacilityRegisterInfo facilityRegisterInfo) {
        Integer count = facilityRegisterInfoService.updateFacilityRegisterInfo(facilityRegisterInfo);
        return count > 0 ? Result.ok().msg("修改设备注册信息成功") : Result.fail().msg("修改设备注册信息失败");
    }

    @ApiOperation(value = "删除设备注册信息（根据id）")
    @GetMapping("/deleteFacilityRegisterInfoById/{id}")
    public Result deleteFacilityRegisterInfoById(@PathVariable("id") Integer id) {
        Integer count = facilityRegisterInfoService.deleteFacilityRegisterInfoById(id);
        // On failure the message is passed straight into Result.fail instead of being chained
        // through msg() as the update path does.
        return count > 0 ? Result.ok().msg("删除设备注册信息成功") : Result.fail("删除设备注册信息失败");
    }

}

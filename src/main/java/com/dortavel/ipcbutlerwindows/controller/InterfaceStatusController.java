/*
 * Exposes GET /interface/getInterfaceStatus, which returns the interface status snapshot produced
 * by the interface status service, wrapped in a successful Result.
 */
package com.dortavel.ipcbutlerwindows.controller;

import com.dortavel.ipcbutlercommon.common.result.Result;
import com.dortavel.ipcbutlercommon.vo.hardware.InterfaceStatusVo;
import com.dortavel.ipcbutlerwindows.service.IInterfaceStatusService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "PC的接口状态查询")
@RestController
@RequestMapping("/interface")
public class InterfaceStatusController {
    @Resource
    private IInterfaceStatusService interfaceStatusService;

    @ApiOperation("查询所有接口的状态")
    @GetMapping("/getInterfaceStatus")
    public Result<InterfaceStatusVo> getInterfaceStatus() {
        // Always answers with Result.ok; the controller neither checks nor changes the service
        // value, so a null value is also returned as ok.
        return Result.ok(interfaceStatusService.getInterfaceStatus());
    }

}

/*
 * Exposes HTTP endpoints under /portControl that pass each request to the injected port-control
 * service and wrap its answer in a Result. Reads return the entity or list unchanged. Writes turn
 * the service's affected-row count into success or failure, with any count above zero counting as
 * success. The list endpoint calls the inherited startPage() before querying, then passes the list
 * to the inherited result() helper.
 */
package com.dortavel.ipcbutlerwindows.controller;

import com.dortavel.ipcbutlercommon.common.result.Result;
import com.dortavel.ipcbutlercommon.entity.PortControl;
import com.dortavel.ipcbutlercommon.service.IPortControlService;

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
 * 网络端口模块功能接口
 */
@Api(tags = "网络端口模块功能接口")
@RestController
@RequestMapping("/portControl")
public class PortControlController extends BaseController {

    @Resource
    private IPortControlService portControlService;

    /**
     * 查询网络端口(单个)
     * @param id 主键id
     * @return result
     */
    @ApiOperation("查询网络端口(单个根据id)")
    @GetMapping("/getPortControlById/{id}")
    public Result<PortControl> getPortControlById(@PathVariable("id") Integer id){
        // The service's value is wrapped in Result.ok as it comes back, with no not-found check
        // here, so a null is still sent as a success.
        PortControl portControl = this.portControlService.getPortControlById(id);
        return Result.ok(portControl);
    }

    /**
     * 查询网络端口(单个最新)
     * @return result
     */
    @ApiOperation("查询网络端口(单个最新)")
    @GetMapping("/getPortControl")
    public Result<PortControl> getPortControl(){
        PortControl portControl = this.portControlService.getPortControl();
        return Result.ok(portControl);
    }

    /**
     * 查询网络端口
     * @return result
     */
    @ApiOperation("查询网络端口(所有)")
    @GetMapping("/getPortControlList")
    public Result getPortControlList(){
        // startPage() runs first, then the service query, then result() on the list; keep the
        // query between these two inherited calls in this order.
        startPage();
        List<PortControl> portControlList = this.portControlService.getPortControlList();
        return result(portControlList);
    }
    
    /**
     * 新增网络端口
     * @param portControl 网络端口实体类
     * @return result
     */
    @ApiOperation("新增网络端口")
    @PostMapping("/addPortControl")
    public Result<PortControl> addPortControl(@RequestBody PortControl portControl){
        // count is an Integer unboxed by the comparison below, so the service must return a
        // non-null value. For example, 1 sends the success message with the submitted entity, and
        // 0 sends the failure message with the same entity.
        Integer count = this.portControlService.addPortControl(portControl);
        return count > 0 ? Result.ok(portControl).msg("新增网络端口成功") : Result.fail(portControl).msg("新增网络端口失败");
    }

    /**
     * 修改网络端口
     * @param portControl 网络端口实体类
     * @return result
     */
    @ApiOperation("修改网络端口")
    @PostMapping("/updatePortControl")
    public Result updatePortControl(@RequestBody PortControl portControl){
        Integer count = this.portControlService.updatePortControl(portControl);
        // Unlike add, neither branch echoes the submitted entity; only the message tells the
        // client which case happened.
        return count > 0 ? Result.ok().msg("修改网络端口成功") : Result.fail().msg("修改网络端口失败");
    }

    /**
     * 删除网络端口
     * @param id 主键id
     * @return result
     */
    @ApiOperation("删除网络端口（根据id）")
    @GetMapping("/deletePortControlById/{id}")
    public Result deletePortControlById(@PathVariable("id") Integer id){
        // Deletion is reached by GET with the id in the path. The failure text is passed straight
        // to Result.fail instead of being set through msg().
        Integer count = this.portControlService.deletePortControlById(id);
        return count > 0 ? Result.ok().msg("删除网络端口成功") : Result.fail("删除网络端口失败");
    }



}

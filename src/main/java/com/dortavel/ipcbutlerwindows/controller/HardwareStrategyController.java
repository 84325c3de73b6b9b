/*
 * Serves /hardwareStrategy endpoints that look up, list, create, update and delete hardware
 * interface strategy entries through the hardware strategy service. It extends BaseController so
 * the list endpoint can call the inherited startPage() before querying and can return through the
 * inherited result() helper. The other endpoints build Result objects directly, and write
 * endpoints map the service's affected-row count to success or failure.
 */
package com.dortavel.ipcbutlerwindows.controller;

import com.dortavel.ipcbutlercommon.common.result.Result;
import com.dortavel.ipcbutlercommon.entity.HardwareStrategy;
import com.dortavel.ipcbutlercommon.service.IHardwareStrategyService;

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
 * 硬件接口 前端控制器
 * </p>
 *
 */

@Api(tags = "硬件接口模块功能接口")
@RestController
@RequestMapping("/hardwareStrategy")
public class HardwareStrategyController extends BaseController {
    @Resource
    private IHardwareStrategyService hardwareStrategyService;

    @ApiOperation(value = "查询硬件接口(单个根据id)")
    @GetMapping("/getHardwareStrategyById/{id}")
    public Result<HardwareStrategy> getHardwareStrategyById(@PathVariable("id") Integer id) {
        HardwareStrategy hardwareStrategy = hardwareStrategyService.getHardwareStrategyById(id);
        return Result.ok(hardwareStrategy);
    }

    @ApiOperation(value = "查询硬件接口(单个最新)")
    @GetMapping("/getHardwareStrategy")
    public Result<HardwareStrategy> getHardwareStrategy() {
        HardwareStrategy hardwareStrategy = hardwareStrategyService.getHardwareStrategy();
        return Result.ok(hardwareStrategy);
    }

    @ApiOperation(value = "查询硬件接口(所有)")
    @GetMapping("/getHardwareStrategyList")
    public Result getHardwareStrategyList() {
        // startPage() runs immediately before the list query, and the list is returned through
        // result() rather than Result.ok; keep that order when changing this method, because the
        // two inherited helpers bracket the query.
        startPage();
        List<HardwareStrategy> hardwareStrategyList = hardwareStrategyService.getHardwareStrategyList();
        return result(hardwareStrategyList);
    }

    @ApiOperation(value = "新增硬件接口")
    @PostMapping("/addHardwareStrategy")
    public Result<HardwareStrategy> addHardwareStrategy(@RequestBody HardwareStrategy hardwareStrategy) {
        Integer count = hardwareStrategyService.addHardwareStrategy(hardwareStrategy);
        // The body is echoed in both branches; only the ok or fail flag and the message depend on
        // the count being above zero.
        return count > 0 ? Result.ok(hardwareStrategy).msg("新增硬件接口成功") : Result.fail(hardwareStrategy).msg("新增硬件接口失败");
    }

    @ApiOperation(value = "修改硬件接口")
    @PostMapping("/updateHardwareStrategy")
    public Result updateHardwareStrategy(@RequestBody HardwareStrategy hardwareStrategy) {
        Integer count = hardwareStrategyService.updateHardwareStrategy(hardwareStrategy);
        // Update responses carry no data, only the status and the message.
        return count > 0 ? Result.ok().msg("修改硬件接口成功") : Result.fail().msg("修改硬件接口失败");
    }

    @ApiOperation(value = "删除硬件接口（根据id）")
    @GetMapping("/deleteHardwareStrategyById/{id}")
    public Result deleteHardwareStrategyById(@PathVariable("id") Integer id) {
        Integer count = hardwareStrategyService.deleteHardwareStrategyById(id);
        // Deletion is mapped to GET with the id in the path, and on failure the message is passed
        // to Result.fail directly.
        return count > 0 ? Result.ok().msg("删除硬件接口成功") : Result.fail("删除硬件接口失败");
    }

}

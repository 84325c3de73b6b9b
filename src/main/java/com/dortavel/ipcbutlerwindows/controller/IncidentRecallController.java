/*
 * Provides /incidentRecall endpoints for reading, listing, adding, updating and deleting incident
 * recall entries through the incident recall service. The list endpoint converts its optional
 * start and end Date parameters to epoch milliseconds. It then calls the inherited startPage(),
 * queries the service with the two bounds and returns through the inherited result(). The
 * remaining endpoints wrap single records or write counts in Result directly.
 */
package com.dortavel.ipcbutlerwindows.controller;

import com.dortavel.ipcbutlercommon.common.result.Result;
import com.dortavel.ipcbutlercommon.entity.IncidentRecall;
import com.dortavel.ipcbutlercommon.service.IIncidentRecallService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>
 * 事件回溯 前端控制器
 * </p>
 *
 */

@Api(tags = "事件回溯模块功能接口")
@RestController
@RequestMapping("/incidentRecall")
public class IncidentRecallController extends BaseController {
    @Resource
    private IIncidentRecallService incidentRecallService;

    @ApiOperation(value = "查询事件回溯(单个根据id)")
    @GetMapping("/getIncidentRecallById/{id}")
    public Result<IncidentRecall> getIncidentRecallById(@PathVariable("id") Integer id) {
        IncidentRecall incidentRecall = incidentRecallService.getIncidentRecallById(id);
        return Result.ok(incidentRecall);
    }

    @ApiOperation(value = "查询事件回溯(单个最新)")
    @GetMapping("/getIncidentRecall")
    public Result<IncidentRecall> getIncidentRecall() {
        IncidentRecall incidentRecall = incidentRecallService.getIncidentRecall();
        return Result.ok(incidentRecall);
    }

    /**
     * pageNum and pageSize default to 1 and 10 when absent; startTime and endTime are optional and
     * arrive as null when missing.
     */
    @ApiOperation(value = "查询事件回溯(所有)")
    @GetMapping("/getIncidentRecallList")
    public Result getIncidentRecallList(@RequestParam(value = "pageNum", defaultValue = "1") Integer page,
                                        @RequestParam(value = "pageSize", defaultValue = "10") Integer limit,
                                        @RequestParam(value = "startTime", required = false) Date startTime,
                                        @RequestParam(value = "endTime", required = false) Date endTime) {
        // Boxed Long keeps null as the marker for an absent bound, so the service receives null
        // rather than 0 when a time is not given.
        Long startTimeLong = null, endTimeLong = null;
        if (startTime != null) {
            // getTime() yields milliseconds since the epoch, so a Date one second after the epoch
            // becomes 1000L.
            startTimeLong = startTime.getTime();
        }
        if (endTime != null) {
            endTimeLong = endTime.getTime();
        }
        // Placed after the Date conversion and directly before the service query, so no other work
        // sits between startPage() and the list call.
        startPage();
        List<IncidentRecall> incidentRecallList = incidentRecallService.getIncidentRecallList(startTimeLong, endTimeLong);
        return result(incidentRecallList);
    }

    @ApiOperation(value = "新增事件回溯")
    @PostMapping("/addIncidentRecall")
    public Result<IncidentRecall> addIncidentRecall(@RequestBody IncidentRecall incidentRecall) {
        Integer count = incidentRecallService.addIncidentRecall(incidentRecall);
        // A count of 1 returns ok with the submitted record; a count of 0 returns fail with the
        // same record.
        return count > 0 ? Result.ok(incidentRecall).msg("新增事件回溯成功") : Result.fail(incidentRecall).msg("新增事件回溯失败");
    }

    @ApiOperation(value = "修改事件回溯")
    @PostMapping("/updateIncidentRecall")
    public Result updateIncidentRecall(@RequestBody IncidentRecall incidentRecall) {
        Integer count = incidentRecallService.updateIncidentRecall(incidentRecall);
        return count > 0 ? Result.ok().msg("修改事件回溯成功") : Result.fail().msg("修改事件回溯失败");
    }

    @ApiOperation(value = "删除事件回溯（根据id）")
    @GetMapping("/deleteIncidentRecallById/{id}")
    public Result deleteIncidentRecallById(@PathVariable("id") Integer id) {
        Integer count = incidentRecallService.deleteIncidentRecallById(id);
        // On failure the message is passed as the argument of Result.fail, unlike the update path,
        // which chains msg().
        return count > 0 ? Result.ok().msg("删除事件回溯成功") : Result.fail("删除事件回溯失败");
    }

}

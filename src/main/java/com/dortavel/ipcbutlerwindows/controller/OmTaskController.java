/*
 * Serves read-only /om endpoints for maintenance tasks run by the client: a paged task list, the
 * execution history for one device, and the detail of a single run, each fetched from the task
 * service. Only the list endpoint uses the inherited startPage() and result() helpers.
 */
package com.dortavel.ipcbutlerwindows.controller;

import com.dortavel.ipcbutlercommon.common.result.Result;
import com.dortavel.ipcbutlercommon.vo.om.OmTaskExecutionDetailVo;
import com.dortavel.ipcbutlercommon.vo.om.OmTaskExecutionInfoVo;
import com.dortavel.ipcbutlercommon.vo.om.OmTaskVo;
import com.dortavel.ipcbutlerwindows.service.IOmTaskService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "运维任务外部查询接口接口")
@RestController
@RequestMapping("/om")
public class OmTaskController extends BaseController {
    @Resource
    private IOmTaskService omTaskService;

    @ApiOperation(value = "查询客户端执行的运维任务（分页）")
    @GetMapping("/getOmTaskList")
    public Result getOmTaskList() {
        // Called directly before the service query, and the list is returned through result()
        // instead of Result.ok.
        startPage();
        List<OmTaskVo> omTaskList = omTaskService.getOmTaskList();
        return result(omTaskList);
    }

    @ApiOperation(value = "查询客户端运维任务的执行信息（最多显示10条）")
    @GetMapping("/getOmTaskExecutionInfoList/{sn}")
    public Result<List<OmTaskExecutionInfoVo>> getOmTaskExecutionInfoList(@PathVariable("sn") String sn) {
        return Result.ok(omTaskService.getOmTaskExecutionInfoList(sn));
    }

    @ApiOperation(value = "获取某一次运维任务的执行详情")
    @GetMapping("/getOmTaskExecutionDetail")
    public Result<OmTaskExecutionDetailVo> getOmTaskExecutionDetail(String sn, String progressRecordKey) {
        return Result.ok(omTaskService.getOmTaskExecutionDetail(sn, progressRecordKey));
    }
}

/*
 * Carries one run of a maintenance task: its reception time, the download window with per-file
 * download records, and the execution window with per-script results.
 */
package com.dortavel.ipcbutlercommon.vo.om;

import com.dortavel.ipcbutlercommon.dto.OmTaskDownloadDetailRecordDto;
import com.dortavel.ipcbutlercommon.dto.OmTaskScriptExecutionDto;

import java.util.List;

import lombok.Data;

/**
 * 运维任务一次执行的详情
 */
@Data
public class OmTaskExecutionDetailVo {
    private String taskName;
    /**
     * All times here are Long values.
     */
    private Long taskReceptionTime;
    private Long startDownloadTime;
    private Long finishDownloadTime;
    private List<OmTaskDownloadDetailRecordDto> fileDownloadDetail;
    private Long startExecuteTime;
    private Long finishExecuteTime;
    private List<OmTaskScriptExecutionDto> scriptExecutionDetail;
}

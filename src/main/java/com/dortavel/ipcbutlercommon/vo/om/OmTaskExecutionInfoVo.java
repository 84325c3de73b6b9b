/*
 * One execution record of a maintenance task, identified by sn and progressRecordKey, with execute
 * and download start and finish times.
 */
package com.dortavel.ipcbutlercommon.vo.om;

import lombok.Data;

/**
 * 运维任务执行记录
 */
@Data
public class OmTaskExecutionInfoVo {
    private String sn;
    private String progressRecordKey;
    private Long startExecuteTime;
    private Long finishExecuteTime;
    private Long startDownloadTime;
    private Long finishDownloadTime;
    private String sourceFileDownloadRecords;
}

/*
 * One execution run of an operation task. It is tied to the task by sn and to its script records
 * by progressRecordKey, and holds start and finish times plus the ids of the download records it
 * used.
 */
package com.dortavel.ipcbutlercommon.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 运维任务的一次执行记录
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OmTaskExecutionInfoDto {
    private Integer id;
    private String sn;
    /**
     * 执行记录键
     */
    private String progressRecordKey;
    private Long startExecuteTime;
    private Long finishExecuteTime;
    /**
     * 本任务资源下载记录的id（逗号分隔）
     */
    private String sourceFileDownloadRecords;
}

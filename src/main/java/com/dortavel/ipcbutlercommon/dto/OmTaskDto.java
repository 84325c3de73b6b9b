/*
 * Flat form of an operation task. It holds status, times, scheduling and execution settings as
 * plain fields, and keeps the original task message and the subtasks as JSON strings. Its
 * scheduling fields correspond to those of OmTask, where subtasks are a typed list instead.
 */
package com.dortavel.ipcbutlercommon.dto;

import com.dortavel.ipcbutlercommon.entity.enums.TaskStatus;
import com.dortavel.ipcbutlercommon.entity.om.OmTaskExecuteType;
import com.dortavel.ipcbutlercommon.entity.om.OmTaskSubExecuteType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 运维任务（表 om_task）
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OmTaskDto {
    private String sn;
    private TaskStatus status;
    /**
     * 下发任务的原始消息（JSON）
     */
    private String taskMsg;
    private Long taskReceptionTime;
    private String code;
    private String taskName;
    private String taskCron;
    private OmTaskExecuteType executeType;
    private OmTaskSubExecuteType subExecuteType;
    private Boolean executeControl;
    /**
     * 子任务（JSON）
     */
    private String subTasks;
    private Long startDownloadTime;
    private Long finishDownloadTime;
}

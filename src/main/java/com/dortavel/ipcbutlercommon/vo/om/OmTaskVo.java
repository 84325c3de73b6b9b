/*
 * One row of the maintenance task list. It holds task identity, cron, execute type and subtype,
 * the execution switch, and reception and download times.
 */
package com.dortavel.ipcbutlercommon.vo.om;

import com.dortavel.ipcbutlercommon.entity.om.OmTaskExecuteType;
import com.dortavel.ipcbutlercommon.entity.om.OmTaskSubExecuteType;

import lombok.Data;

/**
 * 运维任务列表项
 */
@Data
public class OmTaskVo {
    private String sn;
    private String code;
    private String taskName;
    private String taskCron;
    private OmTaskExecuteType executeType;
    private OmTaskSubExecuteType subExecuteType;
    /**
     * A boxed Boolean, so the switch may be null as well as true or false.
     */
    private Boolean executeControl;
    private Long taskReceptionTime;
    private Long startDownloadTime;
    private Long finishDownloadTime;
}

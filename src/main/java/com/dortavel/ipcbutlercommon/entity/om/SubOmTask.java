package com.dortavel.ipcbutlercommon.entity.om;

import lombok.Data;

/**
 * 运维子任务
 */
@Data
public class SubOmTask {
    /**
     * 运维模板
     */
    private OmTemplate omTemplateMsg;

    /**
     * 子任务cron表达式（单独周期执行时使用）
     */
    private String taskCron;
}

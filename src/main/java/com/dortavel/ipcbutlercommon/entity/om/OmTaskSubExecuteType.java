package com.dortavel.ipcbutlercommon.entity.om;

/**
 * 一次性运维任务的执行时机
 */
public enum OmTaskSubExecuteType {
    /**
     * 立即执行
     */
    IMMEDIATELY,
    /**
     * 定时执行（按cron执行一次）
     */
    TIMED
}

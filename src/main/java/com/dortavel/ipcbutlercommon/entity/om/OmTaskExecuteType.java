package com.dortavel.ipcbutlercommon.entity.om;

/**
 * 运维任务执行方式
 */
public enum OmTaskExecuteType {
    /**
     * 一次性
     */
    ONCE,
    /**
     * 统一周期（整个任务一个cron）
     */
    UNIFIED_PERIODIC,
    /**
     * 单独周期（每个子任务一个cron）
     */
    SEPARATE_PERIODIC
}

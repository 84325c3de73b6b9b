package com.dortavel.ipcbutlercommon.entity.enums;

/**
 * 备份执行方式
 */
public enum CycleType {
    /**
     * 一次性
     */
    ONE,
    /**
     * 每天
     */
    DAY,
    /**
     * 每周
     */
    WEEK,
    /**
     * 每月
     */
    MONTH
}

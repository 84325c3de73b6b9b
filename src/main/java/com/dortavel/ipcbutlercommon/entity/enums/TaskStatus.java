package com.dortavel.ipcbutlercommon.entity.enums;

/**
 * 任务状态
 */
public enum TaskStatus {
    /**
     * 正常
     */
    NORMAL,
    /**
     * 暂停
     */
    PAUSE
}

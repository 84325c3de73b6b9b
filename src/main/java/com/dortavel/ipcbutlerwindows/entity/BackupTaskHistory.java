package com.dortavel.ipcbutlerwindows.entity;

import lombok.Data;

/**
 * (BackupTaskHistory)实体类
 */
@Data
public class BackupTaskHistory {
    /**
     * id
     */
    private Integer id;
    /**
     * 备份任务ID
     */
    private Integer backupTaskId;
    /**
     * 备份时间
     */
    private String backTime;
    /**
     * 备份结果
     */
    private String backupResult;
}

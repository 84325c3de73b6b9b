package com.dortavel.ipcbutlerwindows.service;

import com.dortavel.ipcbutlerwindows.entity.BackupTask;

import java.util.List;

/**
 * 备份任务
 */
public interface BackupTaskService {

    /**
     * 全部备份任务
     */
    List<BackupTask> list();

    /**
     * 执行一次备份，记录执行历史与最近执行结果
     *
     * @param task 备份任务
     * @return 备份结果
     */
    List<String> runBackup(BackupTask task);
}

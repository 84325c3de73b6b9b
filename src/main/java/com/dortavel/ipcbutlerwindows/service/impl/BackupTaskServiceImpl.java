/*
 * Runs a backup task through the file backup service and records the outcome. Recording means one
 * history row, the task's last run time and result, then pruning of old history. A failed backup
 * is recorded with its error message and the exception is rethrown, so history shows failures as
 * well as successes.
 */
package com.dortavel.ipcbutlerwindows.service.impl;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;

import com.dortavel.ipcbutlerwindows.entity.BackupTask;
import com.dortavel.ipcbutlerwindows.entity.BackupTaskHistory;
import com.dortavel.ipcbutlerwindows.mapper.BackupTaskHistoryMapper;
import com.dortavel.ipcbutlerwindows.mapper.BackupTaskMapper;
import com.dortavel.ipcbutlerwindows.service.BackupTaskService;
import com.dortavel.ipcbutlerwindows.service.FileBackupService;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class BackupTaskServiceImpl implements BackupTaskService {

    @Resource
    private BackupTaskMapper backupTaskMapper;

    @Resource
    private BackupTaskHistoryMapper backupTaskHistoryMapper;

    @Resource
    private FileBackupService fileBackupService;

    @Override
    public List<BackupTask> list() {
        return backupTaskMapper.list();
    }

    @Override
    public List<String> runBackup(BackupTask task) {
        List<String> result;
        try {
            result = fileBackupService.backup(task.getBackupSourceAddr(), task.getBackupTargetAddr());
        } catch (RuntimeException e) {
            record(task, "备份失败：" + e.getMessage());
            // Rethrown after recording, so the caller still sees the failure.
            throw e;
        }
        // The output lines are joined with newlines into one result text; for example, lines a and
        // b become a, newline, b.
        record(task, StrUtil.join("\n", result));
        return result;
    }

    /**
     * 记录执行历史、最近执行时间与结果，历史只保留最多保留数条
     */
    private void record(BackupTask task, String backupResult) {
        // 备份完成后的时间：可作为还原到本次备份的时间点
        String now = DateUtil.now();
        BackupTaskHistory history = new BackupTaskHistory();
        history.setBackupTaskId(task.getId());
        history.setBackTime(now);
        history.setBackupResult(backupResult);
        backupTaskHistoryMapper.insert(history);
        // The same timestamp goes on the history row and on the task, so the two match.
        task.setLastTime(now);
        task.setLastResult(backupResult);
        backupTaskMapper.updateRunTime(task);
        // A null maxSaveNumber falls back to keeping 1.
        backupTaskHistoryMapper.clearHistory(task.getId(), task.getMaxSaveNumber() == null ? 1 : task.getMaxSaveNumber());
    }
}

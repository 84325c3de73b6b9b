/*
 * Starts cron-scheduled file backups once the application is ready. Every stored backup task that
 * is neither a one-time run nor in a null or zero state is handed to ScheduleService. The job
 * callback runs the backup through BackupTaskService and logs the result list. A job is identified
 * by the task id as a string plus the task name, so delFileBackupTask finds a job only when both
 * values still match the ones it was started with.
 */
package com.dortavel.ipcbutlerwindows.task.backup;

import com.dortavel.ipcbutlercommon.entity.enums.CycleType;
import com.dortavel.ipcbutlercommon.quartz.schedule.ScheduleService;
import com.dortavel.ipcbutlerwindows.entity.BackupTask;
import com.dortavel.ipcbutlerwindows.service.BackupTaskService;

import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

/**
 * @desc 备份任务启动类
 */
@Component
public class FileBackupTask implements ApplicationListener<ApplicationReadyEvent> {

    private static final Logger log = LoggerFactory.getLogger(FileBackupTask.class);

    @Autowired
    private ScheduleService scheduleService;

    @Resource
    private BackupTaskService backupTaskService;

    @Override
    public void onApplicationEvent(ApplicationReadyEvent event) {
        // Any failure while registering jobs at startup is logged and swallowed, so it does not
        // propagate out of the ready-event listener.
        try {
            //启动备份任务
            initFileBackupTasks();
        } catch (Exception e) {
            log.error("init execute file backup tasks error.", e);
        }
    }

    /**
     * 开启本地已有任务的定时检测
     */
    protected void initFileBackupTasks() {
        //排除立即执行以及未启用状态的任务
        List<BackupTask> backupTasks = backupTaskService.list();
        backupTasks.stream()
                .filter(backupTask -> backupTask.getBackupRunMode() != CycleType.ONE && backupTask.getState() != null && backupTask.getState() != 0)
                .forEach(this::executeFileBackupTask);
    }

    /**
     * 执行备份任务
     */
    public void executeFileBackupTask(BackupTask task) {
        scheduleService.startCommonScheduleJob(String.valueOf(task.getId()), task.getTaskName(), task.getTaskCron(), task,
                theTask -> {
                    BackupTask backupTask = (BackupTask) theTask;
                    try {
                        List<String> backup = backupTaskService.runBackup(backupTask);
                        log.info("scheduleJob Backup-task:{} \n result:{}", backupTask.getTaskName(), backup);
                    } catch (Exception e) {
                        log.error("scheduleJob Backup-task:{} \n result:{}", backupTask.getTaskName(), e.getMessage());
                        // The exception is logged with its message only, then wrapped and rethrown
                        // so the failure still surfaces to whoever invoked the job callback.
                        throw new RuntimeException(e);
                    }
                });
    }

    /**
     * 删除任务
     */
    public void delFileBackupTask(BackupTask task) {
        scheduleService.deleteScheduleJob(String.valueOf(task.getId()), task.getTaskName());
        log.info("remove scheduleJob backup-task:{}-{}", task.getTaskName(), task.getId());
    }
}

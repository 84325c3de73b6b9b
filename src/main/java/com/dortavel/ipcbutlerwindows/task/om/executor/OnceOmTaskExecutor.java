/*
 * Handles one-shot tasks. Every task is registered first, then either run at once on the boot-task
 * thread pool or scheduled on its cron. A scheduled job deletes itself before running, so it fires
 * only once.
 */
package com.dortavel.ipcbutlerwindows.task.om.executor;

import com.dortavel.ipcbutlercommon.entity.om.OmTask;
import com.dortavel.ipcbutlercommon.entity.om.OmTaskSubExecuteType;

import java.util.concurrent.Executor;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 一次性运维任务：立即执行，或在cron时间执行一次
 */
@Component
public class OnceOmTaskExecutor extends AbstractOmTaskExecutor {

    private static final Logger log = LoggerFactory.getLogger(OnceOmTaskExecutor.class);

    @Resource(name = "appBootTasksExecutor")
    private Executor appBootTasksExecutor;

    @Override
    public void execute(OmTask omTask) {
        register(omTask, false);
        if (omTask.getSubExecuteType() != OmTaskSubExecuteType.TIMED) {
            // Non-timed tasks run asynchronously, so execute returns without waiting for them.
            appBootTasksExecutor.execute(() -> run(omTask));
            return;
        }
        // 定时任务接收后已执行过的（如重启后）不再调度
        if (hasRunSinceReception(omTask.getSn())) {
            log.info("timed om task {} has already run.", omTask.getSn());
            return;
        }
        scheduleService.startCommonScheduleJob(omTask.getCode(), omTask.getSn(), omTask.getTaskCron(), omTask, task -> {
            // Deleting the job first keeps the cron from firing again, even if run throws.
            scheduleService.deleteScheduleJob(omTask.getCode(), omTask.getSn());
            run((OmTask) task);
        });
    }
}

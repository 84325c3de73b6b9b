/*
 * Schedules the whole task as a single periodic job on the task's own cron, keyed by the task
 * code.
 */
package com.dortavel.ipcbutlerwindows.task.om.executor;

import com.dortavel.ipcbutlercommon.entity.om.OmTask;

import org.springframework.stereotype.Component;

/**
 * 统一周期运维任务：整个任务按任务cron执行
 */
@Component
public class UnifiedPeriodicOmTaskExecutor extends AbstractOmTaskExecutor {

    @Override
    public void execute(OmTask omTask) {
        schedulePeriodic(omTask.getCode(), omTask, false);
    }
}

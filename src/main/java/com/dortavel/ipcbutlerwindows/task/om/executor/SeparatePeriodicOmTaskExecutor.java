/*
 * Splits a task into one copy per sub-task. Each copy holds only that sub-task and its cron, and
 * is scheduled separately under its template code.
 */
package com.dortavel.ipcbutlerwindows.task.om.executor;

import cn.hutool.core.bean.BeanUtil;

import com.dortavel.ipcbutlercommon.entity.om.OmTask;
import com.dortavel.ipcbutlercommon.entity.om.SubOmTask;

import java.util.Collections;

import org.springframework.stereotype.Component;

/**
 * 单独周期运维任务：每个子任务按自己的cron执行，以 sn_模板编码 登记
 */
@Component
public class SeparatePeriodicOmTaskExecutor extends AbstractOmTaskExecutor {

    @Override
    public void execute(OmTask omTask) {
        for (SubOmTask subTask : omTask.getSubTasks()) {
            // The copy lets the setters below leave the original task unchanged across loop
            // iterations.
            OmTask subOmTask = BeanUtil.copyProperties(omTask, OmTask.class);
            subOmTask.setSubTasks(Collections.singletonList(subTask));
            subOmTask.setTaskCron(subTask.getTaskCron());
            schedulePeriodic(subTask.getOmTemplateMsg().getCode(), subOmTask, true);
        }
    }
}

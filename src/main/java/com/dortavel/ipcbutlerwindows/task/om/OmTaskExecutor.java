/*
 * Single-method contract that runs one operations-and-maintenance task, selected per execute type.
 */
package com.dortavel.ipcbutlerwindows.task.om;

import com.dortavel.ipcbutlercommon.entity.om.OmTask;

public interface OmTaskExecutor {

    /**
     * 执行任务
     *
     * @param omTask 任务详情
     */
    void execute(OmTask omTask);

}

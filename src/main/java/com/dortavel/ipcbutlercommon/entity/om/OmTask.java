/*
 * An operation task built on Task. It adds a code, a name, a cron expression, an execution mode, a
 * trigger for one-time runs, a run/pause switch for periodic runs, and its list of subtasks.
 */
package com.dortavel.ipcbutlercommon.entity.om;

import com.dortavel.ipcbutlercommon.entity.Task;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 运维任务
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class OmTask extends Task {
    /**
     * 任务编码
     */
    private String code;

    /**
     * 任务名
     */
    private String taskName;

    /**
     * 任务cron表达式（定时、统一周期执行时使用）
     */
    private String taskCron;

    /**
     * 执行方式
     */
    private OmTaskExecuteType executeType;

    /**
     * 一次性任务的执行时机
     */
    private OmTaskSubExecuteType subExecuteType;

    /**
     * 周期任务启停：true-运行，false-暂停
     */
    private Boolean executeControl;

    /**
     * 子任务
     */
    private List<SubOmTask> subTasks;

    /**
     * 任务在任务上下文中的键
     *
     * @param separate 是否单独周期的子任务
     * @return sn 或 sn_模板编码
     */
    public String getTaskKey(boolean separate) {
        // In separate mode the key appends the first subtask's template code; for example, sn A1
        // with code T2 gives A1_T2. This needs a non-empty subTasks list, or get(0) throws.
        return separate ? getSn() + "_" + subTasks.get(0).getOmTemplateMsg().getCode() : getSn();
    }
}

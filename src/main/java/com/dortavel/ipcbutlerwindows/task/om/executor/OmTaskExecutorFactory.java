/*
 * Maps each task execution type to one of three injected executor beans. Callers pick the
 * scheduling behaviour from the task's type, then call execute on the returned executor.
 */
package com.dortavel.ipcbutlerwindows.task.om.executor;

import com.dortavel.ipcbutlercommon.entity.om.OmTaskExecuteType;
import com.dortavel.ipcbutlerwindows.task.om.OmTaskExecutor;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * 按执行方式提供运维任务执行器
 */
@Component
public class OmTaskExecutorFactory {

    @Resource
    private OnceOmTaskExecutor onceOmTaskExecutor;

    @Resource
    private UnifiedPeriodicOmTaskExecutor unifiedPeriodicOmTaskExecutor;

    @Resource
    private SeparatePeriodicOmTaskExecutor separatePeriodicOmTaskExecutor;

    public OmTaskExecutor create(OmTaskExecuteType executeType) {
        // A null type throws NullPointerException here, before default is reached. Default only
        // catches enum values that have no case below.
        switch (executeType) {
            case ONCE:
                return onceOmTaskExecutor;
            case UNIFIED_PERIODIC:
                return unifiedPeriodicOmTaskExecutor;
            case SEPARATE_PERIODIC:
                return separatePeriodicOmTaskExecutor;
            default:
                throw new IllegalArgumentException("unrecognized task type: " + executeType);
        }
    }
}

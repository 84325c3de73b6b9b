/*
 * Defines three thread pools as Spring beans, told apart by bean name: an eight-thread scheduler,
 * a one-thread scheduler and a task executor for startup work. All three use daemon threads.
 */
package com.dortavel.ipcbutlerwindows.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * 程序线程池：系统定时任务、每日清理任务、启动时的后台任务（均为守护线程，不阻止程序退出）
 */
@Configuration
public class ExecutorConfig {

    @Bean
    public ThreadPoolTaskScheduler appSystemTasksExecutor() {
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        scheduler.setPoolSize(8);
        scheduler.setThreadNamePrefix("app-system-");
        scheduler.setDaemon(true);
        return scheduler;
    }

    @Bean
    public ThreadPoolTaskScheduler appSystemCleanupExecutor() {
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        // With one thread, cleanup tasks never overlap and run one after another.
        scheduler.setPoolSize(1);
        scheduler.setThreadNamePrefix("app-cleanup-");
        scheduler.setDaemon(true);
        return scheduler;
    }

    @Bean
    public ThreadPoolTaskExecutor appBootTasksExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // 监听类任务常驻运行，核心线程数要够用
        executor.setCorePoolSize(8);
        // Threads beyond the core 8 are added only once the 100-slot queue is full. With 16
        // threads busy and the queue full, further tasks are rejected.
        executor.setMaxPoolSize(16);
        executor.setQueueCapacity(100);
        executor.setThreadNamePrefix("app-boot-");
        executor.setDaemon(true);
        return executor;
    }
}

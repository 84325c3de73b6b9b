/*
 * Runs in-memory cron jobs with Quartz, each identified by a name and group pair. The constructor
 * builds and starts one scheduler. startCommonScheduleJob stores a Task and a Consumer in the
 * job's data map, and on each firing CommonJob reads both back and passes the task to the
 * consumer. Pause, resume and delete act on the same job key, and shutdown stops the scheduler
 * when the Spring bean is destroyed. Because the store is RAM only, every job is gone after a
 * restart and must be scheduled again.
 */
package com.dortavel.ipcbutlercommon.quartz.schedule;

import com.dortavel.ipcbutlercommon.entity.Task;

import java.util.Properties;
import java.util.function.Consumer;

import javax.annotation.PreDestroy;

import org.quartz.CronScheduleBuilder;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 定时任务调度（Quartz，内存存储）：任务名 + 任务组 定位一个定时任务
 */
@Service
public class ScheduleService {

    private static final Logger log = LoggerFactory.getLogger(ScheduleService.class);

    /**
     * Data map keys shared by two places: startCommonScheduleJob writes them and CommonJob reads
     * them.
     */
    private static final String TASK = "task";

    private static final String CONSUMER = "consumer";

    private final Scheduler scheduler;

    /**
     * The scheduler is started at once, so jobs can be added as soon as the bean exists. A
     * SchedulerException here stops the bean from being created.
     */
    public ScheduleService() throws SchedulerException {
        Properties props = new Properties();
        props.setProperty("org.quartz.scheduler.instanceName", "ipcButlerScheduler");
        props.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
        // Five worker threads, so no more than five jobs run at the same moment.
        props.setProperty("org.quartz.threadPool.threadCount", "5");
        // RAMJobStore keeps jobs and triggers in memory and does not serialize them, which is what
        // lets the data map hold a lambda and a Task object.
        props.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
        scheduler = new StdSchedulerFactory(props).getScheduler();
        scheduler.start();
    }

    /**
     * 按cron启动定时任务，同名任务已存在时替换
     *
     * @param name     任务名
     * @param group    任务组
     * @param cron     cron表达式（Quartz格式，含秒）
     * @param task     任务
     * @param consumer 每次触发时执行的操作
     * @return 是否启动成功
     */
    public boolean startCommonScheduleJob(String name, String group, String cron, Task task, Consumer<Task> consumer) {
        JobDataMap dataMap = new JobDataMap();
        dataMap.put(TASK, task);
        dataMap.put(CONSUMER, consumer);
        try {
            // Deleting any existing job with this key first is what makes a second call replace
            // the old schedule, since scheduleJob throws when the job already exists. Deleting a
            // key that is absent just returns false.
            scheduler.deleteJob(JobKey.jobKey(name, group));
            // Job and trigger share the name and group. An invalid cron string makes cronSchedule
            // throw a RuntimeException, caught below. Because the old job was already deleted, a
            // failed replacement leaves no job under this key.
            scheduler.scheduleJob(JobBuilder.newJob(CommonJob.class).withIdentity(name, group).usingJobData(dataMap).build(),
                    TriggerBuilder.newTrigger().withIdentity(name, group)
                            .withSchedule(CronScheduleBuilder.cronSchedule(cron)).build());
            log.info("start schedule job {}.{} cron: {}", group, name, cron);
            return true;
        } catch (SchedulerException | RuntimeException e) {
            log.error("start schedule job {}.{} cron: {} error.", group, name, cron, e);
            return false;
        }
    }

    /**
     * 暂停定时任务
     */
    public boolean pauseScheduleJob(String name, String group) {
        try {
            JobKey jobKey = JobKey.jobKey(name, group);
            // Checking first makes an unknown key return false instead of being reported as
            // paused.
            if (!scheduler.checkExists(jobKey)) {
                return false;
            }
            scheduler.pauseJob(jobKey);
            return true;
        } catch (SchedulerException e) {
            log.error("pause schedule job {}.{} error.", group, name, e);
            return false;
        }
    }

    /**
     * 恢复定时任务
     */
    public boolean resumeScheduleJob(String name, String group) {
        try {
            JobKey jobKey = JobKey.jobKey(name, group);
            if (!scheduler.checkExists(jobKey)) {
                return false;
            }
            scheduler.resumeJob(jobKey);
            return true;
        } catch (SchedulerException e) {
            log.error("resume schedule job {}.{} error.", group, name, e);
            return false;
        }
    }

    /**
     * 删除定时任务
     *
     * @return 任务存在并已删除
     */
    public boolean deleteScheduleJob(String name, String group) {
        try {
            // deleteJob removes the job together with its triggers, and returns false when no job
            // had this key.
            return scheduler.deleteJob(JobKey.jobKey(name, group));
        } catch (SchedulerException e) {
            log.error("delete schedule job {}.{} error.", group, name, e);
            return false;
        }
    }

    /**
     * Spring calls this when the context closes. shutdown() without arguments does not wait for
     * running jobs to finish.
     */
    @PreDestroy
    public void shutdown() throws SchedulerException {
        scheduler.shutdown();
    }

    /**
     * 通用定时任务：把任务交给登记的操作执行
     */
    @DisallowConcurrentExecution
    public static class CommonJob implements Job {
        @Override
        @SuppressWarnings("unchecked")
        public void execute(JobExecutionContext context) {
            // The merged map also holds trigger data, but only job data is set above. The
            // unchecked casts rely on startCommonScheduleJob having stored a Consumer<Task> and a
            // Task under these keys.
            JobDataMap dataMap = context.getMergedJobDataMap();
            try {
                ((Consumer<Task>) dataMap.get(CONSUMER)).accept((Task) dataMap.get(TASK));
            } catch (Exception e) {
                // Catching here keeps a failing consumer from becoming a job exception. The job
                // stays scheduled and fires again at its next time.
                log.error("schedule job {} error.", context.getJobDetail().getKey(), e);
            }
        }
    }
}

/*
 * Starts a daily purge once the Spring application is ready. On ApplicationReadyEvent it works out
 * the next 02:00 and, from then on, runs cleanupExpiredData every 24 hours on the
 * appSystemCleanupExecutor scheduler. Each run deletes facility attribute data and incident recall
 * data older than 15 days, using one shared cutoff.
 */
package com.dortavel.ipcbutlerwindows.system;

import cn.hutool.core.date.DateUtil;

import com.dortavel.ipcbutlercommon.common.DateConvertUtil;
import com.dortavel.ipcbutlercommon.service.IIncidentRecallService;
import com.dortavel.ipcbutlerwindows.service.IFacilityAttrMonitorService;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Component;

/**
 * spring容器启动完成后，开启每日清理过期数据任务
 */
@Component
public class AppCleanupTask implements ApplicationListener<ApplicationReadyEvent> {

    private static final Logger log = LoggerFactory.getLogger(AppCleanupTask.class);

    @Resource
    private TaskScheduler appSystemCleanupExecutor;

    @Resource
    private IFacilityAttrMonitorService facilityAttrMonitorService;

    @Resource
    private IIncidentRecallService incidentRecallService;

    @Override
    public void onApplicationEvent(ApplicationReadyEvent event) {
        try {
            Date nowTime = new Date();
            // 早上两点执行该任务
            Date executeTime = DateUtil.offsetHour(DateUtil.beginOfDay(nowTime).toJdkDate(), 2).toJdkDate();
            // If today's 02:00 has already passed, the first run moves to tomorrow. For example, a
            // start at 09:30 gives 02:00 the next day, while a start at 01:15 gives 02:00 today.
            if (executeTime.before(nowTime)) {
                executeTime = DateUtil.offsetDay(executeTime, 1);
            }
            // The period is 86,400,000 ms, and runs are spaced from their start times rather than
            // set again to the clock each day.
            appSystemCleanupExecutor.scheduleAtFixedRate(this::cleanupExpiredData, executeTime, TimeUnit.DAYS.toMillis(1));
        } catch (Exception e) {
            // A scheduling failure is logged and swallowed, so startup continues without the
            // cleanup task.
            log.error("start system cleanup error.", e);
        }
    }

    private void cleanupExpiredData() {
        Date nowTime = new Date();
        // 清理15天前的数据
        long expirationTime = DateUtil.offsetDay(nowTime, -15).getTime();
        log.info("start to clean expired facility attr, expiration time: {}", DateConvertUtil.parseLongToDateStr(expirationTime, "yyyy-MM-dd HH:mm:ss"));
        // Facility attributes are purged first; if this call throws, the incident recall purge
        // does not run in that cycle.
        facilityAttrMonitorService.deleteExpiredFacilityAttr(expirationTime);
        incidentRecallService.deleteExpiredIncidentRecall(expirationTime);
    }
}

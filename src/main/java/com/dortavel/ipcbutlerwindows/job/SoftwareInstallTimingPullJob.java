/*
 * Pulls the software-install entries the platform has issued, once a day, by calling the software
 * install service and logging start and end around it; the service does all the work.
 */
package com.dortavel.ipcbutlerwindows.job;

import com.dortavel.ipcbutlercommon.service.ISoftwareInstallService;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 从平台定时拉取装机软件的定时任务类
 */
@Component
public class SoftwareInstallTimingPullJob {
    
    private static final Logger log = LoggerFactory.getLogger(SoftwareInstallTimingPullJob.class);
    @Resource
    private ISoftwareInstallService softwareInstallService;
    /**
     * Spring cron puts seconds first, so this fires at 00:00:00 every day in the server's default
     * time zone.
     */
    @Scheduled(cron = "0 0 0 * * ?")
    private void scheduled() {
        log.info("---------------------定时拉取平台已下发的装机软件开始---------------------");
        // If this throws, the end line is never logged.
        softwareInstallService.syncSoftwareInstall(); // 从平台拉取软件
        log.info("---------------------定时拉取平台已下发的装机软件结束---------------------");
    }
}

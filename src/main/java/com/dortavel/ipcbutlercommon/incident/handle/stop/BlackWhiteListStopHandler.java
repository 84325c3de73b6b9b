/*
 * Stops black-list or white-list software control by passing the job's BLACK or WHITE constant to
 * WhiteListControlJob.stop, one method per list.
 */
package com.dortavel.ipcbutlercommon.incident.handle.stop;

import com.dortavel.ipcbutlercommon.incident.job.WhiteListControlJob;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * 停止软件黑白名单
 */
@Component
public class BlackWhiteListStopHandler {
    @Resource
    private WhiteListControlJob whiteListControlJob;

    public void stopBlackList() {
        whiteListControlJob.stop(WhiteListControlJob.BLACK);
    }

    public void stopWhiteList() {
        whiteListControlJob.stop(WhiteListControlJob.WHITE);
    }
}

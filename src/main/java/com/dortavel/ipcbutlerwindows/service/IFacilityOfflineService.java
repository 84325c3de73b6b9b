/*
 * Declares one call that tells the platform the device went offline, with a reason.
 */
package com.dortavel.ipcbutlerwindows.service;

/**
 * 通知平台设备下线
 */
public interface IFacilityOfflineService {

    void notifyFacilityOffline(String reason);
}

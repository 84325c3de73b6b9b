/*
 * Contract for starting and stopping monitoring of one device-change type, with a callback invoked
 * for each DevChange.
 */
package com.dortavel.ipcbutlerframe.event.trigger;

import com.dortavel.ipcbutlercommon.common.dto.event.DevChange;
import com.dortavel.ipcbutlercommon.common.enums.event.DevChangeEnum;

import java.util.function.Function;

/**
 * 设备变化监测
 */
public interface IDevChangeMonitor {

    void startMonitor(DevChangeEnum devChangeType, Function<DevChange, Void> callback);

    void stopMonitor(DevChangeEnum devChangeType);
}

/*
 * Reports monitors being connected or disconnected on Windows as MIDDLE-level events. Calling
 * startHdmiListener creates a new WinHDMIMonitor, initialises it and subscribes to DISPLAY
 * changes. Each change becomes an event that carries the change's incident id and device
 * description. It is sent through the same report path that the other monitors use.
 */
package com.dortavel.ipcbutlercommon.incident.utils;

import com.dortavel.ipcbutlercommon.common.enums.event.DevChangeEnum;
import com.dortavel.ipcbutlercommon.entity.enums.IncidentLevelEnum;
import com.dortavel.ipcbutlercommon.incident.entity.vo.EventMessage;
import com.dortavel.ipcbutlercommon.mqttservice.MqttService;
import com.dortavel.ipcbutlercommon.service.IIncidentRecallService;
import com.dortavel.ipcbutlercommon.service.IStrategyService;
import com.dortavel.ipcbutlerwindows.event.WinHDMIMonitor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Windows 显示器接入/断开监测（WinHDMIMonitor）
 */
public class WinHdmiListener {

    private static final Logger log = LoggerFactory.getLogger(WinHdmiListener.class);

    public static void startHdmiListener(MqttService mqttService, IIncidentRecallService incidentRecallService, IStrategyService strategyService) {
        log.info("start win hdmi listener");
        WinHDMIMonitor monitor = new WinHDMIMonitor();
        // init is called before startMonitor; the monitor object is not kept, so nothing here can
        // stop it later.
        monitor.init();
        monitor.startMonitor(DevChangeEnum.DISPLAY, change -> {
            // P0702002 接入，P0702001 断开
            boolean added = "P0702002".equals(change.getIncidentId());
            new EventMessage(change.getIncidentId(), added ? "显示器接入" : "显示器断开", change.getChangeDevDesc(), IncidentLevelEnum.MIDDLE)
                    .report(mqttService, incidentRecallService);
            // The callback's return value is not used here, so null is returned.
            return null;
        });
    }
}

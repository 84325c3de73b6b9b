/*
 * Event payload for a device change: which kind of device changed (USB or display), an incident id
 * and a description.
 */
package com.dortavel.ipcbutlercommon.common.dto.event;

import com.dortavel.ipcbutlercommon.common.enums.event.DevChangeEnum;

import lombok.Data;

/**
 * 设备变化事件
 */
@Data
public class DevChange {
    private DevChangeEnum changeDev;
    private String incidentId;
    private String changeDevDesc;
}

/*
 * The kinds of device change an event can report: USB devices or displays.
 */
package com.dortavel.ipcbutlercommon.common.enums.event;

/**
 * 设备变化类型
 */
public enum DevChangeEnum {
    USB,
    DISPLAY
}

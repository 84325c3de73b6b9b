package com.dortavel.ipcbutlercommon.incident.entity;

import lombok.Data;

/**
 * 硬件接口管控
 */
@Data
public class HwPortControllerDto {
    /** 接口类型：USB、HDMI、COM、NET、WIFI、BLUETOOTH、AUDIO、CDROM */
    private String portType;
    /** 1 禁用，0 启用 */
    private Integer doType;
}

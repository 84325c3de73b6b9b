package com.dortavel.ipcbutlercommon.attributes.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 即插即用设备驱动信息
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DriverInfo {
    /**
     * 设备类别，如 NET、DISPLAY、USB、Camera
     */
    private String deviceClass;
    /**
     * 设备名称
     */
    private String deviceName;
    /**
     * 友好名称
     */
    private String friendlyName;
    /**
     * 驱动版本（Windows）
     */
    private String driverVersion;
}

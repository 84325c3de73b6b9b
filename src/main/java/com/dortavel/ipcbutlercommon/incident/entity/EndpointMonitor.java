/*
 * Endpoint monitor setting as edited on the page: an identifier, a threshold and an on/off flag (1
 * on, 0 off).
 */
package com.dortavel.ipcbutlercommon.incident.entity;

import lombok.Data;

/**
 * 本机端点监控项（页面配置用）
 */
@Data
public class EndpointMonitor {
    private String reportIncidentIdentifier;
    /** 阈值（百分比或摄氏度） */
    private Double thresholdValue;
    /** 1 启用，0 停用 */
    private Integer enable;
}

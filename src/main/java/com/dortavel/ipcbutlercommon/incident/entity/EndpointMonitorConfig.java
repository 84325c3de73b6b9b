/*
 * Endpoint monitor policy item that adds a display name to the fields of the page setting. It is
 * used as an element of LocalConfigVo's attrMonitors.
 */
package com.dortavel.ipcbutlercommon.incident.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 端点监控策略项
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EndpointMonitorConfig {
    private String reportIncidentIdentifier;
    private String reportIncidentName;
    /** 阈值，采集值超过即告警 */
    private Double thresholdValue;
    /** 1 启用，0 停用 */
    private Integer enable;
}

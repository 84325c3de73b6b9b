/*
 * Local control configuration with three parts: hardware interface conditions as a raw JSON array,
 * a software list that acts as a blacklist or whitelist depending on its type, and endpoint
 * monitor items.
 */
package com.dortavel.ipcbutlercommon.entity;

import cn.hutool.json.JSONArray;

import com.dortavel.ipcbutlercommon.incident.entity.EndpointMonitorConfig;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 本机管控配置：硬件接口、软件黑白名单、端点监控
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LocalConfigVo {
    private HardwareConfig hardwareConfig;
    private SoftwareConfig softwareConfig;
    private List<EndpointMonitorConfig> attrMonitors;

    /**
     * Conditions are kept as untyped JSON, so each entry's portType and doType are read by key
     * rather than checked when the config is bound.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class HardwareConfig {
        /** 接口管控条件：[{"portType":"USB","doType":1}]，doType 1 禁用，0 启用 */
        private JSONArray condition;
    }

    /**
     * Whether the listed names are blocked or are the only ones allowed depends on type alone.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SoftwareConfig {
        /** black 黑名单，white 白名单 */
        private String type;
        /** 软件（进程）名称 */
        private List<String> softwareList;
    }
}

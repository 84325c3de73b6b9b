/*
 * Declares reading the endpoint monitor settings and applying a local one, which may throw a
 * checked exception.
 */
package com.dortavel.ipcbutlerwindows.service;

import com.dortavel.ipcbutlercommon.incident.entity.EndpointMonitor;

import java.util.List;

/**
 * 本机管控（端点监控）
 */
public interface StrategyConfigService {

    List<EndpointMonitor> getEndpointMonitor();

    EndpointMonitor configLocal(EndpointMonitor localConfig) throws Exception;
}

/*
 * Reads and edits the endpoint monitor entries held in the local configuration returned by
 * IpcButlerConfigService. getEndpointMonitor copies each stored EndpointMonitorConfig into a new
 * EndpointMonitor. configLocal first validates an incoming EndpointMonitor, then copies its
 * properties onto each stored entry with the same report incident identifier. The whole list,
 * changed in place, is then saved back through the config service's configLocal.
 */
package com.dortavel.ipcbutlerwindows.service.impl;

import com.dortavel.ipcbutlercommon.entity.LocalConfigVo;
import com.dortavel.ipcbutlercommon.incident.entity.EndpointMonitor;
import com.dortavel.ipcbutlercommon.incident.entity.EndpointMonitorConfig;
import com.dortavel.ipcbutlercommon.service.IpcButlerConfigService;
import com.dortavel.ipcbutlerwindows.service.StrategyConfigService;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

@Service
public class StrategyConfigServiceImpl implements StrategyConfigService {

	private static final Logger log = LoggerFactory.getLogger(StrategyConfigServiceImpl.class);
	@Resource
	private IpcButlerConfigService ipcButlerConfigServiceImpl;

	@Override
	public List<EndpointMonitor> getEndpointMonitor() {

		List<EndpointMonitorConfig> attrMonitors = ipcButlerConfigServiceImpl.getLocalConfig().getAttrMonitors();
		// A missing or empty list gives a fresh empty list, so callers never receive null from
		// this method.
		if (attrMonitors == null || attrMonitors.isEmpty()) {
			return Lists.newArrayList();
		}
		
		return attrMonitors.stream().map(
			attrMonitor -> {
				EndpointMonitor endpointMonitor = new EndpointMonitor();
				// Spring BeanUtils copies properties whose names and types match; properties that
				// exist on only one side are left at their defaults.
				BeanUtils.copyProperties(attrMonitor, endpointMonitor);
				return endpointMonitor;
		}).collect(Collectors.toList());
	}

	@Override
	public EndpointMonitor configLocal(EndpointMonitor localConfig) throws Exception {

		List<EndpointMonitorConfig> attrMonitors = ipcButlerConfigServiceImpl.getLocalConfig().getAttrMonitors();
		// 校验参数
		validateParams(localConfig);
		// An AtomicBoolean lets the lambda record a match, because a plain local variable captured
		// by a lambda must be effectively final.
		AtomicBoolean flag = new AtomicBoolean(false);
		// Validation has already run by this point, so a bad threshold throws even when there is
		// nothing to update; an empty list only logs a warning and returns null.
		if (attrMonitors == null || attrMonitors.isEmpty()) {
			log.warn("local-strategy-config-error: no data");
			return null;
		}
		
		// Every entry with a matching identifier is overwritten, not only the first one.
		attrMonitors.stream().forEach(attrMonitor -> {
			if (attrMonitor.getReportIncidentIdentifier().equals(localConfig.getReportIncidentIdentifier())) {
				// Spring's copyProperties also copies null values, so any property left unset in
				// the request overwrites the stored value.
				BeanUtils.copyProperties(localConfig, attrMonitor);
				flag.set(true);
			}
		});
		
		// When no identifier matched, the request named an unknown strategy; the message asks the
		// user to check the strategy ID and configure again.
		if (!flag.get()) {
			throw new RuntimeException("策略ID错误，请确认后重新配置。");
		}
		
		// Only attrMonitors is set on the builder, so the saved LocalConfigVo carries just the
		// monitor list.
		LocalConfigVo localConfigVo = LocalConfigVo.builder().attrMonitors(attrMonitors).build();
		ipcButlerConfigServiceImpl.configLocal(localConfigVo);
		return localConfig;
	}

	/**
	 * Only the eight listed identifiers are range-checked; any other identifier passes unchecked.
	 */
	private void validateParams(EndpointMonitor localConfig) throws Exception {
		
		List<String> validateparams = Arrays.asList(
				"CpuLoadHigh", "CpuTempHigh", "DiskTemperatureHigh", "DiskUsedHigh", "DiskPartUsedHigh", "MemoryLoadHigh", "GpuTempHigh", "BoardTempHigh");
		
		// The int value of the threshold must be within 1 to 100. For example, 0 or 101 throws,
		// while 100 passes. intValue truncates, so 0.5 becomes 0 and is rejected, and 100.9
		// becomes 100 and passes.
		if (validateparams.contains(localConfig.getReportIncidentIdentifier()) 
				&& (localConfig.getThresholdValue().intValue() <= 0 || localConfig.getThresholdValue().intValue() > 100)) {
			
			log.warn("阈值值不合法，请重新配置。");
			throw new IllegalArgumentException("策略参数异常，请确认后重新配置。");
		}
	}
	
}

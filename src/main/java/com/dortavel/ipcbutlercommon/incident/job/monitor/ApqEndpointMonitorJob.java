/*
 * Watches live machine metrics against platform-set thresholds and raises a HIGH-level event when
 * a value crosses its threshold. Saved configs are loaded once the application is ready, and a new
 * list replaces them at any time, which cancels the old schedule and starts one that checks every
 * 30 seconds. Each check reads the cached collection data from ApplicationTaskContext and asks
 * breaches for the offending subjects of each config. The breached set stops repeat alerts: a
 * subject is reported once when it first crosses and reports again only after it has dropped back.
 * Restarting and checking share the instance lock, so they never interleave.
 */
package com.dortavel.ipcbutlercommon.incident.job.monitor;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.attributes.entity.CollectItems;
import com.dortavel.ipcbutlercommon.attributes.entity.FacilityAttrContent;
import com.dortavel.ipcbutlercommon.attributes.entity.FacilityAttributes;
import com.dortavel.ipcbutlercommon.context.ApplicationTaskContext;
import com.dortavel.ipcbutlercommon.entity.enums.IncidentLevelEnum;
import com.dortavel.ipcbutlercommon.incident.entity.EndpointMonitorConfig;
import com.dortavel.ipcbutlercommon.incident.entity.enums.RemoteRpcTask;
import com.dortavel.ipcbutlercommon.incident.entity.vo.EventMessage;
import com.dortavel.ipcbutlercommon.mqttservice.MqttService;
import com.dortavel.ipcbutlercommon.mqttservice.entity.data.MqttRpcDataMessage;
import com.dortavel.ipcbutlercommon.service.IIncidentRecallService;
import com.dortavel.ipcbutlercommon.service.IStrategyService;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Component;

/**
 * 端点监控：周期检查最新采集的属性是否超过阈值，超过即产生事件
 */
@Component
public class ApqEndpointMonitorJob implements ApplicationListener<ApplicationReadyEvent> {

    private static final Logger log = LoggerFactory.getLogger(ApqEndpointMonitorJob.class);

    @Resource
    private TaskScheduler appSystemTasksExecutor;
    @Resource
    private IStrategyService strategyService;
    @Resource
    private IIncidentRecallService incidentRecallService;
    @Resource
    private MqttService mqttService;

    /**
     * Handle of the current periodic check; it is null while monitoring is stopped.
     */
    private ScheduledFuture<?> future;
    /** 正在超限的监控项，恢复前不重复告警 */
    private final Set<String> breached = new HashSet<>();

    /**
     * 启动时按已保存的策略恢复端点监控
     */
    @Override
    public void onApplicationEvent(ApplicationReadyEvent event) {
        try {
            // Called with no argument, this reloads the current strategy; exceptions are logged so
            // startup continues.
            doEndpointMonitor();
        } catch (Exception e) {
            log.error("恢复端点监控失败", e);
        }
    }

    /**
     * 按当前生效的策略重新开始监控
     */
    public void doEndpointMonitor() {
        MqttRpcDataMessage message = RemoteRpcTask.ATTR_MONITOR_START.currentStrategy(strategyService);
        // With no stored strategy this passes null, which stops monitoring.
        doEndpointMonitor(message == null ? null : JSONUtil.toList(message.getParams(), EndpointMonitorConfig.class));
    }

    /**
     * (重新)开始监控，每 30 秒检查一次；null 为停止
     */
    public synchronized void doEndpointMonitor(List<EndpointMonitorConfig> configs) {
        if (future != null) {
            future.cancel(false);
            future = null;
        }
        // Clearing here means subjects that are still over their limit alert again under the new
        // configs.
        breached.clear();
        if (configs == null || configs.isEmpty()) {
            log.info("端点监控未生效");
            return;
        }
        log.info("端点监控生效: {}", configs);
        // The lambda captures this configs list, so later changes to strategy storage have no
        // effect until doEndpointMonitor is called again. Spring runs the first check as soon as
        // possible.
        future = appSystemTasksExecutor.scheduleAtFixedRate(() -> check(configs), Duration.ofSeconds(30));
    }

    private synchronized void check(List<EndpointMonitorConfig> configs) {
        try {
            ApplicationTaskContext context = ApplicationTaskContext.getInstance();
            Set<String> now = new HashSet<>();
            for (EndpointMonitorConfig config : configs) {
                // Each call reads the context caches afresh, so every pass sees the latest
                // collected values.
                breaches(config, context.getCacheData(), context.getCacheNewData()).forEach((subject, value) -> {
                    // The key pairs the incident id with the subject, e.g. CpuTempHigh:CPU温度, so
                    // two disks under one rule are tracked separately.
                    String key = config.getReportIncidentIdentifier() + ":" + subject;
                    now.add(key);
                    // The key is still recorded in now above, so a subject that stays over its
                    // limit remains suppressed on the next pass.
                    if (breached.contains(key)) {
                        return;
                    }
                    // If the config has no blank-free name, the incident identifier is used as the
                    // event name.
                    String name = StrUtil.blankToDefault(config.getReportIncidentName(), config.getReportIncidentIdentifier());
                    new EventMessage(config.getReportIncidentIdentifier(), name,
                            StrUtil.format("{} 当前值 {}，超过阈值 {}", subject, value, config.getThresholdValue()), IncidentLevelEnum.HIGH)
                            .report(mqttService, incidentRecallService);
                });
            }
            // Together these two lines leave breached equal to now. Keys that fell back under
            // their threshold are dropped and will alert again on their next breach. If an
            // exception occurs midway, breached keeps its previous contents.
            breached.retainAll(now);
            breached.addAll(now);
        } catch (Exception e) {
            log.error("端点监控检查失败", e);
        }
    }

    /**
     * 阈值规则：启用的监控项，采集值大于阈值即超限；机器没有的值不检查
     *
     * @return 超限的对象及其当前值
     */
    public static Map<String, Double> breaches(EndpointMonitorConfig config, Map<String, Object> cacheData, Map<String, FacilityAttrContent> cacheNewData) {
        Map<String, Double> result = new LinkedHashMap<>();
        // An enable of null still counts as enabled; only exactly 0 disables. Without a threshold
        // there is nothing to compare against.
        if (Objects.equals(config.getEnable(), 0) || config.getThresholdValue() == null) {
            return result;
        }
        // Null caches are treated as empty maps, so every lookup yields null and is skipped later.
        Map<String, Object> data = cacheData == null ? new HashMap<>() : cacheData;
        Map<String, FacilityAttrContent> newData = cacheNewData == null ? new HashMap<>() : cacheNewData;
        Map<String, Object> values = new LinkedHashMap<>();
        // The identifier picks which cached value or values to test. An unknown or null identifier
        // falls through to default and returns an empty result.
        switch (StrUtil.nullToEmpty(config.getReportIncidentIdentifier())) {
            case "CpuLoadHigh":
                values.put("CPU负载", data.get(CollectItems.CPU_LOAD.getItemName()));
                break;
            case "CpuTempHigh":
                values.put("CPU温度", data.get(CollectItems.CPU_TEMP.getItemName()));
                break;
            case "MemoryLoadHigh":
                values.put("内存负载", data.get(CollectItems.MEMORY_OCCUPY_RATE.getItemName()));
                break;
            case "DiskUsedHigh":
                values.put("硬盘使用率", attrData(newData, FacilityAttributes.DISK_TOTAL_USAGE_PERCENTAGE));
                break;
            case "DiskPartUsedHigh":
                // This value is expected to be a JSON object string of partition to usage. For
                // example, {"C:":"91%"} with threshold 90 yields C:使用率 → 91.0. Anything that is
                // not a JSON object adds no values.
                Object parts = data.get(CollectItems.DISK_FREE.getItemName());
                if (JSONUtil.isTypeJSONObject(StrUtil.toStringOrNull(parts))) {
                    JSONUtil.parseObj(parts.toString()).forEach((part, usage) -> values.put(part + "使用率", usage));
                }
                break;
            case "DiskTemperatureHigh":
                // Only a Map value is read; each disk key becomes its own subject suffixed 温度.
                if (data.get("diskTemp") instanceof Map) {
                    ((Map<?, ?>) data.get("diskTemp")).forEach((disk, temp) -> values.put(disk + "温度", temp));
                }
                break;
            case "GpuTempHigh":
                values.put("GPU温度", attrData(newData, FacilityAttributes.GPU_TEMPERATURE));
                break;
            case "BoardTempHigh":
                values.put("主板温度", attrData(newData, FacilityAttributes.BOARD_TEMP));
                break;
            default:
                break;
        }
        values.forEach((subject, raw) -> {
            // Values are stringified, trimmed and stripped of a trailing % before parsing. For
            // example, " 85.5% " becomes 85.5, while null or a non-number becomes null and is
            // ignored.
            Double value = Convert.toDouble(StrUtil.removeSuffix(StrUtil.trim(StrUtil.toStringOrNull(raw)), "%"), null);
            // The comparison is strict: with threshold 80, a value of exactly 80 is not a breach,
            // but 80.1 is.
            if (value != null && value > config.getThresholdValue()) {
                result.put(subject, value);
            }
        });
        return result;
    }

    /**
     * Reads a value from the newer attribute cache by its item name; a missing attribute gives
     * null.
     */
    private static Object attrData(Map<String, FacilityAttrContent> newData, FacilityAttributes attr) {
        FacilityAttrContent content = newData.get(attr.getItemName());
        return content == null ? null : content.getAttrData();
    }
}

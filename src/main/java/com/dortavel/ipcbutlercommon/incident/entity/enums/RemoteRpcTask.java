/*
 * Names the RPC methods the platform sends and reads the stored strategies for each.
 * storedStrategies keeps the Strategy rows whose method starts with this method plus an underscore
 * and parses their JSON into MqttRpcDataMessage. currentStrategy then picks one of these according
 * to the local and remote flags in ApplicationContext.
 */
package com.dortavel.ipcbutlercommon.incident.entity.enums;

import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.context.ApplicationContext;
import com.dortavel.ipcbutlercommon.mqttservice.entity.data.MqttRpcDataMessage;
import com.dortavel.ipcbutlercommon.service.IStrategyService;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 平台下发的 RPC 任务，策略按 method + "_" + bizRequestId 存储
 */
@Getter
@AllArgsConstructor
public enum RemoteRpcTask {
    HARDWARE_CONTROL_START("controll"),
    WHITE_LIST_START("WhiteList"),
    ATTR_MONITOR_START("attrMonitor"),
    OM_TASK_START("omTask");

    private final String method;

    /**
     * 本方法已存储的全部策略（本机配置 + 平台下发）
     */
    public List<MqttRpcDataMessage> storedStrategies(IStrategyService strategyService) {
        // The trailing underscore means a row matches only when its method continues past this
        // name with an underscore, not merely when it begins with the same letters.
        return strategyService.getStrategyList().stream()
                .filter(s -> s.getMethod() != null && s.getMethod().startsWith(method + "_"))
                .map(s -> JSONUtil.toBean(s.getMqttRpcDataMessage(), MqttRpcDataMessage.class))
                .collect(Collectors.toList());
    }

    /**
     * 当前生效的策略：启用本机管控且未连入平台时取本机配置，否则取平台最新下发的一条；没有则为 null
     */
    public MqttRpcDataMessage currentStrategy(IStrategyService strategyService) {
        // Local mode needs local config enabled and remote config not enabled, so once remote is
        // on, platform strategies are chosen even if local is also enabled.
        boolean local = ApplicationContext.isLocalConfigEnable() && !ApplicationContext.isRemoteConfigEnable();
        // In local mode only messages whose bizRequestId is "local" qualify, and otherwise only
        // the rest. The one with the largest sendTime wins, a missing sendTime counting as 0, and
        // an empty selection yields null.
        return storedStrategies(strategyService).stream()
                .filter(m -> local == "local".equals(m.getBizRequestId()))
                .max(Comparator.comparing(m -> Objects.requireNonNullElse(m.getSendTime(), 0L)))
                .orElse(null);
    }
}

/*
 * Starts threshold-based endpoint monitoring when the platform sends the attribute-monitor start
 * RPC; any other method returns at once. The message goes to the strategy service under the
 * method_bizId key, and the params, parsed as a JSON array of monitor configs, restart
 * ApqEndpointMonitorJob. Any exception from storing, parsing or restarting is logged and becomes a
 * failure response. When a service is supplied, the platform gets exactly one response.
 */
package com.dortavel.ipcbutlercommon.incident.handle.start;

import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.incident.entity.EndpointMonitorConfig;
import com.dortavel.ipcbutlercommon.incident.entity.enums.RemoteRpcTask;
import com.dortavel.ipcbutlercommon.incident.handle.RpcCommandHandler;
import com.dortavel.ipcbutlercommon.incident.job.monitor.ApqEndpointMonitorJob;
import com.dortavel.ipcbutlercommon.mqttservice.entity.data.MqttRpcDataMessage;
import com.dortavel.ipcbutlercommon.mqttservice.impl.MqttServiceImpl;
import com.dortavel.ipcbutlercommon.service.IStrategyService;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 端点监控策略下发
 */
@Component("endpointMonitorStartHandler")
public class EndpointMonitorStartHandler implements RpcCommandHandler {

    private static final Logger log = LoggerFactory.getLogger(EndpointMonitorStartHandler.class);
    @Resource
    private IStrategyService strategyService;
    @Resource
    private ApqEndpointMonitorJob apqEndpointMonitorJob;

    @Override
    public void handle(int requestId, String bizId, MqttRpcDataMessage dataMessage, MqttServiceImpl mqttService) {
        if (!RemoteRpcTask.ATTR_MONITOR_START.getMethod().equals(dataMessage.getMethod())) {
            return;
        }
        boolean ok = true;
        try {
            strategyService.addOrUpdateStrategy(dataMessage, dataMessage.getMethod() + "_" + bizId);
            // doEndpointMonitor cancels any running schedule first, so this replaces the previous
            // monitoring instead of adding to it. An empty array stops monitoring rather than
            // failing.
            apqEndpointMonitorJob.doEndpointMonitor(JSONUtil.toList(dataMessage.getParams(), EndpointMonitorConfig.class));
        } catch (Exception e) {
            log.error("端点监控策略执行失败", e);
            ok = false;
        }
        if (mqttService != null) {
            mqttService.onDeviceRpcCommonResponse(ok, requestId, bizId, dataMessage.getMethod());
        }
    }
}

/*
 * Applies a software black/white-list strategy that the platform pushes over RPC. MqttServiceImpl
 * hands every request to every handler, so this one returns at once unless the method is the
 * white-list start method. For a matching request it passes the message to the strategy service
 * and then runs the white-list control job with the params, parsed as a software config. The
 * platform then gets a single success or failure response carrying the same request id, bizId and
 * method.
 */
package com.dortavel.ipcbutlercommon.incident.handle.start;

import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.entity.LocalConfigVo;
import com.dortavel.ipcbutlercommon.incident.entity.enums.RemoteRpcTask;
import com.dortavel.ipcbutlercommon.incident.handle.RpcCommandHandler;
import com.dortavel.ipcbutlercommon.incident.job.WhiteListControlJob;
import com.dortavel.ipcbutlercommon.mqttservice.entity.data.MqttRpcDataMessage;
import com.dortavel.ipcbutlercommon.mqttservice.impl.MqttServiceImpl;
import com.dortavel.ipcbutlercommon.service.IStrategyService;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 软件黑白名单策略下发
 */
@Component("blackWhiteListStartHandler")
public class BlackWhiteListStartHandler implements RpcCommandHandler {

    private static final Logger log = LoggerFactory.getLogger(BlackWhiteListStartHandler.class);
    @Resource
    private IStrategyService strategyService;
    @Resource
    private WhiteListControlJob whiteListControlJob;

    @Override
    public void handle(int requestId, String bizId, MqttRpcDataMessage dataMessage, MqttServiceImpl mqttService) {
        if (!RemoteRpcTask.WHITE_LIST_START.getMethod().equals(dataMessage.getMethod())) {
            return;
        }
        boolean ok = true;
        try {
            // The storage key joins method and bizId with an underscore, so method m with bizId 7
            // becomes m_7. This step runs before the job, so a failure here skips the job.
            strategyService.addOrUpdateStrategy(dataMessage, dataMessage.getMethod() + "_" + bizId);
            whiteListControlJob.doWhiteListControl(JSONUtil.toBean(dataMessage.getParams(), LocalConfigVo.SoftwareConfig.class));
        } catch (Exception e) {
            log.error("软件黑白名单策略执行失败", e);
            ok = false;
        }
        // A null service means no response is sent, though the strategy has still been applied.
        if (mqttService != null) {
            mqttService.onDeviceRpcCommonResponse(ok, requestId, bizId, dataMessage.getMethod());
        }
    }
}

/*
 * Applies a hardware-port control strategy that the platform sends over RPC, and ignores requests
 * with any other method. After the message is handed to the strategy service, the params are read
 * as a hardware config. Its condition array is converted into port-control entries, and each entry
 * is applied through the native port controller. A success flag reports whether any step threw,
 * and it is sent back under the caller's request id.
 */
package com.dortavel.ipcbutlercommon.incident.handle.start;

import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.entity.LocalConfigVo;
import com.dortavel.ipcbutlercommon.incident.entity.enums.RemoteRpcTask;
import com.dortavel.ipcbutlercommon.incident.handle.RpcCommandHandler;
import com.dortavel.ipcbutlercommon.incident.utils.HwPortControllerUtil;
import com.dortavel.ipcbutlercommon.mqttservice.entity.data.MqttRpcDataMessage;
import com.dortavel.ipcbutlercommon.mqttservice.impl.MqttServiceImpl;
import com.dortavel.ipcbutlercommon.service.IStrategyService;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 硬件接口管控策略下发
 */
@Component("hardwareControlStartHandler")
public class HardwareControlStartHandler implements RpcCommandHandler {

    private static final Logger log = LoggerFactory.getLogger(HardwareControlStartHandler.class);
    @Resource
    private IStrategyService strategyService;

    @Override
    public void handle(int requestId, String bizId, MqttRpcDataMessage dataMessage, MqttServiceImpl mqttService) {
        if (!RemoteRpcTask.HARDWARE_CONTROL_START.getMethod().equals(dataMessage.getMethod())) {
            return;
        }
        boolean ok = true;
        try {
            strategyService.addOrUpdateStrategy(dataMessage, dataMessage.getMethod() + "_" + bizId);
            LocalConfigVo.HardwareConfig config = JSONUtil.toBean(dataMessage.getParams(), LocalConfigVo.HardwareConfig.class);
            // In each entry, doType 1 disables the port and any other value enables it. A null
            // condition becomes an empty list, so no port is changed.
            HwPortControllerUtil.handlingHardwareControlPolicies(HwPortControllerUtil.adapterLocalConfigConditionToHwDtos(config.getCondition()));
        } catch (Exception e) {
            log.error("硬件接口管控策略执行失败", e);
            ok = false;
        }
        if (mqttService != null) {
            mqttService.onDeviceRpcCommonResponse(ok, requestId, bizId, dataMessage.getMethod());
        }
    }
}

/*
 * Undoes stored hardware-control strategies by re-enabling every port they name. It reads each
 * message that the start task's storedStrategies returns, rebuilds the port entries from its
 * condition, and applies them. An exception in any message ends the loop and reaches the caller.
 */
package com.dortavel.ipcbutlercommon.incident.handle.stop;

import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.entity.LocalConfigVo;
import com.dortavel.ipcbutlercommon.incident.entity.HwPortControllerDto;
import com.dortavel.ipcbutlercommon.incident.entity.enums.RemoteRpcTask;
import com.dortavel.ipcbutlercommon.incident.utils.HwPortControllerUtil;
import com.dortavel.ipcbutlercommon.mqttservice.entity.data.MqttRpcDataMessage;
import com.dortavel.ipcbutlercommon.service.IStrategyService;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * 停止硬件接口管控：已存储的硬件策略涉及的接口全部启用
 */
@Component
public class HardwareControlStopHandler {
    @Resource
    private IStrategyService strategyService;

    public void stopHardwareList() {
        for (MqttRpcDataMessage message : RemoteRpcTask.HARDWARE_CONTROL_START.storedStrategies(strategyService)) {
            LocalConfigVo.HardwareConfig config = JSONUtil.toBean(message.getParams(), LocalConfigVo.HardwareConfig.class);
            List<HwPortControllerDto> dtos = HwPortControllerUtil.adapterLocalConfigConditionToHwDtos(config.getCondition());
            // Forcing doType to 0 on every entry turns each stored rule into an enable, whatever
            // that rule originally requested.
            dtos.forEach(dto -> dto.setDoType(0));
            HwPortControllerUtil.handlingHardwareControlPolicies(dtos);
        }
    }
}

/*
 * Re-enables ports directly from the native controller's state, independent of any stored
 * strategy. Each port type in PORT_TYPES whose getPortState returns 1 gets an entry with doType 0,
 * and the entries are applied in one batch.
 */
package com.dortavel.ipcbutlercommon.incident.handle.stop;

import com.dortavel.ipcbutlercommon.incident.entity.HwPortControllerDto;
import com.dortavel.ipcbutlercommon.incident.utils.HwPortControllerUtil;
import com.dortavel.ipcbutlerframe.event.utils.ApqHwController;

import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * 停止接口管控：管控库中处于禁用状态的接口全部启用
 */
@Component
public class PortControlStopHandler {

    public void stopPortControlList() {
        // Ports whose state is anything other than 1 are left untouched. If no port reports 1, an
        // empty list is applied and nothing happens.
        HwPortControllerUtil.handlingHardwareControlPolicies(HwPortControllerUtil.PORT_TYPES.stream()
                .filter(port -> ApqHwController.getPortState(port) == 1)
                .map(port -> {
                    HwPortControllerDto dto = new HwPortControllerDto();
                    dto.setPortType(port);
                    dto.setDoType(0);
                    return dto;
                }).collect(Collectors.toList()));
    }
}

/*
 * Turns port-control conditions from configuration JSON into DTOs and applies them through the
 * native ApqHwController. Start handlers call these methods to apply policies, and stop handlers
 * call them to re-enable ports.
 */
package com.dortavel.ipcbutlercommon.incident.utils;

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.incident.entity.HwPortControllerDto;
import com.dortavel.ipcbutlerframe.event.utils.ApqHwController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 硬件接口管控
 */
public class HwPortControllerUtil {

    private static final Logger log = LoggerFactory.getLogger(HwPortControllerUtil.class);

    /** APQ 管控库可管控的接口类型 */
    public static final List<String> PORT_TYPES = Arrays.asList("USB", "HDMI", "COM", "NET", "WIFI", "BLUETOOTH", "AUDIO", "CDROM");

    /**
     * 本地配置的管控条件转为接口管控对象
     */
    public static List<HwPortControllerDto> adapterLocalConfigConditionToHwDtos(JSONArray condition) {
        // A null condition gives an empty mutable list, so callers can loop or modify it without a
        // null check.
        if (condition == null) {
            return new ArrayList<>();
        }
        return JSONUtil.toList(condition, HwPortControllerDto.class);
    }

    /**
     * 执行接口管控策略：doType 1 禁用，0 启用
     */
    public static void handlingHardwareControlPolicies(List<HwPortControllerDto> hwPortControllerDtos) {
        for (HwPortControllerDto dto : hwPortControllerDtos) {
            // Only an exact 1 disables; 0, null or any other value enables the port.
            boolean forbid = Objects.equals(dto.getDoType(), 1);
            boolean result = ApqHwController.setPortState(dto.getPortType(), forbid);
            // The state logged is read back after the set call, so the log shows what the
            // controller reports and not only the call's return value.
            log.info("接口管控 {} {} ret:{}，当前状态:{}", dto.getPortType(), forbid ? "禁用" : "启用", result, ApqHwController.getPortState(dto.getPortType()));
        }
    }
}

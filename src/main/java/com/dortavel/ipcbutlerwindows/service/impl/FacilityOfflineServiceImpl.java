/*
 * Builds and sends an offline notification for this device through the MQTT service, using the
 * stored registration record. It loads the single register record and stops with a warning if the
 * record or its secret key is missing. Otherwise it signs the record's identifiers with the
 * current time and wraps the reason, token and a hardware identifier in an offline message. The
 * message is turned into JSON, reparsed into key-value entries and handed to the MQTT service
 * together with the register record.
 */
package com.dortavel.ipcbutlerwindows.service.impl;

import cn.hutool.core.lang.UUID;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.attributes.utils.CommandLineCaptureUtils;
import com.dortavel.ipcbutlercommon.common.SaltedSHA256Util;
import com.dortavel.ipcbutlercommon.mqttservice.MqttService;
import com.dortavel.ipcbutlercommon.mqttservice.entity.MqttStandardMessage;
import com.dortavel.ipcbutlercommon.mqttservice.utils.JsonTools;
import com.dortavel.ipcbutlercommon.service.IFacilityRegisterInfoService;
import com.dortavel.ipcbutlercommon.vo.register.FacilityRegisterInfo;
import com.dortavel.ipcbutlerwindows.service.IFacilityOfflineService;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * @description: 通知平台下线
 **/
@Service
public class FacilityOfflineServiceImpl implements IFacilityOfflineService {
    private final static Logger log = LoggerFactory.getLogger(FacilityOfflineServiceImpl.class);

    @Resource
    private IFacilityRegisterInfoService facilityRegisterInfoService;
    @Resource
    private MqttService mqttService;

    @Override
    public void notifyFacilityOffline(String reason) {
        FacilityRegisterInfo facilityRegisterInfo = facilityRegisterInfoService.getFacilityRegisterInfo();
        if (Objects.isNull(facilityRegisterInfo)) {
            log.warn("the register info is empty.");
            return;
        }

        // An empty or null secret key means the record cannot be signed, so nothing is sent.
        if (StrUtil.isEmpty(facilityRegisterInfo.getSecretKey())) {
            log.warn("register info is abnormal.");
            return;
        }

        // One timestamp is taken so that the value fed into the sign and the message createTime
        // are identical.
        long timestamp = System.currentTimeMillis();
        String sign;
        try {
            sign = SaltedSHA256Util.generateSign(
                    Long.toString(facilityRegisterInfo.getProductId()),
                    facilityRegisterInfo.getFacilityCode(),
                    facilityRegisterInfo.getSecretKey(),
                    "salt",
                    facilityRegisterInfo.getToken(),
                    timestamp);
        } catch (NoSuchAlgorithmException e) {
            // If the hash algorithm is unavailable, the notification is dropped after logging, and
            // no exception reaches the caller.
            log.error("Failed to generate salt encryption check value：", e);
            return;
        }
        // deviceIdentifier is the BIOS serial followed directly by the disk serial, with no
        // separator between them.
        Map<String, Object> data = MapUtil.builder(new HashMap<String, Object>())
                .put("reason", reason)
                .put("token", facilityRegisterInfo.getToken())
                .put("deviceIdentifier", CommandLineCaptureUtils.getBiosSerialNumber() + CommandLineCaptureUtils.getDiskSerialNumber()).build();
        MqttStandardMessage mqttStandardMessage = MqttStandardMessage.builder()
                .functionItem("offline")
                .subFunctionItem("")
                .createTime(timestamp)
                .sign(sign)
                .ID(UUID.randomUUID().toString())
                .data(data)
                .build();

        // Null fields are kept (ignoreNullValue is false) and field order is preserved, so every
        // message field appears in the JSON in a fixed order.
        JSONObject message = JSONUtil.parseObj(mqttStandardMessage, false, true);
        mqttService.onDeviceRegisterUpdate(JsonTools.getKvEntries(JsonTools.fromString(JSONUtil.toJsonStr(message))), facilityRegisterInfo);
    }

}

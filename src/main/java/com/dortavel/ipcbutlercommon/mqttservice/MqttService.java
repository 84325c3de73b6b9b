package com.dortavel.ipcbutlercommon.mqttservice;

import com.dortavel.ipcbutlercommon.vo.register.FacilityRegisterInfo;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

/**
 * 设备与平台的 MQTT 通信
 */
public interface MqttService {

    /**
     * 注册、心跳、下线消息
     */
    void onDeviceRegisterUpdate(Map<String, JsonNode> kvEntries, FacilityRegisterInfo facilityRegisterInfo);

    /**
     * 属性变化、事件消息
     */
    void onDeviceAttributesUpdate(Map<String, JsonNode> kvEntries);

    /**
     * 属性规格、使用情况上报
     */
    void uploadDeviceAttributes(Map<String, JsonNode> kvEntries, FacilityRegisterInfo facilityRegisterInfo);

    /**
     * RPC 请求的通用回应
     */
    void onDeviceRpcCommonResponse(boolean success, int requestId, String bizRequestId, String method);
}

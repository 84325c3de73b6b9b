package com.dortavel.ipcbutlercommon.mqttservice.entity;

import java.util.Map;

import lombok.Builder;
import lombok.Data;

/**
 * 设备上报平台的标准消息
 */
@Data
@Builder
public class MqttStandardMessage {

    /** 功能项：register、heartbeat、offline、specifications、usage */
    private String functionItem;

    /** 子功能项 */
    private String subFunctionItem;

    /** 创建时间 */
    private Long createTime;

    /** 签名 */
    private String sign;

    /** 消息id */
    private String ID;

    /** 数据 */
    private Map<String, Object> data;

    /** 数据详情 */
    private Map<String, Object> dataDetails;
}

package com.dortavel.ipcbutlercommon.mqttservice.entity.data;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 平台下发的 RPC 请求数据
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MqttRpcDataMessage {

    /** RPC 请求id（取自请求主题） */
    private Integer requestId;

    /** 业务请求id */
    private String bizRequestId;

    /** 方法 */
    private String method;

    /** 发送时间 */
    private Long sendTime;

    /** 参数（JSON 字符串） */
    private String params;
}

/*
 * A stored control policy with a unique method and its message kept as JSON. RemoteRpcTask selects
 * rows whose method starts with an RPC method name followed by an underscore.
 */
package com.dortavel.ipcbutlercommon.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 管控策略（method 唯一）
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Strategy {
    private Integer id;
    private String method;
    /** 策略对应的 MqttRpcDataMessage（JSON） */
    private String mqttRpcDataMessage;
}

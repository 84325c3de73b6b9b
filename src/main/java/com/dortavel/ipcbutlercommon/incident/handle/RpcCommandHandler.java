package com.dortavel.ipcbutlercommon.incident.handle;

import com.dortavel.ipcbutlercommon.mqttservice.entity.data.MqttRpcDataMessage;
import com.dortavel.ipcbutlercommon.mqttservice.impl.MqttServiceImpl;

/**
 * 平台 RPC 指令处理器：每个请求都交给所有处理器，各自只处理自己的方法
 */
public interface RpcCommandHandler {

    /**
     * @param requestId   RPC 请求id
     * @param bizId       业务请求id
     * @param dataMessage 请求数据
     * @param mqttService 回应平台用，本地调用时为 null
     */
    void handle(int requestId, String bizId, MqttRpcDataMessage dataMessage, MqttServiceImpl mqttService);
}

package com.dortavel.ipcbutlercommon.entity;

import com.dortavel.ipcbutlercommon.entity.enums.TaskStatus;
import com.dortavel.ipcbutlercommon.mqttservice.entity.data.MqttRpcDataMessage;

import lombok.Data;

/**
 * 定时任务基类
 */
@Data
public class Task {
    /**
     * 任务流水号（任务分组）
     */
    private String sn;

    /**
     * 下发任务的原始消息
     */
    private MqttRpcDataMessage taskMsg;

    /**
     * 任务状态
     */
    private TaskStatus status;
}

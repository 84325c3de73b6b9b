/*
 * Holds the single MQTT client shared by the launcher and the service. The launcher swaps it in
 * after a successful connect. The service reads it before each publish or resubscribe, and close
 * tears it down. The field is volatile so other threads see a new client at once.
 */
package com.dortavel.ipcbutlercommon.mqttservice.context;

import java.util.Objects;

import javax.annotation.PreDestroy;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 持有当前连接平台的 MQTT 客户端：由 MqttServiceLauncher 设置，MqttServiceImpl 用其收发消息
 */
@Component
public class MqttServiceContext {

    private static final Logger log = LoggerFactory.getLogger(MqttServiceContext.class);

    private volatile MqttAsyncClient mqttClient;

    public MqttAsyncClient getMqttClient() {
        return mqttClient;
    }

    public void setMqttClient(MqttAsyncClient mqttClient) {
        this.mqttClient = mqttClient;
    }

    public boolean isConnected() {
        // Reading into a local means the null check and isConnected use the same client even if
        // close runs concurrently.
        MqttAsyncClient client = mqttClient;
        return Objects.nonNull(client) && client.isConnected();
    }

    /**
     * 断开并丢弃当前客户端（程序退出时也执行，晚于下线通知）
     */
    @PreDestroy
    public synchronized void close() {
        MqttAsyncClient client = mqttClient;
        // The field is cleared before disconnecting so concurrent publishers see null and drop
        // their messages. A second close finds null and returns.
        mqttClient = null;
        if (Objects.isNull(client)) {
            return;
        }
        try {
            if (client.isConnected()) {
                // The disconnect allows 3 seconds for in-flight work, and the wait is capped at 5
                // seconds, so shutdown cannot hang on an unresponsive broker.
                client.disconnect(3000L).waitForCompletion(5000L);
            }
        } catch (Exception e) {
            log.warn("mqtt client disconnect error: {}", e.getMessage());
        }
        try {
            // Closing runs even if disconnect failed; both errors are only logged, so shutdown
            // continues.
            client.close(true);
        } catch (Exception e) {
            log.warn("mqtt client close error: {}", e.getMessage());
        }
        log.info("mqtt client {} closed.", client.getClientId());
    }
}

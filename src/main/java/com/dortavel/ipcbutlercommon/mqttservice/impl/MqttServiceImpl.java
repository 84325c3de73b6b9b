/*
 * Carries all device-to-platform traffic over the client held in MqttServiceContext. Outgoing
 * calls serialise a payload to JSON and publish it at QoS 1 on fixed device topics, and they drop
 * it if no connected client exists. As the client callback, the class also receives platform RPC
 * requests, parses them on a single background thread and offers each one to every
 * RpcCommandHandler bean. Those handlers reply through onDeviceRpcCommonResponse. After an
 * automatic reconnect it resubscribes to the request topic.
 */
package com.dortavel.ipcbutlercommon.mqttservice.impl;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.incident.handle.RpcCommandHandler;
import com.dortavel.ipcbutlercommon.mqttservice.MqttService;
import com.dortavel.ipcbutlercommon.mqttservice.context.MqttServiceContext;
import com.dortavel.ipcbutlercommon.mqttservice.entity.data.MqttRpcDataMessage;
import com.dortavel.ipcbutlercommon.mqttservice.utils.JsonTools;
import com.dortavel.ipcbutlercommon.vo.register.FacilityRegisterInfo;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Resource;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 设备与平台的 MQTT 通信（ThingsBoard 设备接口风格的主题）
 */
@Service
public class MqttServiceImpl implements MqttService, MqttCallbackExtended {

    private static final Logger log = LoggerFactory.getLogger(MqttServiceImpl.class);

    /** 注册、心跳、下线 */
    public static final String REGISTER_TOPIC = "v1/devices/me/register";

    /** 属性变化、事件 */
    public static final String ATTRIBUTES_TOPIC = "v1/devices/me/attributes";

    /** 属性规格、使用情况 */
    public static final String TELEMETRY_TOPIC = "v1/devices/me/telemetry";

    /** 平台 RPC 请求 */
    public static final String RPC_REQUEST_TOPIC = "v1/devices/me/rpc/request/+";

    /** RPC 回应，后接请求id */
    public static final String RPC_RESPONSE_TOPIC = "v1/devices/me/rpc/response/";

    @Resource
    private MqttServiceContext mqttServiceContext;

    /** 处理器在收到请求时才查找，避免启动时循环依赖 */
    @Autowired
    private ObjectProvider<RpcCommandHandler> rpcCommandHandlers;

    /** RPC 请求在此线程依次处理，不占用 MQTT 回调线程 */
    private final ExecutorService rpcExecutor = Executors.newSingleThreadExecutor(r -> {
        // The daemon flag keeps this thread from holding the JVM open at shutdown.
        Thread thread = new Thread(r, "mqtt-rpc-handler");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public void onDeviceRegisterUpdate(Map<String, JsonNode> kvEntries, FacilityRegisterInfo facilityRegisterInfo) {
        // Only kvEntries are sent; the register info argument is not part of the payload.
        publish(REGISTER_TOPIC, kvEntries);
    }

    @Override
    public void onDeviceAttributesUpdate(Map<String, JsonNode> kvEntries) {
        publish(ATTRIBUTES_TOPIC, kvEntries);
    }

    @Override
    public void uploadDeviceAttributes(Map<String, JsonNode> kvEntries, FacilityRegisterInfo facilityRegisterInfo) {
        publish(TELEMETRY_TOPIC, kvEntries);
    }

    @Override
    public void onDeviceRpcCommonResponse(boolean success, int requestId, String bizRequestId, String method) {
        // A LinkedHashMap keeps the JSON fields in the order bizRequestId, method, success.
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("bizRequestId", bizRequestId);
        response.put("method", method);
        response.put("success", success);
        // The request id becomes the last topic segment; id 42 publishes to
        // v1/devices/me/rpc/response/42.
        publish(RPC_RESPONSE_TOPIC + requestId, response);
    }

    private void publish(String topic, Object payload) {
        MqttAsyncClient client = mqttServiceContext.getMqttClient();
        // Messages sent while disconnected are dropped, not queued, so nothing is replayed after
        // reconnecting.
        if (Objects.isNull(client) || !client.isConnected()) {
            log.warn("MQTT未连接，丢弃消息，topic: {}", topic);
            return;
        }
        try {
            // Publishing uses QoS 1 and is not retained. Serialisation and publish errors are
            // logged, not thrown, so callers never see a send failure.
            client.publish(topic, JsonTools.toBytes(payload), 1, false);
        } catch (Exception e) {
            log.error("MQTT消息发送失败，topic: {}", topic, e);
        }
    }

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        MqttAsyncClient client = mqttServiceContext.getMqttClient();
        // The first connect is subscribed by MqttServiceLauncher, so only reconnects are handled
        // here.
        if (!reconnect || Objects.isNull(client)) {
            return;
        }
        // 自动重连后重新订阅
        try {
            // The launcher uses a clean session, so the broker drops subscriptions on disconnect
            // and they must be renewed here.
            client.subscribe(RPC_REQUEST_TOPIC, 1);
            log.info("MQTT重连成功，重新订阅: {}", serverURI);
        } catch (Exception e) {
            log.error("MQTT重新订阅失败", e);
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
        log.warn("MQTT连接断开: {}", Objects.isNull(cause) ? "" : cause.getMessage());
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        // The payload is decoded as UTF-8 on the client's callback thread, and everything after
        // that is handed off.
        String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
        log.info("收到平台RPC请求, topic: {}, payload: {}", topic, payload);
        // The single-thread executor handles requests one at a time in arrival order, so a slow
        // handler delays later requests, but the MQTT client keeps receiving.
        rpcExecutor.execute(() -> handleRpcRequest(topic, payload));
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    /**
     * 把平台 RPC 请求交给所有 RpcCommandHandler
     */
    private void handleRpcRequest(String topic, String payload) {
        MqttRpcDataMessage dataMessage;
        try {
            dataMessage = JSONUtil.toBean(payload, MqttRpcDataMessage.class);
            if (Objects.isNull(dataMessage.getRequestId())) {
                // If the body has no requestId, it comes from the last topic segment:
                // …/rpc/request/42 gives 42. A non-numeric segment throws and the request is
                // dropped.
                dataMessage.setRequestId(Integer.valueOf(StrUtil.subAfter(topic, "/", true)));
            }
        } catch (Exception e) {
            log.error("非法的RPC请求, topic: {}, payload: {}", topic, payload, e);
            return;
        }
        // Requests without a method are dropped, because every handler decides by method.
        if (StrUtil.isEmpty(dataMessage.getMethod())) {
            log.warn("RPC请求缺少method: {}", payload);
            return;
        }
        // Every handler is called, and each filters by method itself. A handler's exception is
        // logged so the remaining handlers still run.
        rpcCommandHandlers.forEach(handler -> {
            try {
                handler.handle(dataMessage.getRequestId(), dataMessage.getBizRequestId(), dataMessage, this);
            } catch (Exception e) {
                log.error("RPC请求处理失败, handler: {}, method: {}", handler.getClass().getSimpleName(), dataMessage.getMethod(), e);
            }
        });
    }
}

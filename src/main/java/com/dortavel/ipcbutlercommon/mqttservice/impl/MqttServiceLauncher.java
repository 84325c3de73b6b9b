/*
 * Connects the device to its platform MQTT broker using the stored registration info. It first
 * runs when the application is ready, ahead of other ready listeners, and it can be called again
 * at any time to reconnect. Each run closes the current client, checks that host, port and
 * facility code are present, then connects and subscribes to RPC requests. Only then does it
 * publish the client to MqttServiceContext. On any failure the context is left without a client,
 * so sends are dropped until the next successful run.
 */
package com.dortavel.ipcbutlercommon.mqttservice.impl;

import cn.hutool.core.util.StrUtil;

import com.dortavel.ipcbutlercommon.mqttservice.context.MqttServiceContext;
import com.dortavel.ipcbutlercommon.service.IFacilityRegisterInfoService;
import com.dortavel.ipcbutlercommon.vo.register.FacilityRegisterInfo;

import java.util.Objects;

import javax.annotation.Resource;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * 按最新注册信息连接平台 MQTT 服务器（程序就绪时先于心跳任务连接）
 */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE)
public class MqttServiceLauncher implements ApplicationListener<ApplicationReadyEvent> {

    private static final Logger log = LoggerFactory.getLogger(MqttServiceLauncher.class);

    /** 连接超时（秒），连不上不阻塞程序 */
    private static final int CONNECT_TIMEOUT_SECONDS = 5;

    @Resource
    private IFacilityRegisterInfoService facilityRegisterInfoService;

    @Resource
    private MqttServiceContext mqttServiceContext;

    @Resource
    private MqttServiceImpl mqttServiceImpl;

    @Override
    public void onApplicationEvent(ApplicationReadyEvent event) {
        reInitMqttClient();
    }

    /**
     * 重新连接 MQTT 服务器
     */
    public synchronized void reInitMqttClient() {
        // Closing first means a failed reconnect leaves no client at all, rather than the old one.
        cleanTbClient();
        FacilityRegisterInfo registerInfo;
        try {
            registerInfo = facilityRegisterInfoService.getFacilityRegisterInfo();
        } catch (Exception e) {
            log.error("读取注册信息失败，不连接MQTT服务器", e);
            return;
        }
        // A missing host, port or facility code means the device is not registered, so no
        // connection is attempted.
        if (Objects.isNull(registerInfo) || StrUtil.hasBlank(registerInfo.getMqttAddrHost(),
                registerInfo.getMqttAddrPort(), registerInfo.getFacilityCode())) {
            log.warn("设备未注册或MQTT地址为空，不连接MQTT服务器");
            return;
        }
        String serverUri = "tcp://" + registerInfo.getMqttAddrHost() + ":" + registerInfo.getMqttAddrPort();
        MqttAsyncClient client = null;
        try {
            // The facility code serves as both client id and user name. Memory persistence keeps
            // no in-flight state on disk.
            client = new MqttAsyncClient(serverUri, registerInfo.getFacilityCode(), new MemoryPersistence());
            MqttConnectOptions options = new MqttConnectOptions();
            options.setUserName(registerInfo.getFacilityCode());
            // The password is set only when a secret key exists; otherwise the broker receives
            // just the user name.
            if (StrUtil.isNotEmpty(registerInfo.getSecretKey())) {
                options.setPassword(registerInfo.getSecretKey().toCharArray());
            }
            options.setCleanSession(true);
            options.setAutomaticReconnect(true);
            options.setConnectionTimeout(CONNECT_TIMEOUT_SECONDS);
            // The callback is set before connecting so that no arriving message or connectComplete
            // event is missed.
            client.setCallback(mqttServiceImpl);
            // The wait is one second longer than the connect timeout, so the client's own timeout
            // normally fires first.
            client.connect(options).waitForCompletion((CONNECT_TIMEOUT_SECONDS + 1) * 1000L);
            client.subscribe(MqttServiceImpl.RPC_REQUEST_TOPIC, 1).waitForCompletion(CONNECT_TIMEOUT_SECONDS * 1000L);
            // The client becomes visible to senders only after the subscription is confirmed, so
            // no reply is published before requests can be received.
            mqttServiceContext.setMqttClient(client);
            log.info("连接MQTT服务器成功: {}, clientId: {}", serverUri, registerInfo.getFacilityCode());
        } catch (Exception e) {
            log.error("连接MQTT服务器失败: {}, {}", serverUri, e.getMessage());
            // A client that was built but failed to connect or subscribe is force-closed so it
            // does not keep running.
            if (Objects.nonNull(client)) {
                try {
                    client.close(true);
                } catch (Exception ex) {
                    log.warn("mqtt client close error: {}", ex.getMessage());
                }
            }
        }
    }

    /**
     * 断开并丢弃当前 MQTT 客户端
     */
    public void cleanTbClient() {
        // Delegates to the context, which also clears the shared client reference.
        mqttServiceContext.close();
    }
}

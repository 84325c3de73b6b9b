/*
 * Spring Boot integration tests for the link between device and platform. TestBroker serves as the
 * MQTT server and a second Paho client, h2-platform, plays the platform. register inserts register
 * info through the REST endpoint, and reInitMqttClient then builds the device client from it.
 * connectAndWatch subscribes the platform client to a topic and queues [topic, payload] pairs,
 * which tests poll with timeouts. After each test, restore drops the device client, deletes all
 * register info, and disconnects and closes the platform client. Tests cover licence rejection,
 * connecting and disconnecting, signed heartbeats, authorization status, the offline notice and an
 * RPC round trip.
 */
package com.dortavel.ipcbutlerwindows.mqtt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.date.DateUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.common.SaltedSHA256Util;
import com.dortavel.ipcbutlercommon.entity.LocalConfigVo;
import com.dortavel.ipcbutlercommon.entity.Strategy;
import com.dortavel.ipcbutlercommon.entity.enums.FacilityRegisterStatus;
import com.dortavel.ipcbutlercommon.mqttservice.context.MqttServiceContext;
import com.dortavel.ipcbutlercommon.mqttservice.impl.MqttServiceLauncher;
import com.dortavel.ipcbutlercommon.service.IFacilityRegisterInfoService;
import com.dortavel.ipcbutlercommon.service.IStrategyService;
import com.dortavel.ipcbutlercommon.service.IpcButlerConfigService;
import com.dortavel.ipcbutlercommon.vo.register.FacilityRegisterInfo;
import com.dortavel.ipcbutlerwindows.service.IFacilityOfflineService;
import com.dortavel.ipcbutlerwindows.support.TestBroker;
import com.dortavel.ipcbutlerwindows.system.AppHeartbeatTask;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * 授权导入、MQTT 连接、心跳、授权监控、下线通知、RPC 转交
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class MqttLinkTest {

    /**
     * Used as the facility code in register info, as the client id the broker reports as
     * connected, and as an input to the heartbeat sign.
     */
    private static final String CODE = "h2-test-device";

    @Resource
    private TestRestTemplate restTemplate;

    @Resource
    private MqttServiceLauncher mqttServiceLauncher;

    @Resource
    private MqttServiceContext mqttServiceContext;

    @Resource
    private IFacilityRegisterInfoService facilityRegisterInfoService;

    @Resource
    private AppHeartbeatTask appHeartbeatTask;

    @Resource
    private IFacilityOfflineService facilityOfflineService;

    @Resource
    private IStrategyService strategyService;

    @Resource
    private IpcButlerConfigService ipcButlerConfigService;

    /**
     * Set only by connectAndWatch. restore closes it and nulls it so the next test starts without
     * it.
     */
    private MqttClient platform;

    @AfterEach
    void restore() throws Exception {
        // Drops the device connection before deleting the register info it was built from.
        mqttServiceLauncher.cleanTbClient();
        facilityRegisterInfoService.deleteFacilityRegisterInfo();
        if (platform != null) {
            platform.disconnect();
            platform.close();
            platform = null;
        }
    }

    @Test
    void badLicenceAnswersErrorAndStoresNothing() {
        // Row count before the import. Each rejected licence must leave it unchanged.
        int rows = facilityRegisterInfoService.getFacilityRegisterInfoList().size();
        // 空文件、格式错误、签名不对（128 字节全零签名）
        for (String lic : new String[]{"", "not a licence", "0123456789abcdef004abcd" + "00".repeat(128)}) {
            MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
            // Overrides getFilename so the part goes out as a file upload named facility.lic, not
            // as a plain form value.
            body.add("file", new ByteArrayResource(lic.getBytes(StandardCharsets.UTF_8)) {
                @Override
                public String getFilename() {
                    return "facility.lic";
                }
            });
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.MULTIPART_FORM_DATA);
            Map<?, ?> result = restTemplate.postForObject("/import/facility", new HttpEntity<>(body, headers), Map.class);
            // The licence text is passed as the assertion message, so a failure shows which of the
            // three inputs caused it.
            assertEquals("授权文件错误，请检查授权文件是否正确！", result.get("msg"), lic);
            assertEquals(rows, facilityRegisterInfoService.getFacilityRegisterInfoList().size(), lic);
        }
    }

    @Test
    void connectsOnReInitAndDisconnectsOnClean() throws Exception {
        // Registered against the test broker with no expiry and no token update time.
        register(TestBroker.port(), "secret", null, null);
        mqttServiceLauncher.reInitMqttClient();
        assertTrue(mqttServiceContext.isConnected());
        assertTrue(TestBroker.isConnected(CODE));

        mqttServiceLauncher.cleanTbClient();
        assertNull(mqttServiceContext.getMqttClient());
        // The broker sees the disconnect asynchronously, so this polls instead of checking once.
        assertTrue(waitFor(() -> !TestBroker.isConnected(CODE)));

        // 服务器不可达：记录日志后继续
        facilityRegisterInfoService.deleteFacilityRegisterInfo();
        int closedPort;
        // Port 0 gets a free port from the OS. Once the try block closes the socket nothing
        // listens there, so the later connect is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        register(closedPort, "secret", null, null);
        mqttServiceLauncher.reInitMqttClient();
        // reInitMqttClient must return without throwing and leave the context marked not
        // connected.
        assertFalse(mqttServiceContext.isConnected());
    }

    @Test
    void heartbeatIsSignedAndNeedsRegisterInfo() throws Exception {
        BlockingQueue<String[]> messages = connectAndWatch("v1/devices/me/register");
        appHeartbeatTask.sendHeartbeat();
        // poll returns null after 5 s with no message, and indexing it then throws, failing the
        // test. Index 1 holds the payload.
        JSONObject heartbeat = JSONUtil.parseObj(messages.poll(5, TimeUnit.SECONDS)[1]);
        assertEquals("heartbeat", heartbeat.getStr("functionItem"));
        assertEquals("tok-1", heartbeat.getJSONObject("data").getStr("token"));
        // The sign is rebuilt from product id "7", the code, the secret, "salt", the token and the
        // message's own createTime, and must match exactly.
        assertEquals(SaltedSHA256Util.generateSign("7", CODE, "secret", "salt", "tok-1", heartbeat.getLong("createTime")),
                heartbeat.getStr("sign"));

        // 无密钥、无注册信息：不发送
        FacilityRegisterInfo info = facilityRegisterInfoService.getFacilityRegisterInfo();
        // Heartbeats with an empty secret and with no register info must publish nothing. One
        // 1-second poll at the end covers both calls.
        info.setSecretKey("");
        facilityRegisterInfoService.updateFacilityRegisterInfo(info);
        appHeartbeatTask.sendHeartbeat();
        facilityRegisterInfoService.deleteFacilityRegisterInfo();
        appHeartbeatTask.sendHeartbeat();
        assertNull(messages.poll(1, TimeUnit.SECONDS));
    }

    @Test
    void monitorHealthStatusWritesStatusCodes() {
        // 过期未满15天
        register(1, "secret", DateUtil.offsetDay(new Date(), -2), new Date());
        appHeartbeatTask.monitorHealthStatus();
        FacilityRegisterInfo info = facilityRegisterInfoService.getFacilityRegisterInfo();
        assertEquals(FacilityRegisterStatus.IPC_AUTHORIZATION_EXPIRED.getCode(), info.getRegisterCode());
        // The stored message must have its %s placeholder filled in.
        assertFalse(info.getRegisterMsg().contains("%s"));

        // 过期超过15天：注销注册，删除平台下发的策略，保留本地配置
        strategyService.addStrategy(Strategy.builder().method("controll_biz1").mqttRpcDataMessage("{}").build());
        facilityRegisterInfoService.deleteFacilityRegisterInfo();
        register(1, "secret", DateUtil.offsetDay(new Date(), -20), new Date());
        appHeartbeatTask.monitorHealthStatus();
        assertOnlyStatus(FacilityRegisterStatus.IPC_AUTHORIZATION_OVER_DUE);
        assertNull(strategyService.getStrategyByMethod("controll_biz1"));
        LocalConfigVo local = ipcButlerConfigService.getLocalConfig();
        assertNotNull(local.getHardwareConfig());
        assertNotNull(local.getSoftwareConfig());
        assertFalse(local.getAttrMonitors().isEmpty());

        // 超过15天未更新令牌：失联
        facilityRegisterInfoService.deleteFacilityRegisterInfo();
        // Expiry is 30 days away but the token was last updated 20 days ago, so only the token age
        // can cause the failure.
        register(1, "secret", DateUtil.offsetDay(new Date(), 30), DateUtil.offsetDay(new Date(), -20));
        appHeartbeatTask.monitorHealthStatus();
        assertOnlyStatus(FacilityRegisterStatus.IPC_FAILURE_IN_LINK);

        // 无注册信息
        facilityRegisterInfoService.deleteFacilityRegisterInfo();
        // With no register info, the monitor must still leave exactly one row with the
        // link-failure status.
        appHeartbeatTask.monitorHealthStatus();
        assertOnlyStatus(FacilityRegisterStatus.IPC_FAILURE_IN_LINK);
    }

    @Test
    void offlineNoticeReachesBroker() throws Exception {
        BlockingQueue<String[]> messages = connectAndWatch("v1/devices/me/register");
        facilityOfflineService.notifyFacilityOffline("programExits");
        JSONObject offline = JSONUtil.parseObj(messages.poll(5, TimeUnit.SECONDS)[1]);
        assertEquals("offline", offline.getStr("functionItem"));
        assertEquals("programExits", offline.getJSONObject("data").getStr("reason"));
    }

    @Test
    void rpcRequestReachesHandlersAndIsAnswered() throws Exception {
        // The + wildcard takes the response to any request id, so the response topic shows which
        // request was answered.
        BlockingQueue<String[]> responses = connectAndWatch("v1/devices/me/rpc/response/+");
        // 非法请求不影响后续请求
        platform.publish("v1/devices/me/rpc/request/41", "not json".getBytes(StandardCharsets.UTF_8), 1, false);
        platform.publish("v1/devices/me/rpc/request/42",
                "{\"method\":\"omTask\",\"bizRequestId\":\"h2-rpc\",\"params\":\"\"}".getBytes(StandardCharsets.UTF_8), 1, false);
        String[] response = responses.poll(10, TimeUnit.SECONDS);
        assertNotNull(response);
        assertEquals("v1/devices/me/rpc/response/42", response[0]);
        JSONObject body = JSONUtil.parseObj(response[1]);
        assertEquals("omTask", body.getStr("method"));
        assertEquals("h2-rpc", body.getStr("bizRequestId"));
        assertTrue(body.getBool("success"));
    }

    private void register(int port, String secretKey, Date expiration, Date tokenUpdate) {
        Map<String, Object> info = new HashMap<>();
        info.put("mqttAddrHost", "127.0.0.1");
        info.put("mqttAddrPort", String.valueOf(port));
        info.put("facilityCode", CODE);
        info.put("secretKey", secretKey);
        info.put("productId", 7);
        info.put("token", "tok-1");
        info.put("tenantId", "tenant-1");
        info.put("registerExpirationTime", expiration == null ? null : expiration.getTime());
        info.put("tokenUpdateTime", tokenUpdate == null ? null : tokenUpdate.getTime());
        Map<?, ?> result = restTemplate.postForObject("/facilityRegisterInfo/addFacilityRegisterInfo", info, Map.class);
        assertEquals("新增设备注册信息成功", result.get("msg"));
    }

    /**
     * Connects the device and asserts it is up before subscribing the platform client. Only
     * messages published after the subscribe reach the queue.
     */
    private BlockingQueue<String[]> connectAndWatch(String topic) throws Exception {
        register(TestBroker.port(), "secret", null, null);
        mqttServiceLauncher.reInitMqttClient();
        assertTrue(mqttServiceContext.isConnected());
        BlockingQueue<String[]> messages = new LinkedBlockingQueue<>();
        platform = TestBroker.client("h2-platform");
        platform.subscribe(topic, 1, (t, m) -> messages.add(new String[]{t, new String(m.getPayload(), StandardCharsets.UTF_8)}));
        return messages;
    }

    /**
     * Exactly one register row must remain, and both its code and its message must match the
     * status.
     */
    private void assertOnlyStatus(FacilityRegisterStatus status) {
        List<FacilityRegisterInfo> infos = facilityRegisterInfoService.getFacilityRegisterInfoList();
        assertEquals(1, infos.size());
        assertEquals(status.getCode(), infos.get(0).getRegisterCode());
        assertEquals(status.getMessage(), infos.get(0).getRegisterMsg());
    }

    /**
     * Up to 50 checks 100 ms apart, about 5 seconds in all, then one final check decides the
     * result.
     */
    private static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }
}

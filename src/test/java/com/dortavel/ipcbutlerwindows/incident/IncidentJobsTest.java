/*
 * Tests incident handling and controls in a real Spring context. It covers an import that lifts
 * active controls, RPC requests over MQTT through a test broker, a udev line turned into an
 * incident record, calls into the APQ hardware-control library, and the static rule methods for
 * thresholds and software lists. @BeforeEach snapshots the strategy list. @AfterEach restores it,
 * calls the whitelist and endpoint-monitor jobs with null, sets every port in PORT_TYPES off, and
 * removes any registration the MQTT test added. The tests share the library's port state, so this
 * reset keeps one test's controls from leaking into the next.
 */
package com.dortavel.ipcbutlerwindows.incident;

import static com.dortavel.ipcbutlerwindows.incident.IncidentTestSupport.hasIncident;
import static com.dortavel.ipcbutlerwindows.incident.IncidentTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.attributes.entity.CollectItems;
import com.dortavel.ipcbutlercommon.attributes.entity.FacilityAttrContent;
import com.dortavel.ipcbutlercommon.attributes.entity.FacilityAttributes;
import com.dortavel.ipcbutlercommon.common.enums.event.DevChangeEnum;
import com.dortavel.ipcbutlercommon.entity.LocalConfigVo.SoftwareConfig;
import com.dortavel.ipcbutlercommon.entity.Strategy;
import com.dortavel.ipcbutlercommon.incident.entity.EndpointMonitorConfig;
import com.dortavel.ipcbutlercommon.incident.job.WhiteListControlJob;
import com.dortavel.ipcbutlercommon.incident.job.monitor.ApqEndpointMonitorJob;
import com.dortavel.ipcbutlercommon.incident.utils.HwPortControllerUtil;
import com.dortavel.ipcbutlercommon.incident.utils.UdevListener;
import com.dortavel.ipcbutlercommon.mqttservice.MqttService;
import com.dortavel.ipcbutlercommon.mqttservice.entity.data.MqttRpcDataMessage;
import com.dortavel.ipcbutlercommon.mqttservice.impl.MqttServiceLauncher;
import com.dortavel.ipcbutlercommon.service.IFacilityRegisterInfoService;
import com.dortavel.ipcbutlercommon.service.IImportService;
import com.dortavel.ipcbutlercommon.service.IIncidentRecallService;
import com.dortavel.ipcbutlercommon.service.IStrategyService;
import com.dortavel.ipcbutlercommon.vo.register.FacilityRegisterInfo;
import com.dortavel.ipcbutlerframe.event.utils.ApqHwController;
import com.dortavel.ipcbutlerwindows.support.TestBroker;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * 策略停止、MQTT 下发、设备插拔事件、APQ 管控库调用，以及阈值与名单规则
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class IncidentJobsTest {

    @Resource
    private IStrategyService strategyService;
    @Resource
    private IIncidentRecallService incidentRecallService;
    @Resource
    private IFacilityRegisterInfoService registerInfoService;
    @Resource
    private IImportService importService;
    @Resource
    private MqttServiceLauncher mqttServiceLauncher;
    @Resource
    private MqttService mqttService;
    @Resource
    private WhiteListControlJob whiteListControlJob;
    @Resource
    private ApqEndpointMonitorJob apqEndpointMonitorJob;

    private List<Strategy> savedStrategies;
    /**
     * Only the MQTT test sets this. Null means there is no registration to delete.
     */
    private Integer registerId;

    @BeforeEach
    void save() {
        savedStrategies = strategyService.getStrategyList();
    }

    @AfterEach
    void restore() {
        if (registerId != null) {
            registerInfoService.deleteFacilityRegisterInfoById(registerId);
            // The MQTT client is rebuilt after the registration is deleted, mirroring how the test
            // rebuilt it after adding one.
            mqttServiceLauncher.reInitMqttClient();
        }
        IncidentTestSupport.restoreStrategies(strategyService, savedStrategies);
        whiteListControlJob.doWhiteListControl(null);
        apqEndpointMonitorJob.doEndpointMonitor(null);
        HwPortControllerUtil.PORT_TYPES.forEach(port -> ApqHwController.setPortState(port, false));
    }

    @Test
    void initDataStopsControlsBeforeClearing() throws Exception {
        // The last five digits of nanoTime give a process name unlikely to match anything already
        // running.
        String name = "h4init" + (System.nanoTime() % 100000);
        // Three kinds of control are set up before the import: a stored "controll" strategy with
        // WIFI control applied directly, BLUETOOTH switched on, and a blacklist naming the test
        // process. After initData, both ports must read 0, the strategy must be gone, and the
        // blacklist must no longer end that process.
        strategyService.addOrUpdateStrategy(MqttRpcDataMessage.builder().requestId(1).bizRequestId("h4init").method("controll")
                .sendTime(System.currentTimeMillis()).params("{\"condition\":[{\"portType\":\"WIFI\",\"doType\":1}]}").build(), "controll_h4init");
        HwPortControllerUtil.handlingHardwareControlPolicies(HwPortControllerUtil.adapterLocalConfigConditionToHwDtos(
                JSONUtil.parseArray("[{\"portType\":\"WIFI\",\"doType\":1}]")));
        ApqHwController.setPortState("BLUETOOTH", true);
        whiteListControlJob.doWhiteListControl(new SoftwareConfig("black", List.of(name)));

        importService.initData("importRegister");

        assertEquals(0, ApqHwController.getPortState("WIFI"), "硬件管控已解除");
        assertEquals(0, ApqHwController.getPortState("BLUETOOTH"), "接口管控已解除");
        assertNull(strategyService.getStrategyByMethod("controll_h4init"));
        Process sleep = IncidentTestSupport.startSleep(name);
        try {
            // Waiting seven seconds gives a still-active blacklist time to end the sleep process.
            // The process being alive afterwards shows the list was lifted.
            Thread.sleep(7000);
            assertTrue(sleep.isAlive(), "黑名单已停止");
        } finally {
            sleep.destroyForcibly();
        }
    }

    @Test
    void startHandlersAnswerOverMqtt() throws Exception {
        // The registration points MQTT at the test broker with a facility code unique to this run.
        // reInitMqttClient then makes the application use it.
        FacilityRegisterInfo info = new FacilityRegisterInfo();
        info.setMqttAddrHost("127.0.0.1");
        info.setMqttAddrPort(String.valueOf(TestBroker.port()));
        info.setFacilityCode("h4-mqtt-" + System.nanoTime());
        info.setSecretKey("h4-secret");
        registerInfoService.addFacilityRegisterInfo(info);
        registerId = info.getId();
        mqttServiceLauncher.reInitMqttClient();

        Map<String, String> received = new ConcurrentHashMap<>();
        MqttClient platform = TestBroker.client("h4-platform");
        try {
            // The test subscribes as the platform. The + wildcard catches responses for any
            // request id. Attribute messages are filtered to those mentioning MemoryLoadHigh
            // because other attributes may also be published.
            platform.subscribe("v1/devices/me/rpc/response/+", (t, m) -> received.put(t, new String(m.getPayload(), StandardCharsets.UTF_8)));
            platform.subscribe("v1/devices/me/attributes", (t, m) -> {
                String payload = new String(m.getPayload(), StandardCharsets.UTF_8);
                if (payload.contains("MemoryLoadHigh")) {
                    received.put(t, payload);
                }
            });
            // A memory threshold of 1.0 with enable 1 is low enough that the reading is expected
            // to exceed it, so an event should be reported.
            String monitors = JSONUtil.toJsonStr(List.of(new EndpointMonitorConfig("MemoryLoadHigh", "内存负载过高", 1.0, 1)));
            publish(platform, 4711, "attrMonitor", monitors);
            publish(platform, 4712, "controll", "{\"condition\":[{\"portType\":\"CDROM\",\"doType\":1}]}");

            // Both requests must be answered with success. Each strategy is then stored under its
            // method name plus "_" plus bizRequestId, for example attrMonitor_h4biz, and the CDROM
            // control must be applied.
            assertTrue(waitFor(() -> received.containsKey("v1/devices/me/rpc/response/4711") && received.containsKey("v1/devices/me/rpc/response/4712"), 20));
            assertTrue(received.get("v1/devices/me/rpc/response/4711").contains("\"success\":true"));
            assertTrue(received.get("v1/devices/me/rpc/response/4712").contains("\"success\":true"));
            assertNotNull(strategyService.getStrategyByMethod("attrMonitor_h4biz"));
            assertNotNull(strategyService.getStrategyByMethod("controll_h4biz"));
            assertEquals(1, ApqHwController.getPortState("CDROM"));
            // 端点监控事件经 MQTT 上报
            assertTrue(waitFor(() -> received.containsKey("v1/devices/me/attributes"), 70));
        } finally {
            platform.disconnect();
            platform.close();
        }
    }

    /**
     * The request topic ends with the request id, which the response topic is expected to echo.
     * QoS 1 and not retained means the message is delivered at least once and not replayed to
     * later subscribers.
     */
    private static void publish(MqttClient platform, int requestId, String method, String params) throws Exception {
        MqttRpcDataMessage message = MqttRpcDataMessage.builder().requestId(requestId).bizRequestId("h4biz").method(method)
                .sendTime(System.currentTimeMillis()).params(params).build();
        platform.publish("v1/devices/me/rpc/request/" + requestId, JSONUtil.toJsonStr(message).getBytes(StandardCharsets.UTF_8), 1, false);
    }

    @Test
    void udevUsbChangeBecomesIncident() {
        // Starting the window one second earlier tolerates small clock differences in the
        // incident's timestamp.
        long since = System.currentTimeMillis() - 1000;
        UdevListener.handleLine("UDEV  [1234.567890] add      /devices/h4test/usb1/1-9 (usb)", DevChangeEnum.USB, mqttService, incidentRecallService);
        // A udev header line must be ignored and must not create an incident.
        UdevListener.handleLine("monitor will print the received events for:", DevChangeEnum.USB, mqttService, incidentRecallService);
        assertTrue(hasIncident(incidentRecallService, since, "USB设备接入", "/devices/h4test/usb1/1-9"));
    }

    @Test
    void apqCallsReachLibrary() {
        // Runs through the library lifecycle: init, switch AUDIO on and read back 1, a port name
        // the library rejects, unregister both notifications, uninit, then a refused call. The
        // finally block re-initialises the library so later tests and the application can still
        // use it.
        try {
            assertTrue(ApqHwController.initApqHwControl());
            assertTrue(ApqHwController.setPortState("AUDIO", true));
            assertEquals(1, ApqHwController.getPortState("AUDIO"));
            assertFalse(ApqHwController.setPortState("FLOPPY", true), "库不认识的接口");
            assertTrue(ApqHwController.unRegisterNormalDeviceNotification());
            assertTrue(ApqHwController.unRegisterNetworkDeviceNotification());
            assertTrue(ApqHwController.unInitApqHwControl());
            assertFalse(ApqHwController.setPortState("AUDIO", false), "释放后库拒绝调用");
        } finally {
            ApqHwController.initApqHwControl();
        }
    }

    @Test
    void thresholdRules() {
        EndpointMonitorConfig memory = new EndpointMonitorConfig("MemoryLoadHigh", "内存负载过高", 80.0, 1);
        String memoryKey = CollectItems.MEMORY_OCCUPY_RATE.getItemName();
        // The check is strictly greater than the threshold: 80.0 against 80.0 gives nothing, while
        // 80.5 is reported with its value. Setting enable to 0 skips the check even at 99.0.
        assertTrue(ApqEndpointMonitorJob.breaches(memory, Map.of(memoryKey, 80.0), null).isEmpty(), "等于阈值不告警");
        assertEquals(80.5, ApqEndpointMonitorJob.breaches(memory, Map.of(memoryKey, 80.5), null).values().iterator().next());
        memory.setEnable(0);
        assertTrue(ApqEndpointMonitorJob.breaches(memory, Map.of(memoryKey, 99.0), null).isEmpty(), "停用不检查");

        EndpointMonitorConfig cpuTemp = new EndpointMonitorConfig("CpuTempHigh", null, 50.0, 1);
        assertTrue(ApqEndpointMonitorJob.breaches(cpuTemp, Collections.emptyMap(), null).isEmpty(), "机器没有的值不检查");

        EndpointMonitorConfig parts = new EndpointMonitorConfig("DiskPartUsedHigh", null, 90.0, 1);
        // Partition usage comes as a JSON map of percentage strings. With a threshold of 90, 95.5%
        // is reported under the partition name with a usage suffix, and 10% is not.
        Map<String, Double> partBreaches = ApqEndpointMonitorJob.breaches(parts,
                Map.of(CollectItems.DISK_FREE.getItemName(), "{\"C盘\":\"95.5%\",\"D盘\":\"10%\"}"), null);
        assertEquals(Map.of("C盘使用率", 95.5), partBreaches);

        EndpointMonitorConfig diskTemp = new EndpointMonitorConfig("DiskTemperatureHigh", null, 60.0, 1);
        // Disk temperatures come as a nested map keyed by disk. sda at 70 is over 60 and is
        // reported as 70.0; sdb at 40 is not.
        assertEquals(Map.of("sda温度", 70.0), ApqEndpointMonitorJob.breaches(diskTemp, Map.of("diskTemp", Map.of("sda", 70, "sdb", 40)), null));

        EndpointMonitorConfig diskUsed = new EndpointMonitorConfig("DiskUsedHigh", null, 90.0, 1);
        // Total disk usage is read from the third argument, the new attribute data, not from the
        // collected map. 93.0 is over 90, so one breach results.
        Map<String, FacilityAttrContent> newData = Map.of(FacilityAttributes.DISK_TOTAL_USAGE_PERCENTAGE.getItemName(),
                FacilityAttrContent.builder().attrData(93.0).build());
        assertEquals(1, ApqEndpointMonitorJob.breaches(diskUsed, null, newData).size());
    }

    @Test
    void listRules() {
        SoftwareConfig black = new SoftwareConfig("black", List.of("sleep", "Notepad.exe"));
        // Blacklist matching ignores case and a trailing .exe, so "notepad" matches "Notepad.exe".
        // A process not on the list, such as bash, is left alone, and the case with both flags
        // true must not be ended.
        assertTrue(WhiteListControlJob.shouldEnd(black, "sleep", "0", false, false));
        assertTrue(WhiteListControlJob.shouldEnd(black, "notepad", "S-1-5-18", false, true), "名称不分大小写、忽略 .exe");
        assertFalse(WhiteListControlJob.shouldEnd(black, "sleep", "0", true, true), "不结束本进程");
        assertFalse(WhiteListControlJob.shouldEnd(black, "bash", "1000", false, false));

        SoftwareConfig white = new SoftwareConfig("white", List.of("bash"));
        // A whitelist ends any process not on it, whether the user id is "1000" or a Windows user
        // SID. Listed names, user "0", SID "S-1-5-18", the case with only the last flag true, and
        // an empty list all leave the process running.
        assertTrue(WhiteListControlJob.shouldEnd(white, "vim", "1000", false, false));
        assertTrue(WhiteListControlJob.shouldEnd(white, "notepad.exe", "S-1-5-21-11-22-33-1001", false, false));
        assertFalse(WhiteListControlJob.shouldEnd(white, "bash", "1000", false, false), "名单内");
        assertFalse(WhiteListControlJob.shouldEnd(white, "vim", "0", false, false), "系统用户");
        assertFalse(WhiteListControlJob.shouldEnd(white, "svchost", "S-1-5-18", false, false), "系统用户");
        assertFalse(WhiteListControlJob.shouldEnd(white, "vim", "1000", false, true), "本程序的进程");
        assertFalse(WhiteListControlJob.shouldEnd(new SoftwareConfig("white", List.of()), "vim", "1000", false, false), "空名单不生效");
    }
}

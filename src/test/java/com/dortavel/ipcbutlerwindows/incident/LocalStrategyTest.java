/*
 * Spring Boot integration tests for local control, run against the app on a random port. Each test
 * calls REST endpoints through TestRestTemplate and then checks the effects: processes being
 * killed, incident recalls, port state and stored strategies. save takes a snapshot of the
 * strategy table before each test. restore then deletes any register row the test made, sets both
 * config flags to "0" and restores the snapshot. After that it re-runs the whitelist job, the
 * endpoint monitor and the port-control stop, so they work from the restored table. Some tests
 * wait up to 70 seconds for scheduled monitoring to report.
 */
package com.dortavel.ipcbutlerwindows.incident;

import static com.dortavel.ipcbutlerwindows.incident.IncidentTestSupport.hasIncident;
import static com.dortavel.ipcbutlerwindows.incident.IncidentTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.entity.Strategy;
import com.dortavel.ipcbutlercommon.incident.handle.stop.PortControlStopHandler;
import com.dortavel.ipcbutlercommon.incident.job.WhiteListControlJob;
import com.dortavel.ipcbutlercommon.incident.job.monitor.ApqEndpointMonitorJob;
import com.dortavel.ipcbutlercommon.service.IFacilityRegisterInfoService;
import com.dortavel.ipcbutlercommon.service.IIncidentRecallService;
import com.dortavel.ipcbutlercommon.service.IStrategyService;
import com.dortavel.ipcbutlercommon.service.IpcButlerConfigService;
import com.dortavel.ipcbutlercommon.vo.register.FacilityRegisterInfo;
import com.dortavel.ipcbutlerframe.event.utils.ApqHwController;

import java.util.List;

import javax.annotation.Resource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

/**
 * 本机管控：读取/保存本地配置，黑名单、接口管控、端点阈值生效，注册信息变更时重置本地策略
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class LocalStrategyTest {

    /**
     * Expected msg from configLocal whenever a local change is rejected.
     */
    private static final String REFUSED = "当前设备已经连入大管家平台，以获取平台下发策略执行，如需修改，请在大管家上进行配置。";

    @Resource
    private TestRestTemplate rest;
    @Resource
    private IpcButlerConfigService configService;
    @Resource
    private IStrategyService strategyService;
    @Resource
    private IIncidentRecallService incidentRecallService;
    @Resource
    private IFacilityRegisterInfoService registerInfoService;
    @Resource
    private WhiteListControlJob whiteListControlJob;
    @Resource
    private ApqEndpointMonitorJob apqEndpointMonitorJob;
    @Resource
    private PortControlStopHandler portControlStopHandler;

    private List<Strategy> savedStrategies;
    /**
     * Set only by the registration test, so restore deletes just the row that test created.
     * JUnit's default per-method instances make it null for every other test.
     */
    private Integer registerId;

    @BeforeEach
    void save() {
        savedStrategies = strategyService.getStrategyList();
    }

    @AfterEach
    void restore() {
        // Runs before the strategies are restored, because adding or updating register info
        // triggers the local strategies again.
        if (registerId != null) {
            registerInfoService.deleteFacilityRegisterInfoById(registerId);
        }
        configService.updateValByKey("localConfigEnabled", "0");
        configService.updateValByKey("remoteConfigEnabled", "0");
        IncidentTestSupport.restoreStrategies(strategyService, savedStrategies);
        // These calls pass a null event and come after restoreStrategies. That way the blacklist,
        // monitors and port control are driven by the snapshot, not by what the test left behind.
        whiteListControlJob.doWhiteListControl(null);
        apqEndpointMonitorJob.doEndpointMonitor(null);
        portControlStopHandler.stopPortControlList();
    }

    private JSONObject get(String path) {
        // TestRestTemplate resolves the relative path against the random server port. The body is
        // read as a String and parsed with Hutool.
        return JSONUtil.parseObj(rest.getForObject(path, String.class));
    }

    private JSONObject post(String path, String json) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // Sends the raw JSON string with a JSON content type and parses the reply the same way as
        // get.
        return JSONUtil.parseObj(rest.postForObject(path, new HttpEntity<>(json, headers), String.class));
    }

    @Test
    void getLocalConfigReadsSeeds() {
        // With the seed data, the hardware condition and software lists are empty and there are 8
        // attribute monitors.
        JSONObject data = get("/ipcButlerConfig/getLocalConfig").getJSONObject("data");
        assertEquals(0, data.getJSONObject("hardwareConfig").getJSONArray("condition").size());
        assertEquals(0, data.getJSONObject("softwareConfig").getJSONArray("softwareList").size());
        assertEquals(8, data.getJSONArray("attrMonitors").size());
    }

    @Test
    void configLocalRefusedUnlessLocalOnly() {
        String body = "{\"softwareConfig\":{\"type\":\"black\",\"softwareList\":[\"x\"]}}";
        // Refused with the flags as they stand. The second try turns on both local and remote, is
        // refused again, and the software list must still be empty.
        assertEquals(REFUSED, post("/ipcButlerConfig/configLocal", body).getStr("msg"));
        configService.updateValByKey("localConfigEnabled", "1");
        configService.updateValByKey("remoteConfigEnabled", "1");
        assertEquals(REFUSED, post("/ipcButlerConfig/configLocal", body).getStr("msg"));
        assertEquals(0, get("/ipcButlerConfig/getLocalConfig").getByPath("data.softwareConfig.softwareList", List.class).size());
    }

    @Test
    void configLocalStoresAndApplies() throws Exception {
        // Set one second in the past, so incidents recorded right at the start still count as
        // after since.
        long since = System.currentTimeMillis() - 1000;
        // nanoTime modulo 100000 gives a suffix of up to five digits, such as h4blk12345. This
        // process name is the one put on the black list.
        String name = "h4blk" + (System.nanoTime() % 100000);
        Process sleep = IncidentTestSupport.startSleep(name);
        try {
            // Switches to local mode first, since configLocal is refused otherwise.
            rest.postForEntity("/ipcButlerConfig/enableLocal", null, String.class);
            // Black list with the sleep's name, USB with doType 1, and one memory monitor at
            // threshold 1 that is enabled.
            String body = "{\"softwareConfig\":{\"type\":\"black\",\"softwareList\":[\"" + name + "\"]},"
                    + "\"hardwareConfig\":{\"condition\":[{\"portType\":\"USB\",\"doType\":1}]},"
                    + "\"attrMonitors\":[{\"reportIncidentIdentifier\":\"MemoryLoadHigh\",\"reportIncidentName\":\"内存负载过高\",\"thresholdValue\":1,\"enable\":1}]}";
            assertEquals(200, post("/ipcButlerConfig/configLocal", body).getInt("code"));

            // The blacklisted process must die within 15 s, then an incident naming it must appear
            // within a further 5 s.
            assertTrue(waitFor(() -> !sleep.isAlive(), 15), "黑名单进程应被结束");
            assertTrue(waitFor(() -> hasIncident(incidentRecallService, since, "黑名单软件运行", name), 5));
            // doType 1 on USB must read back as port state 1.
            assertEquals(1, ApqHwController.getPortState("USB"));
            JSONObject data = get("/ipcButlerConfig/getLocalConfig").getJSONObject("data");
            assertEquals(name, data.getByPath("softwareConfig.softwareList[0]"));
            assertEquals("USB", data.getByPath("hardwareConfig.condition[0].portType"));
            // The submitted list replaces the 8 seeded monitors, leaving 1.
            assertEquals(1, data.getJSONArray("attrMonitors").size());
            // 内存负载阈值 1%：必然超过，产生事件召回
            assertTrue(waitFor(() -> hasIncident(incidentRecallService, since, "内存负载过高", "超过阈值"), 70));
            // The same incident must also show through the REST list with pageSize 100.
            assertTrue(get("/incidentRecall/getIncidentRecallList?pageSize=100").toString().contains("内存负载过高"));
        } finally {
            // Killed whether the assertions pass or fail.
            sleep.destroyForcibly();
        }
    }

    @Test
    void storedBlackListEnforcedAtStart() throws Exception {
        String name = "h4start" + (System.nanoTime() % 100000);
        Process sleep = IncidentTestSupport.startSleep(name);
        try {
            // Writes the black list straight into the WhiteList_local strategy, without the REST
            // endpoint, so the test can check how a stored config is handled on startup.
            configService.updateValByKey("localConfigEnabled", "1");
            Strategy sw = strategyService.getStrategyByMethod("WhiteList_local");
            JSONObject msg = JSONUtil.parseObj(sw.getMqttRpcDataMessage());
            // params is stored as a JSON string inside the message, not as a nested object.
            msg.set("params", "{\"type\":\"black\",\"softwareList\":[\"" + name + "\"]}");
            strategyService.updateStrategy(Strategy.builder().id(sw.getId()).mqttRpcDataMessage(msg.toString()).build());

            // 程序启动完成时
            whiteListControlJob.onApplicationEvent(null);
            assertTrue(waitFor(() -> !sleep.isAlive(), 15), "已保存的黑名单应在启动时生效");
        } finally {
            sleep.destroyForcibly();
        }
    }

    @Test
    void strategyLocalEndpoints() {
        configService.updateValByKey("localConfigEnabled", "1");
        // Eight local monitor strategies exist once local config is enabled.
        assertEquals(8, get("/strategy/local").getJSONArray("data").size());

        // A valid update, CpuLoadHigh at 95, must be stored and read back with threshold 95.
        JSONObject ok = post("/strategy/local", "{\"reportIncidentIdentifier\":\"CpuLoadHigh\",\"thresholdValue\":95,\"enable\":1}");
        assertEquals(200, ok.getInt("code"));
        assertTrue(get("/strategy/local").getJSONArray("data").stream()
                .map(JSONObject.class::cast)
                .anyMatch(m -> "CpuLoadHigh".equals(m.getStr("reportIncidentIdentifier")) && m.getDouble("thresholdValue") == 95));

        // An unknown identifier gives the ID error. A threshold of 101 or 0 gives the parameter
        // error, while 95 above is accepted.
        assertEquals("策略ID错误，请确认后重新配置。", post("/strategy/local", "{\"reportIncidentIdentifier\":\"NoSuchItem\",\"thresholdValue\":50}").getStr("msg"));
        assertEquals("策略参数异常，请确认后重新配置。", post("/strategy/local", "{\"reportIncidentIdentifier\":\"CpuLoadHigh\",\"thresholdValue\":101}").getStr("msg"));
        assertEquals("策略参数异常，请确认后重新配置。", post("/strategy/local", "{\"reportIncidentIdentifier\":\"MemoryLoadHigh\",\"thresholdValue\":0}").getStr("msg"));
    }

    @Test
    void registerInfoReappliesLocalStrategies() {
        configService.updateValByKey("localConfigEnabled", "1");
        // Sets the controll_local hardware strategy to doType 1 for HDMI before any register info
        // exists.
        Strategy hw = strategyService.getStrategyByMethod("controll_local");
        JSONObject msg = JSONUtil.parseObj(hw.getMqttRpcDataMessage());
        msg.set("params", "{\"condition\":[{\"portType\":\"HDMI\",\"doType\":1}]}");
        strategyService.updateStrategy(Strategy.builder().id(hw.getId()).mqttRpcDataMessage(msg.toString()).build());

        FacilityRegisterInfo info = new FacilityRegisterInfo();
        info.setFacilityCode("h4-register-test");
        // Adding register info must run the local hardware strategy again, turning HDMI to 1. The
        // test then reads the generated id back from info.
        registerInfoService.addFacilityRegisterInfo(info);
        // Kept so restore can delete this row.
        registerId = info.getId();
        assertEquals(1, ApqHwController.getPortState("HDMI"), "本地硬件策略应被重新执行");

        // 注册成功：转由平台管控，本地硬件管控解除
        info.setRegisterCode(200);
        // registerCode 200 marks a successful registration. Control moves to the platform and the
        // local HDMI setting must return to 0.
        registerInfoService.updateFacilityRegisterInfo(info);
        assertEquals(0, ApqHwController.getPortState("HDMI"));
    }
}

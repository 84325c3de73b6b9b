/*
 * Integration tests that run the whole Spring Boot application on a random port against the real
 * machine. They cover attribute collection into the cache and history store, MQTT upload of
 * specifications through the TestBroker helper, the main attribute view, name-path filtering of
 * latest attributes, trend sampling and pie statistics, the interface-status endpoint, and the
 * 15-day cleanup. Rows the tests insert use identifiers made unique with System.nanoTime, so they
 * never mix with collected data. The MQTT test removes its registration in finally.
 */
package com.dortavel.ipcbutlerwindows.attributes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.unit.DataSizeUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import cn.hutool.system.oshi.OshiUtil;

import com.dortavel.ipcbutlercommon.attributes.entity.TimePeriods;
import com.dortavel.ipcbutlercommon.attributes.utils.DiskSmartUtil;
import com.dortavel.ipcbutlercommon.context.ApplicationTaskContext;
import com.dortavel.ipcbutlercommon.entity.FacilityAttr;
import com.dortavel.ipcbutlercommon.entity.IncidentRecall;
import com.dortavel.ipcbutlercommon.mqttservice.impl.MqttServiceLauncher;
import com.dortavel.ipcbutlercommon.service.IFacilityRegisterInfoService;
import com.dortavel.ipcbutlercommon.service.IIncidentRecallService;
import com.dortavel.ipcbutlerwindows.entity.vo.FacilityAttrStatisticVo;
import com.dortavel.ipcbutlerwindows.entity.vo.FacilityAttrTrendVo;
import com.dortavel.ipcbutlerwindows.entity.vo.HistoryFacilityAttrVo;
import com.dortavel.ipcbutlerwindows.entity.vo.LatestFacilityAttrsVo;
import com.dortavel.ipcbutlerwindows.entity.vo.MainFacilityAttrVo;
import com.dortavel.ipcbutlerwindows.service.IFacilityAttrMonitorService;
import com.dortavel.ipcbutlerwindows.support.TestBroker;
import com.dortavel.ipcbutlerwindows.system.AppCleanupTask;
import com.dortavel.ipcbutlerwindows.system.AttrReportTask;

import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 属性采集、存储与上传、属性视图、接口状态、过期清理
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class FacilityAttrTest {

    @Resource
    private IFacilityAttrMonitorService facilityAttrMonitorService;
    @Resource
    private AttrReportTask attrReportTask;
    @Resource
    private AppCleanupTask appCleanupTask;
    @Resource
    private IIncidentRecallService incidentRecallService;
    @Resource
    private IFacilityRegisterInfoService facilityRegisterInfoService;
    @Resource
    private MqttServiceLauncher mqttServiceLauncher;
    @Resource
    private TestRestTemplate restTemplate;

    @Test
    void collectionFillsCacheWritesRowsAndUploads() throws Exception {
        long start = System.currentTimeMillis();
        Map<String, Object> cache = ApplicationTaskContext.getInstance().getCacheData();
        // Polls every 500 ms for up to 60 s, until cpuLoad is cached and a memoryOccupyRate
        // history row from no earlier than a minute before the test started exists. Collection
        // runs on its own schedule, so neither is present at once.
        while ((!cache.containsKey("cpuLoad") || history("memoryOccupyRate", start - 60_000).isEmpty())
                && System.currentTimeMillis() - start < 60_000) {
            Thread.sleep(500);
        }
        // After the wait the values must exist. A missing key fails here on unboxing instead of at
        // the assertion.
        double memoryRate = (Double) cache.get("memoryOccupyRate");
        assertTrue(memoryRate > 0 && memoryRate < 100);
        double cpuLoad = (Double) cache.get("cpuLoad");
        assertTrue(cpuLoad >= 0 && cpuLoad <= 100);
        assertFalse(history("memoryOccupyRate", start - 60_000).isEmpty());
        assertFalse(history("memoryCap", 0).isEmpty());
        assertNotNull(ApplicationTaskContext.getInstance().getCacheNewData().get("diskTotalUsagePercentage"));

        // 有注册信息（含密钥）时经 MQTT 上传
        MqttClient platform = TestBroker.client("h3-platform");
        BlockingQueue<JSONObject> messages = new LinkedBlockingQueue<>();
        // Every telemetry message is queued as parsed JSON. The do loop below discards messages
        // with other function items, such as heartbeats, until a specifications message arrives.
        platform.subscribe("v1/devices/me/telemetry", 1, (t, m) -> messages.add(JSONUtil.parseObj(new String(m.getPayload(), StandardCharsets.UTF_8))));
        try {
            Map<String, Object> info = new HashMap<>();
            info.put("mqttAddrHost", "127.0.0.1");
            info.put("mqttAddrPort", String.valueOf(TestBroker.port()));
            info.put("facilityCode", "h3-test-device");
            info.put("secretKey", "secret");
            info.put("productId", 7);
            info.put("token", "tok");
            info.put("tenantId", "tenant");
            // Registration, including the secret key, goes through the REST endpoint. The MQTT
            // client is then re-initialised before the specifications report is sent.
            restTemplate.postForObject("/facilityRegisterInfo/addFacilityRegisterInfo", info, Map.class);
            mqttServiceLauncher.reInitMqttClient();
            attrReportTask.sendAttributesSpecifications();
            JSONObject message;
            do {
                // Each poll waits up to 10 s. A null result fails the test, so the test cannot
                // hang.
                message = messages.poll(10, TimeUnit.SECONDS);
                assertNotNull(message);
            } while (!"specifications".equals(message.getStr("functionItem")));
            // The uploaded cpuName must equal the processor name that OSHI reports directly.
            assertEquals(OshiUtil.getProcessor().getProcessorIdentifier().getName(), message.getByPath("data.cpuName"));
        } finally {
            // Cleanup runs even when an assertion fails, so later tests see no registered
            // platform.
            mqttServiceLauncher.cleanTbClient();
            facilityRegisterInfoService.deleteFacilityRegisterInfo();
            platform.disconnect();
            platform.close();
        }
    }

    @Test
    void mainFacilityAttrShowsThisMachine() {
        MainFacilityAttrVo main = facilityAttrMonitorService.getMainFacilityAttr();
        assertTrue(main.getCpuLoad() >= 0 && main.getCpuLoad() <= 100);
        long total = OshiUtil.getMemory().getTotal();
        // memoryCap is formatted text such as "15.5 GB". Spaces are removed for DataSizeUtil, and
        // a 1% tolerance absorbs rounding in the formatted value.
        assertEquals(total, DataSizeUtil.parse(main.getMemoryCap().replace(" ", "")), total / 100.0);
        assertTrue(main.getMemoryOccupyRate() > 0 && main.getMemoryOccupyRate() < 100);
        // 可用 = 总量 × (100 - 占用率) / 100
        assertEquals(total * (100 - main.getMemoryOccupyRate()) / 100, DataSizeUtil.parse(main.getMemoryAvailable().replace(" ", "")), total / 50.0);
        // Disk assertions run only when SMART data lists disks, so machines without it skip them.
        if (!DiskSmartUtil.getDiskInfoFromSmart().isEmpty()) {
            assertFalse(main.getSubDisks().isEmpty());
            MainFacilityAttrVo.SubDiskVo disk = main.getSubDisks().get(0);
            assertTrue(disk.getSubDiskUsage() > 0 && disk.getSubDiskUsage() < 100);
            assertTrue(disk.getLogicalDisks().get(0).getLogicalDiskName().endsWith("盘"));
        }
    }

    @Test
    void latestAttrsFilterByNamePaths() throws Exception {
        attrReportTask.sendAttributesSpecifications();
        long start = System.currentTimeMillis();
        // Waits up to 60 s for the cached memoryOccupyRate, because the path query below reads the
        // latest values.
        while (attrReportTask.getCacheAttributesData().get("memoryOccupyRate") == null && System.currentTimeMillis() - start < 60_000) {
            Thread.sleep(500);
        }
        // 以 | 分隔多个属性，以 > 逐级取下级（名称两侧空格忽略，如 "CPU >核心数|内存 >已用"）
        LatestFacilityAttrsVo vo = facilityAttrMonitorService.getLatestFacilityAttrs(" CPU名称 >核心数 | 内存占用率 > 已用 ");
        List<FacilityAttr> attrs = vo.getFacilityAttrs();
        assertEquals(List.of("CPU名称", "内存占用率"), attrs.stream().map(FacilityAttr::getAttrName).collect(Collectors.toList()));
        // The first child under CPU名称 is the core count, which must equal the physical processor
        // count.
        assertEquals(String.valueOf(OshiUtil.getProcessor().getPhysicalProcessorCount()), attrs.get(0).getChildren().get(0).getAttrData());
        assertEquals("已用", attrs.get(1).getChildren().get(0).getAttrName());
        assertEquals("%", attrs.get(1).getDataUnit());
        // 不存在的名称略过；找不到的下级只留上级
        attrs = facilityAttrMonitorService.getLatestFacilityAttrs("不存在|CPU负载>不存在").getFacilityAttrs();
        assertEquals(1, attrs.size());
        assertEquals("cpuLoad", attrs.get(0).getKey());
        assertNull(attrs.get(0).getChildren());
        // 为空时返回全部
        assertTrue(facilityAttrMonitorService.getLatestFacilityAttrs("").getFacilityAttrs().size() > 5);
    }

    @Test
    void trendSamplesByTimeStepAndStatisticCountsValues() {
        String trendId = "h3Trend" + System.nanoTime();
        long now = System.currentTimeMillis();
        // 50分钟前起每分钟一条；一小时周期按2分钟取样
        for (int minute = 50; minute >= 1; minute--) {
            add(trendId, now - minute * 60_000L, String.valueOf(minute), null);
        }
        FacilityAttrTrendVo hour = (FacilityAttrTrendVo) facilityAttrMonitorService.getFacilityAttrView(trendId, "cpuLoad", null, TimePeriods.ONE_HOUR);
        List<String> sampled = hour.getFacilityAttrVos().stream().map(HistoryFacilityAttrVo::getOriginalValue).collect(Collectors.toList());
        assertEquals(25, sampled.size());
        assertEquals("50", sampled.get(0));
        assertEquals("48", sampled.get(1));
        assertEquals("%", hour.getDataUnit());
        // 没有历史数据：空趋势
        assertTrue(((FacilityAttrTrendVo) facilityAttrMonitorService.getFacilityAttrView("h3Empty" + System.nanoTime(), "cpuLoad", null,
                TimePeriods.ONE_HOUR)).getFacilityAttrVos().isEmpty());
        // 15分钟周期不取样，按时间升序
        FacilityAttrTrendVo quarter = (FacilityAttrTrendVo) facilityAttrMonitorService.getFacilityAttrView(trendId, "cpuLoad", null, TimePeriods.FIFTEEN_MINUTES);
        assertEquals(14, quarter.getFacilityAttrVos().size());
        assertEquals("14", quarter.getFacilityAttrVos().get(0).getOriginalValue());

        // 非数值：饼图统计各值出现次数；下级标识符取明细中的值
        String pieId = "h3Pie" + System.nanoTime();
        // All three rows share attrData "x". The counts come from networkLinkStatus inside each
        // row's details JSON, giving UP=2 and DOWN=1.
        add(pieId, now - 3000, "x", "[{\"value\":{\"networkLinkStatus\":\"UP\"}}]");
        add(pieId, now - 2000, "x", "[{\"value\":{\"networkLinkStatus\":\"UP\"}}]");
        add(pieId, now - 1000, "x", "[{\"value\":{\"networkLinkStatus\":\"DOWN\"}}]");
        FacilityAttrStatisticVo pie = (FacilityAttrStatisticVo) facilityAttrMonitorService.getFacilityAttrView(pieId, "networkLinkStatus", null, TimePeriods.FIFTEEN_MINUTES);
        Map<String, Integer> counts = pie.getPieChartVos().stream().collect(Collectors.toMap(FacilityAttrStatisticVo.PieChartVo::getName, FacilityAttrStatisticVo.PieChartVo::getValue));
        assertEquals(Map.of("UP", 2, "DOWN", 1), counts);
    }

    @Test
    void interfaceStatusListsRealNetworkInterfaces() throws Exception {
        Map<?, ?> result = restTemplate.getForObject("/interface/getInterfaceStatus", Map.class);
        Map<?, ?> data = (Map<?, ?>) result.get("data");
        // 非 Windows 或没有 APQ 库时串口、GPIO 为空
        assertEquals(List.of(), data.get("serialPorts"));
        assertEquals(List.of(), data.get("gpioList"));
        // Every reported network name must resolve to a real interface on the host.
        for (Object net : (List<?>) data.get("networkList")) {
            String name = (String) ((Map<?, ?>) net).get("name");
            assertNotNull(NetworkInterface.getByName(name), name);
        }
    }

    @Test
    void cleanupDeletesRowsOlderThanFifteenDays() {
        String id = "h3Cleanup" + System.nanoTime();
        long now = System.currentTimeMillis();
        // One row on each side of the 15-day cutoff, for both attributes and incidents. Only the
        // 14-day-old ones may survive.
        add(id, now - TimeUnit.DAYS.toMillis(16), "old", null);
        add(id, now - TimeUnit.DAYS.toMillis(14), "new", null);
        IncidentRecall oldIncident = IncidentRecall.builder().name(id).outlierDesc("old").warningLevel(1).upsertTime(DateUtil.offsetDay(new Date(), -16)).build();
        IncidentRecall newIncident = IncidentRecall.builder().name(id).outlierDesc("new").warningLevel(1).upsertTime(DateUtil.offsetDay(new Date(), -14)).build();
        incidentRecallService.addIncidentRecall(oldIncident);
        incidentRecallService.addIncidentRecall(newIncident);
        try {
            // cleanupExpiredData is private, so it is invoked by reflection instead of waiting for
            // its schedule.
            ReflectionTestUtils.invokeMethod(appCleanupTask, "cleanupExpiredData");
            assertEquals(List.of("new"), facilityAttrMonitorService.getHistoryFacilityAttrs(id, 0L, now).stream()
                    .map(HistoryFacilityAttrVo::getOriginalValue).collect(Collectors.toList()));
            assertEquals(List.of("new"), incidentRecallService.getIncidentRecallList(0L, now).stream()
                    .filter(incident -> id.equals(incident.getName())).map(IncidentRecall::getOutlierDesc).collect(Collectors.toList()));
        } finally {
            // Only the newer incident is deleted, since cleanup is expected to have removed the
            // older one already.
            incidentRecallService.deleteIncidentRecallById(newIncident.getId());
        }
    }

    private List<HistoryFacilityAttrVo> history(String identifier, long from) {
        // History for one identifier from the given time up to now.
        return facilityAttrMonitorService.getHistoryFacilityAttrs(identifier, from, System.currentTimeMillis());
    }

    private void add(String identifier, long time, String data, String details) {
        // attrName and attrIdentifier are both set to the identifier, so views and cleanup can
        // find the row by that id alone.
        facilityAttrMonitorService.addFacilityAttr(FacilityAttr.builder().attrName(identifier).attrIdentifier(identifier)
                .upsertTime(time).attrData(data).attrDetails(details).build());
    }
}

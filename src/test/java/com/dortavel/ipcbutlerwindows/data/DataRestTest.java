/*
 * Drives the local REST data endpoints of a real Spring context on a random port, decoding every
 * JSON reply into a map holding code, msg and data. A shared crud helper builds add, get-by-id,
 * latest, paged-list, update and delete-by-id paths from a base path and an entity name, and runs
 * the same checks for each table. Other tests add checks for the cached system setting,
 * time-window filtering, keyword search, the remote and local config flags, and task queries. Each
 * test deletes the ids it created and restores any config values it changed in finally blocks, so
 * the shared database is left as it was found.
 */
package com.dortavel.ipcbutlerwindows.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.date.DateUtil;

import com.dortavel.ipcbutlercommon.context.ApplicationContext;
import com.dortavel.ipcbutlercommon.entity.SysSetting;
import com.dortavel.ipcbutlercommon.service.IpcButlerConfigService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

/**
 * 本地 REST 数据接口（真实 Spring 上下文 + SQLite）
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DataRestTest {

    @Resource
    private TestRestTemplate rest;

    @Resource
    private IpcButlerConfigService butlerConfigService;

    /**
     * Replies are read as a raw Map, which is why the unchecked cast is suppressed. Any JSON
     * object in the reply becomes nested maps and lists.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> get(String url) {
        return rest.getForObject(url, Map.class);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> post(String url, Object body) {
        return rest.postForObject(url, body, Map.class);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> data(Map<String, Object> result) {
        // Returns the "data" field as a map. It is null if the reply has no data, and it throws
        // ClassCastException if data is a list or a string.
        return (Map<String, Object>) result.get("data");
    }

    private static void assertFail(Map<String, Object> result, String msg) {
        // A failed operation comes back as a normal reply with code 201 and a message, not as an
        // HTTP error, so failures are checked on the decoded body.
        assertEquals(201, result.get("code"));
        assertEquals(msg, result.get("msg"));
    }

    /**
     * 按id查询、最新、分页列表、新增、修改、按id删除；删除不存在的id返回失败信息
     */
    private void crud(String base, String entity, String name, String field, Object v1, Object v2, Object v3,
                      Map<String, Object> more1, Map<String, Object> more2, BiConsumer<Integer, Integer> extra) {
        // Created ids are collected here so that the finally block can delete them even if an
        // assertion fails midway. Deleting an id that is already gone only yields a failure reply.
        List<Integer> ids = new ArrayList<>();
        try {
            for (int i = 0; i < 2; i++) {
                // Map.of maps are immutable, so each body is copied before the tested field is
                // added. The first record gets more1 and v1; the second gets more2 and v2.
                Map<String, Object> body = new HashMap<>(i == 0 ? more1 : more2);
                body.put(field, i == 0 ? v1 : v2);
                Map<String, Object> added = post(base + "/add" + entity, body);
                assertEquals("新增" + name + "成功", added.get("msg"));
                ids.add((Integer) data(added).get("id"));
            }
            int a = ids.get(0), b = ids.get(1);
            assertEquals(v1, data(get(base + "/get" + entity + "ById/" + a)).get(field));
            // The "latest" endpoint is expected to return the most recently added record, which is
            // b.
            assertEquals(b, data(get(base + "/get" + entity)).get("id"));
            Map<String, Object> page = data(get(base + "/get" + entity + "List?pageNum=1&pageSize=1"));
            // The total is only required to be at least 2 because the table may already hold other
            // rows. pageSize=1 must cap the list at one entry.
            assertTrue((Integer) page.get("total") >= 2);
            assertEquals(1, ((List<?>) page.get("list")).size());
            // The extra checks run while both records exist and before a is modified.
            extra.accept(a, b);

            assertEquals("修改" + name + "成功", post(base + "/update" + entity, Map.of("id", a, field, v3)).get("msg"));
            assertEquals(v3, data(get(base + "/get" + entity + "ById/" + a)).get(field));
            // No row has id -1, so this update must return the failure reply.
            assertFail(post(base + "/update" + entity, Map.of("id", -1, field, v3)), "修改" + name + "失败");

            for (int id : ids) {
                assertEquals("删除" + name + "成功", get(base + "/delete" + entity + "ById/" + id).get("msg"));
            }
            // a was deleted in the loop above, so deleting it a second time must fail.
            assertFail(get(base + "/delete" + entity + "ById/" + a), "删除" + name + "失败");
        } finally {
            ids.forEach(id -> get(base + "/delete" + entity + "ById/" + id));
        }
    }

    @Test
    void sysSettingCrudAndCache() {
        // Updating a setting replaces the cached object in ApplicationContext. The original object
        // is kept here and put back in finally so other tests see it.
        SysSetting cached = ApplicationContext.getSysSetting();
        try {
            crud("/sysSetting", "SysSetting", "系统设置", "issueFilePath", "h1/a", "h1/b", "h1/c", Map.of(), Map.of(), (a, b) -> {
            });
            // 修改后缓存的是修改过的设置
            assertEquals("h1/c", ApplicationContext.getSysSetting().getIssueFilePath());
        } finally {
            ApplicationContext.setSysSetting(cached);
        }
        // crud only deletes the ids it created, so the row with id 1 must still exist afterwards
        // and still carry a path.
        assertNotNull(data(get("/sysSetting/getSysSettingById/1")).get("issueFilePath"));
    }

    @Test
    void strategyTablesCrud() {
        BiConsumer<Integer, Integer> none = (a, b) -> {
        };
        // Both records of each strategy table share the same request fields, and only the tested
        // field differs. Ports are passed as integers so numeric round-trips are checked.
        Map<String, Object> req = Map.of("requestId", "h1", "doType", 1);
        crud("/hardwareStrategy", "HardwareStrategy", "硬件接口", "hardwareType", "USB", "HDMI", "COM", req, req, none);
        crud("/portControl", "PortControl", "网络端口", "port", 8081, 8082, 8083, req, req, none);
        // The two template rows differ in listType, black for the first and white for the second.
        crud("/softwareTemplate", "SoftwareTemplate", "软件管控", "softwareName", "h1-a", "h1-b", "h1-c",
                Map.of("listType", "black"), Map.of("listType", "white"), none);
    }

    @Test
    void incidentRecallCrudAndTimeFilter() {
        // These are parsed in the default time zone and become the upsertTime of records a and b,
        // one day apart.
        long day1 = DateUtil.parse("2001-01-01 10:00:00").getTime();
        long day2 = DateUtil.parse("2001-01-02 10:00:00").getTime();
        crud("/incidentRecall", "IncidentRecall", "事件回溯", "name", "h1 usb", "h1 disk", "h1 hdmi",
                Map.of("upsertTime", day1, "warningLevel", 1), Map.of("upsertTime", day2, "warningLevel", 2), (a, b) -> {
            String url = "/incidentRecall/getIncidentRecallList?startTime={s}&endTime={e}";
            // A window covering only the first day must match record a alone.
            Map<String, Object> first = data(get(url.replace("{s}", "2001-01-01 00:00:00").replace("{e}", "2001-01-01 23:59:59")));
            assertEquals(1, first.get("total"));
            assertEquals(a, ((Map<?, ?>) ((List<?>) first.get("list")).get(0)).get("id"));
            // A window covering both days gives a total of 2. With pageSize=1, page 2 must hold a,
            // so b is expected to come first in the list.
            Map<String, Object> both = data(get(url.replace("{s}", "2001-01-01 00:00:00").replace("{e}", "2001-01-02 23:59:59") + "&pageNum=2&pageSize=1"));
            assertEquals(2, both.get("total"));
            assertEquals(a, ((Map<?, ?>) ((List<?>) both.get("list")).get(0)).get("id"));
        });
    }

    @Test
    void softwareInstallCrudAndKeyWord() {
        // This endpoint family has no delete-by-id. deleteSoftwareInstall removes every row, so
        // the first call succeeds, a second call fails on the empty table, and the finally block
        // repeats it as cleanup.
        try {
            Integer a = (Integer) data(post("/softwareInstall/addSoftwareInstall", Map.of("fileName", "h1 editor", "version", "1.0"))).get("id");
            Integer b = (Integer) data(post("/softwareInstall/addSoftwareInstall", Map.of("fileName", "h1 player", "version", "2.0"))).get("id");
            assertEquals("h1 editor", data(get("/softwareInstall/getSoftwareInstallById/" + a)).get("fileName"));
            assertEquals(b, data(get("/softwareInstall/getSoftwareInstall")).get("id"));
            // The keyword is sent padded with spaces. It must still find only b, so at least the
            // trailing space is dropped before matching, because "h1 player" ends with "player".
            List<?> found = (List<?>) data(get("/softwareInstall/getSoftwareInstallList?keyWord= player ")).get("list");
            assertEquals(1, found.size());
            assertEquals(b, ((Map<?, ?>) found.get(0)).get("id"));
            assertEquals(2, data(get("/softwareInstall/getSoftwareInstallList?keyWord=h1")).get("total"));
            // The update sends only id and version, and the other fields are not checked.
            assertEquals("修改装机软件成功", post("/softwareInstall/updateSoftwareInstall", Map.of("id", a, "version", "1.1")).get("msg"));
            assertEquals("1.1", data(get("/softwareInstall/getSoftwareInstallById/" + a)).get("version"));
            assertEquals("删除装机软件成功", get("/softwareInstall/deleteSoftwareInstall").get("msg"));
            assertFail(get("/softwareInstall/deleteSoftwareInstall"), "删除装机软件失败");
        } finally {
            get("/softwareInstall/deleteSoftwareInstall");
        }
    }

    @Test
    void facilityRegisterInfoSetsRemoteConfig() {
        // Adding registrations changes remoteConfigEnabled, so the stored value is saved here and
        // written back in finally.
        String remote = butlerConfigService.selectByKey("remoteConfigEnabled").getValue();
        List<Integer> ids = new ArrayList<>();
        try {
            Map<String, Object> ok = post("/facilityRegisterInfo/addFacilityRegisterInfo",
                    Map.of("facilityCode", "h1-dev-a", "tenantId", "h1", "registerCode", 200));
            assertEquals("新增设备注册信息成功", ok.get("msg"));
            ids.add((Integer) data(ok).get("id"));
            // A registration with registerCode 200 must switch the in-memory remote flag on.
            // Adding a second one with 201 must then store "0", so the flag follows the
            // registerCode of the latest registration.
            assertTrue(ApplicationContext.isRemoteConfigEnable());
            ids.add((Integer) data(post("/facilityRegisterInfo/addFacilityRegisterInfo",
                    Map.of("facilityCode", "h1-dev-b", "tenantId", "h1", "registerCode", 201))).get("id"));
            assertEquals("0", butlerConfigService.selectByKey("remoteConfigEnabled").getValue());

            assertEquals("h1-dev-a", data(get("/facilityRegisterInfo/getFacilityRegisterInfoById/" + ids.get(0))).get("facilityCode"));
            assertEquals(ids.get(1), data(get("/facilityRegisterInfo/getFacilityRegisterInfo")).get("id"));
            // The list's data is checked only through its string form, which must mention the
            // second facility code.
            assertTrue(get("/facilityRegisterInfo/getFacilityRegisterInfoList").get("data").toString().contains("h1-dev-b"));

            // Changing the second record back to registerCode 200 must turn remote config on
            // again.
            assertEquals("修改设备注册信息成功", post("/facilityRegisterInfo/updateFacilityRegisterInfo",
                    Map.of("id", ids.get(1), "facilityCode", "h1-dev-c", "registerCode", 200)).get("msg"));
            assertEquals("h1-dev-c", data(get("/facilityRegisterInfo/getFacilityRegisterInfo")).get("facilityCode"));
            assertTrue(ApplicationContext.isRemoteConfigEnable());

            for (Integer id : ids) {
                assertEquals("删除设备注册信息成功", get("/facilityRegisterInfo/deleteFacilityRegisterInfoById/" + id).get("msg"));
            }
            assertFail(get("/facilityRegisterInfo/deleteFacilityRegisterInfoById/" + ids.get(0)), "删除设备注册信息失败");
        } finally {
            ids.forEach(id -> get("/facilityRegisterInfo/deleteFacilityRegisterInfoById/" + id));
            butlerConfigService.updateValByKey("remoteConfigEnabled", remote);
        }
    }

    @Test
    void ipcButlerConfigEnableLocal() {
        // enableLocal overwrites localConfigEnabled, so the stored value is kept and restored in
        // finally.
        String local = butlerConfigService.selectByKey("localConfigEnabled").getValue();
        try {
            // The config list prints as maps in {key=value} form, hence the "key=..." substrings.
            String all = get("/ipcButlerConfig/selectAll").get("data").toString();
            assertTrue(all.contains("key=localConfigEnabled") && all.contains("key=remoteConfigEnabled"), all);
            // enableLocal is posted with no body and only its HTTP status is checked. The stored
            // value must then be "1", and the in-memory flag must be set.
            assertTrue(rest.postForEntity("/ipcButlerConfig/enableLocal", null, String.class).getStatusCode().is2xxSuccessful());
            assertEquals("1", butlerConfigService.selectByKey("localConfigEnabled").getValue());
            assertTrue(ApplicationContext.isLocalConfigEnable());
        } finally {
            butlerConfigService.updateValByKey("localConfigEnabled", local);
        }
    }

    @Test
    void omTaskQueriesAnswer() {
        Map<String, Object> list = get("/om/getOmTaskList?pageNum=1&pageSize=10");
        assertEquals(200, list.get("code"));
        assertNotNull(data(list).get("list"));
        // An unknown task id must return an empty list, not a failure. The detail call with no
        // arguments must still answer with code 200.
        assertEquals(List.of(), get("/om/getOmTaskExecutionInfoList/h1-no-such-task").get("data"));
        assertEquals(200, get("/om/getOmTaskExecutionDetail").get("code"));
    }
}

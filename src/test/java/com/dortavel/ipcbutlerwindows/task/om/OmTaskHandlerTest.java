/*
 * Spring Boot tests that feed OmTaskHandler MQTT RPC messages built in-process, without going
 * through a broker. They check the results in the task context, the database through
 * IOmTaskService, the schedule, the issue file folder and the REST endpoints. A loopback HTTP
 * server, started once for the class, serves the script each task downloads, and params() builds
 * task JSON that points at it. Tests wait for asynchronous runs with waitFor, and after each test
 * all OM tasks and their related tables are deleted.
 */
package com.dortavel.ipcbutlerwindows.task.om;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.io.FileUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.context.ApplicationTaskContext;
import com.dortavel.ipcbutlercommon.entity.enums.TaskStatus;
import com.dortavel.ipcbutlercommon.mqttservice.entity.data.MqttRpcDataMessage;
import com.dortavel.ipcbutlercommon.mqttservice.impl.MqttServiceImpl;
import com.dortavel.ipcbutlercommon.quartz.schedule.ScheduleService;
import com.dortavel.ipcbutlercommon.service.ISysSettingService;
import com.dortavel.ipcbutlercommon.vo.om.OmTaskExecutionInfoVo;
import com.dortavel.ipcbutlerwindows.service.IOmTaskService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.annotation.Resource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class OmTaskHandlerTest {

    private static HttpServer server;

    @Resource
    private OmTaskHandler omTaskHandler;

    @Autowired
    private MqttServiceImpl mqttService;

    @Resource
    private IOmTaskService omTaskService;

    @Resource
    private ISysSettingService sysSettingService;

    @Resource
    private ScheduleService scheduleService;

    @Resource
    private TestRestTemplate rest;

    /**
     * Holds the registered tasks grouped by sn, so tests can see whether a task is registered and
     * what its status is.
     */
    private final ApplicationTaskContext taskContext = ApplicationTaskContext.getInstance();

    @BeforeAll
    static void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Both served paths return this script: it echoes a marker and then prints its working
            // folder.
            byte[] body = "echo om-script-ok\npwd\n".getBytes(StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            boolean found = path.equals("/run.sh") || path.equals("/cut.sh");
            // cut.sh：声明的长度比发送的多，传输中断
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length + (path.equals("/cut.sh") ? 100 : 0) : -1);
            if (found) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @AfterEach
    void clean() {
        omTaskHandler.deleteAllOmTask();
        omTaskService.deleteAllOmTaskRelevanceTable();
    }

    @Test
    void immediateTaskIsDownloadedRunAndRecorded() {
        send("h5-once", params("ONCE", "IMMEDIATELY", "", true, "h5tplA", "run.sh", "/run.sh"));
        // Checked right after send, so the download must finish inside handle; the file is placed
        // under the issue path, then the template code, then the file name.
        assertTrue(new File(issueFilePath(), "h5tplA/run.sh").isFile());
        waitFor(() -> finished("h5-once") > 0);

        assertTrue(rest.getForObject("/om/getOmTaskList", String.class).contains("h5-once"));
        JSONObject info = JSONUtil.parseObj(rest.getForObject("/om/getOmTaskExecutionInfoList/h5-once", String.class))
                .getJSONArray("data").getJSONObject(0);
        JSONObject detail = JSONUtil.parseObj(rest.getForObject("/om/getOmTaskExecutionDetail?sn=h5-once&progressRecordKey="
                + info.getStr("progressRecordKey"), String.class)).getJSONObject("data");
        assertEquals("run.sh", detail.getJSONArray("fileDownloadDetail").getJSONObject(0).getStr("fileName"));
        assertEquals(100, detail.getJSONArray("fileDownloadDetail").getJSONObject(0).getInt("progress"));
        JSONObject script = detail.getJSONArray("scriptExecutionDetail").getJSONObject(0);
        assertEquals(0, script.getInt("exitCode"));
        assertTrue(script.getStr("executeOutput").contains("om-script-ok"));
        // pwd is the last command, so output ending in h5tplA shows the script ran inside its
        // template folder.
        assertTrue(script.getStr("executeOutput").trim().endsWith("h5tplA"));
    }

    @Test
    void periodicTaskPausesResumesAndIsRemoved() throws Exception {
        for (String type : List.of("UNIFIED_PERIODIC", "SEPARATE_PERIODIC")) {
            String sn = "h5-" + type;
            boolean separate = type.startsWith("SEPARATE");
            // Control true starts the task, control false pauses it and empty params remove it, so
            // every stage uses the same sn.
            send(sn, params(type, null, "*/1 * * * * ?", true, "h5tplB", "run.sh", "/run.sh"));
            waitFor(() -> finished(sn) > 0);

            send(sn, params(type, null, "*/1 * * * * ?", false, "h5tplB", "run.sh", "/run.sh"));
            assertEquals(TaskStatus.PAUSE, taskContext.getAllTaskByGroup(sn).get(0).getStatus());
            // The short wait lets a run already fired before the pause record itself; the
            // following 1.5 s, longer than the one-second cron, must add no record.
            Thread.sleep(300);
            int runs = omTaskService.getOmTaskExecutionInfoList(sn).size();
            Thread.sleep(1500);
            assertEquals(runs, omTaskService.getOmTaskExecutionInfoList(sn).size());

            send(sn, params(type, null, "*/1 * * * * ?", true, "h5tplB", "run.sh", "/run.sh"));
            assertEquals(TaskStatus.NORMAL, taskContext.getAllTaskByGroup(sn).get(0).getStatus());
            waitFor(() -> omTaskService.getOmTaskExecutionInfoList(sn).size() > runs);

            send(sn, "");
            assertTrue(taskContext.getAllTaskByGroup(sn).isEmpty());
            assertNull(omTaskService.getOmTaskBySn(sn));
            // The job name is the template code for separate periodic tasks and the task code T1
            // for unified ones; false means the job is gone.
            assertFalse(scheduleService.deleteScheduleJob(separate ? "h5tplB" : "T1", sn));
            assertFalse(new File(issueFilePath(), "h5tplB").exists());
            Thread.sleep(500); // 等待已触发的一次执行结束
        }
    }

    @Test
    void storedTasksRestartExceptRunOnceAndAreCleared() throws Exception {
        send("h5-timed", params("ONCE", "TIMED", "*/1 * * * * ?", true, "h5tplC", "run.sh", "/run.sh"));
        // The 2099 cron keeps this task scheduled but never fires during the test.
        send("h5-later", params("UNIFIED_PERIODIC", null, "0 0 0 1 1 ? 2099", true, "h5tplC", "run.sh", "/run.sh"));
        waitFor(() -> finished("h5-timed") > 0);
        Thread.sleep(1500);
        // Still one record after 1.5 s on a one-second cron shows that a timed run-once task fires
        // only once.
        assertEquals(1, omTaskService.getOmTaskExecutionInfoList("h5-timed").size());

        // 模拟重启：清空任务上下文与调度后重新初始化
        taskContext.removeTask("h5-timed");
        taskContext.removeTask("h5-later");
        scheduleService.deleteScheduleJob("T1", "h5-later");
        // init reloads stored tasks: the periodic task is registered and scheduled again, while
        // the timed task that already ran gets no job.
        omTaskHandler.init();
        assertEquals(1, taskContext.getAllTaskByGroup("h5-later").size());
        assertTrue(scheduleService.pauseScheduleJob("T1", "h5-later"));
        assertFalse(scheduleService.deleteScheduleJob("T1", "h5-timed"));

        // ImportServiceImpl.initData 的清理
        omTaskHandler.deleteAllOmTask();
        omTaskService.deleteAllOmTaskRelevanceTable();
        assertTrue(omTaskService.getAllOmTask().isEmpty());
        assertTrue(omTaskService.getOmTaskExecutionInfoList("h5-timed").isEmpty());
        assertTrue(taskContext.getAllTaskByGroup("h5-later").isEmpty());
        assertFalse(new File(issueFilePath(), "h5tplC").exists());
    }

    @Test
    void escapingNamesAndFailedDownloadsAreRefused() {
        // A script name or a template code containing ../ would resolve outside the template
        // folder; neither file may appear and neither task may be registered.
        send("h5-bad1", params("ONCE", "IMMEDIATELY", "", true, "h5tplD", "../h5-escape.sh", "/run.sh"));
        send("h5-bad2", params("ONCE", "IMMEDIATELY", "", true, "../h5-escape", "run.sh", "/run.sh"));
        assertFalse(new File(issueFilePath(), "h5-escape.sh").exists());
        assertFalse(new File(new File(issueFilePath()).getAbsoluteFile().getParentFile(), "h5-escape").exists());
        assertTrue(taskContext.getAllTaskByGroup("h5-bad1").isEmpty());
        assertTrue(taskContext.getAllTaskByGroup("h5-bad2").isEmpty());

        // 资源下载失败（404、传输中断）：不留文件，下载不记为完成，任务不启动
        send("h5-404", params("ONCE", "IMMEDIATELY", "", true, "h5tplE", "run.sh", "/missing.sh"));
        send("h5-cut", params("ONCE", "IMMEDIATELY", "", true, "h5tplF", "run.sh", "/cut.sh"));
        for (String sn : List.of("h5-404", "h5-cut")) {
            // The stored task still exists, but it has no download finish time and no execution
            // record.
            assertNull(omTaskService.getOmTaskBySn(sn).getFinishDownloadTime());
            assertTrue(omTaskService.getOmTaskExecutionInfoList(sn).isEmpty());
        }
        assertFalse(new File(issueFilePath(), "h5tplF/run.sh").exists());
        for (String dir : List.of("h5tplD", "h5tplE", "h5tplF")) {
            // Removes any template folders these tasks created.
            FileUtil.del(new File(issueFilePath(), dir));
        }
    }

    private void send(String sn, String params) {
        // The bizRequestId is the sn, and the message goes straight to the handler along with the
        // real MQTT service.
        omTaskHandler.handle(1, sn, MqttRpcDataMessage.builder().requestId(1).bizRequestId(sn).method("omTask")
                .sendTime(System.currentTimeMillis()).params(params).build(), mqttService);
    }

    private String params(String type, String subType, String cron, boolean control, String code, String file, String path) {
        // Every task gets code T1 and one subtask with the same cron. The file name and the served
        // path are set separately, so run.sh can be fetched from /missing.sh or /cut.sh to force a
        // failed download.
        return JSONUtil.createObj().set("code", "T1").set("taskName", "h5 test").set("taskCron", cron)
                .set("executeType", type).set("subExecuteType", subType).set("executeControl", control)
                .set("subTasks", JSONUtil.createArray().set(JSONUtil.createObj().set("taskCron", cron)
                        .set("omTemplateMsg", JSONUtil.createObj().set("code", code).set("scriptFileName", file)
                                .set("voList", JSONUtil.createArray().set(JSONUtil.createObj().set("fileName", file)
                                        .set("url", "http://127.0.0.1:" + server.getAddress().getPort() + path))))))
                .toString();
    }

    private long finished(String sn) {
        // Counts only runs that have a finish time, so runs still in progress are not counted.
        return omTaskService.getOmTaskExecutionInfoList(sn).stream()
                .map(OmTaskExecutionInfoVo::getFinishExecuteTime).filter(t -> t != null).count();
    }

    private String issueFilePath() {
        return sysSettingService.getSysSetting().getIssueFilePath();
    }

    private static void waitFor(BooleanSupplier condition) {
        // Polls every 200 ms and fails with timed out after 15 seconds; an interrupt is rethrown
        // unchecked so waitFor needs no throws clause.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}

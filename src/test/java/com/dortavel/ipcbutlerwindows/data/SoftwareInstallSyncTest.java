/*
 * Checks syncing installable software from a platform. A facility registration's gateway is
 * pointed at an in-process JDK HttpServer on the loopback address, and the JSON it serves is
 * swapped between calls. Each step calls the sync endpoint and inspects the stored rows through
 * keyword search: a full list, a row that cannot be written, an empty list, a platform error code,
 * the scheduled job and an unreachable gateway. The finally block stops the server, removes all
 * rows and both registrations, and restores remoteConfigEnabled, which registering can change.
 */
package com.dortavel.ipcbutlerwindows.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.hutool.core.util.StrUtil;

import com.dortavel.ipcbutlercommon.service.IpcButlerConfigService;
import com.dortavel.ipcbutlerwindows.job.SoftwareInstallTimingPullJob;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.support.CronExpression;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 从平台（进程内 HTTP 服务，回环地址）同步装机软件
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SoftwareInstallSyncTest {

    /**
     * The second row omits createBy and createTime and adds a description, so both the present and
     * the absent optional fields are mapped. installId values are strings that are stored as
     * integer ids.
     */
    private static final String TWO_PROGRAMS = "{\"code\":0,\"rows\":["
            + "{\"installId\":\"901\",\"fileName\":\"h1-notepad\",\"fileSize\":\"12MB\",\"version\":\"8.6\",\"url\":\"http://127.0.0.1/n.exe\",\"createBy\":\"admin\",\"createTime\":\"2024-05-01 10:00:00\"},"
            + "{\"installId\":\"902\",\"fileName\":\"h1-7zip\",\"fileSize\":\"1MB\",\"version\":\"23.01\",\"url\":\"http://127.0.0.1/7z.exe\",\"description\":\"压缩\"}]}";

    @Resource
    private TestRestTemplate rest;

    @Resource
    private IpcButlerConfigService butlerConfigService;

    @Resource
    private SoftwareInstallTimingPullJob softwareInstallTimingPullJob;

    /**
     * This is a path template with two placeholders. It is filled with the facility code and
     * tenant id and compared with the path the fake platform received.
     */
    @Value("${apq.url.install}")
    private String installUrl;

    @SuppressWarnings("unchecked")
    private Map<String, Object> get(String url) {
        return rest.getForObject(url, Map.class);
    }

    private List<?> find(String keyWord) {
        return (List<?>) ((Map<?, ?>) get("/softwareInstall/getSoftwareInstallList?keyWord=" + keyWord).get("data")).get("list");
    }

    private Integer addRegisterInfo(int gatewayPort) {
        Map<?, ?> added = rest.postForObject("/facilityRegisterInfo/addFacilityRegisterInfo", Map.of("facilityCode", "h1-fc",
                "tenantId", "h1-tenant", "gatewayHost", "http://127.0.0.1", "gatewayPort", String.valueOf(gatewayPort)), Map.class);
        return (Integer) ((Map<?, ?>) added.get("data")).get("id");
    }

    @Test
    void syncFromPlatform() throws Exception {
        // Both values are shared with the server's handler thread, so atomic references carry
        // them. answer can be replaced between sync calls to change the platform's reply.
        AtomicReference<String> answer = new AtomicReference<>(TWO_PROGRAMS);
        AtomicReference<String> askedPath = new AtomicReference<>();
        // Port 0 lets the OS pick a free port, and a backlog of 0 asks for the system default.
        HttpServer platform = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        platform.createContext("/", exchange -> {
            askedPath.set(exchange.getRequestURI().getPath());
            byte[] body = answer.get().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
            // The content length is the UTF-8 byte count, not the character count, which matters
            // for the Chinese description.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        platform.start();
        String remote = butlerConfigService.selectByKey("remoteConfigEnabled").getValue();
        Integer registerId = addRegisterInfo(platform.getAddress().getPort());
        Integer closedId = null;
        try {
            // 两个软件：都存储，按关键字各自查到
            Map<String, Object> synced = get("/softwareInstall/syncSoftwareInstall");
            assertEquals(200, synced.get("code"));
            assertEquals("同步装机软件成功", synced.get("data"));
            assertEquals(StrUtil.format(installUrl, "h1-fc", "h1-tenant"), askedPath.get());
            Map<?, ?> notepad = (Map<?, ?>) find("notepad").get(0);
            // installId "901" becomes id 901. url is stored as fileUrl and createBy as createdBy.
            assertEquals(901, notepad.get("id"));
            assertEquals("http://127.0.0.1/n.exe", notepad.get("fileUrl"));
            assertEquals("admin", notepad.get("createdBy"));
            assertEquals("2024-05-01 10:00:00", notepad.get("createdTime"));
            assertEquals("压缩", ((Map<?, ?>) find("7zip").get(0)).get("description"));
            assertEquals(2, find("h1-").size());

            // 写入失败（installId 不是整数）：删除回滚，原有记录保留
            answer.set("{\"code\":0,\"rows\":[{\"installId\":\"a-1\",\"fileName\":\"h1-bad\"}]}");
            assertEquals("同步装机软件失败，请检查网络或授权文件后再试!", get("/softwareInstall/syncSoftwareInstall").get("msg"));
            assertEquals(2, find("h1-").size());

            // 空列表：删除本地数据
            answer.set("{\"code\":0,\"rows\":[]}");
            // An empty row list must answer with an empty data list and leave no matching local
            // rows.
            assertEquals(List.of(), get("/softwareInstall/syncSoftwareInstall").get("data"));
            assertEquals(0, find("h1-").size());

            // 平台返回非0 code：返回平台的 msg
            answer.set("{\"code\":500,\"msg\":\"设备未授权\"}");
            Map<String, Object> refused = get("/softwareInstall/syncSoftwareInstall");
            assertEquals(201, refused.get("code"));
            assertEquals("设备未授权", refused.get("msg"));

            // 每日 00:00 的定时任务执行同样的同步
            Scheduled scheduled = SoftwareInstallTimingPullJob.class.getDeclaredMethod("scheduled").getAnnotation(Scheduled.class);
            LocalDateTime next = CronExpression.parse(scheduled.cron()).next(LocalDateTime.of(2024, 5, 1, 13, 30));
            assertEquals(LocalDateTime.of(2024, 5, 2, 0, 0), next);
            answer.set(TWO_PROGRAMS);
            ReflectionTestUtils.invokeMethod(softwareInstallTimingPullJob, "scheduled");
            assertEquals(2, find("h1-").size());

            // 平台不可达
            int closedPort;
            // Binds a free loopback port and closes the socket at once, leaving a port with no
            // listener. The registration added with it becomes the latest, so the sync is expected
            // to fail to connect and keep the two rows stored in the previous step.
            try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
                closedPort = socket.getLocalPort();
            }
            closedId = addRegisterInfo(closedPort);
            Map<String, Object> unreachable = get("/softwareInstall/syncSoftwareInstall");
            assertEquals(201, unreachable.get("code"));
            assertEquals("同步装机软件失败，请检查网络或授权文件后再试!", unreachable.get("msg"));
            assertEquals(2, find("h1-").size());
        } finally {
            platform.stop(0);
            get("/softwareInstall/deleteSoftwareInstall");
            get("/facilityRegisterInfo/deleteFacilityRegisterInfoById/" + registerId);
            if (closedId != null) {
                get("/facilityRegisterInfo/deleteFacilityRegisterInfoById/" + closedId);
            }
            butlerConfigService.updateValByKey("remoteConfigEnabled", remote);
        }
    }
}

/*
 * Watches the output of udevadm monitor on Linux and reports USB plug-in and removal and display
 * connect and disconnect as events. Each start method blocks its calling thread while it reads
 * output and hands every line to handleLine. USB events come straight from the parsed action.
 * Display events come from rereading /sys/class/drm connector status and comparing it with the
 * DISPLAY_STATUS snapshot, which is taken when the class initializes and replaced after each
 * matching line.
 */
package com.dortavel.ipcbutlercommon.incident.utils;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;

import com.dortavel.ipcbutlercommon.common.enums.event.DevChangeEnum;
import com.dortavel.ipcbutlercommon.entity.enums.IncidentLevelEnum;
import com.dortavel.ipcbutlercommon.incident.entity.vo.EventMessage;
import com.dortavel.ipcbutlercommon.mqttservice.MqttService;
import com.dortavel.ipcbutlercommon.service.IIncidentRecallService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Linux 设备插拔监测（udevadm monitor）：USB 设备、显示器
 */
public class UdevListener {

    private static final Logger log = LoggerFactory.getLogger(UdevListener.class);
    /** 例：UDEV  [1234.567890] add      /devices/pci0000:00/0000:00:14.0/usb1/1-1 (usb) */
    private static final Pattern UDEV_LINE = Pattern.compile("^UDEV\\s+\\[[^]]*]\\s+(\\w+)\\s+(\\S+)\\s+\\((\\S+)\\)");
    /**
     * Taken when the class is initialized, so the first display change is compared against the
     * state at that moment. Updates synchronize on the map itself.
     */
    private static final Map<String, String> DISPLAY_STATUS = new HashMap<>(readDisplayStatus());

    public static void startUsbListener(MqttService mqttService, IIncidentRecallService incidentRecallService) {
        // Blocks until udevadm exits or its output fails, so callers run it on its own thread.
        listen("usb/usb_device", DevChangeEnum.USB, mqttService, incidentRecallService);
    }

    public static void startHdmiListener(MqttService mqttService, IIncidentRecallService incidentRecallService) {
        listen("drm", DevChangeEnum.DISPLAY, mqttService, incidentRecallService);
    }

    private static void listen(String subsystem, DevChangeEnum dev, MqttService mqttService, IIncidentRecallService incidentRecallService) {
        Process process;
        try {
            // stderr is merged into stdout, so udevadm messages also pass through handleLine and
            // are dropped unless they match the pattern.
            process = new ProcessBuilder("udevadm", "monitor", "--udev", "--subsystem-match=" + subsystem).redirectErrorStream(true).start();
        } catch (Exception e) {
            log.warn("udevadm 不可用，{} 监测未启动: {}", dev, e.getMessage());
            return;
        }
        log.info("start udev {} listener", dev);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            // Runs until the stream ends. The process is then destroyed whether the loop ended
            // normally or with an error.
            while ((line = reader.readLine()) != null) {
                handleLine(line, dev, mqttService, incidentRecallService);
            }
        } catch (Exception e) {
            log.error("udev {} 监测异常", dev, e);
        }
        process.destroy();
        log.info("udev {} listener stopped", dev);
    }

    /**
     * 处理 udevadm monitor 的一行输出：USB 设备接入/拔出，显示器接口状态变化
     */
    public static void handleLine(String line, DevChangeEnum dev, MqttService mqttService, IIncidentRecallService incidentRecallService) {
        // Example: "UDEV  [1234.567890] add /devices/.../usb1/1-1 (usb)" gives action "add" and
        // the device path as devPath.
        String action = ReUtil.get(UDEV_LINE, StrUtil.trim(line), 1);
        String devPath = ReUtil.get(UDEV_LINE, StrUtil.trim(line), 2);
        if (action == null) {
            return;
        }
        if (dev == DevChangeEnum.USB) {
            // Only add and remove produce USB events. Actions such as bind or change are ignored.
            if ("add".equals(action) || "remove".equals(action)) {
                boolean add = "add".equals(action);
                new EventMessage(add ? "UsbAdded" : "UsbRemoved", add ? "USB设备接入" : "USB设备拔出", devPath, IncidentLevelEnum.MIDDLE)
                        .report(mqttService, incidentRecallService);
            }
            return;
        }
        // 显示器：比较各接口 /sys/class/drm/*/status 的变化
        synchronized (DISPLAY_STATUS) {
            // For displays the line's contents are not used: any matching line triggers a full
            // reread. Only connectors whose status differs from the snapshot produce events,
            // including new connectors whose old value is null.
            Map<String, String> now = readDisplayStatus();
            now.forEach((connector, status) -> {
                if (!Objects.equals(status, DISPLAY_STATUS.get(connector))) {
                    // Any status other than "connected" is reported as a disconnect.
                    boolean connected = "connected".equals(status);
                    new EventMessage(connected ? "DisplayConnected" : "DisplayDisconnected", connected ? "显示器接入" : "显示器断开", connector, IncidentLevelEnum.MIDDLE)
                            .report(mqttService, incidentRecallService);
                }
            });
            // Connectors that disappeared from sysfs produce no event and simply drop out of the
            // snapshot.
            DISPLAY_STATUS.clear();
            DISPLAY_STATUS.putAll(now);
        }
    }

    /**
     * Maps each connector to the trimmed text of its status file, e.g. card0-HDMI-A-1 ->
     * "connected". Entries without a status file are skipped, and a missing directory gives an
     * empty map.
     */
    private static Map<String, String> readDisplayStatus() {
        Map<String, String> status = new HashMap<>();
        File[] connectors = new File("/sys/class/drm").listFiles();
        for (File connector : connectors == null ? new File[0] : connectors) {
            File statusFile = new File(connector, "status");
            if (statusFile.isFile()) {
                status.put(connector.getName(), StrUtil.trim(FileUtil.readUtf8String(statusFile)));
            }
        }
        return status;
    }
}

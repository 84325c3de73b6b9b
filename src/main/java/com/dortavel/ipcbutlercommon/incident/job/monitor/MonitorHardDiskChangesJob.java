/*
 * Detects disks being attached or removed by polling the OSHI hardware view every 10 seconds and
 * comparing snapshots. Each disk is identified by its name, model and serial joined with spaces.
 * On each pass the current set is compared with the previous one: new entries raise a MIDDLE-level
 * DiskAdded event and vanished entries raise a HIGH-level DiskRemoved event. Then the snapshot is
 * replaced. Polling starts only when startDiskHardwareListener is called.
 */
package com.dortavel.ipcbutlercommon.incident.job.monitor;

import cn.hutool.system.oshi.OshiUtil;

import com.dortavel.ipcbutlercommon.entity.enums.IncidentLevelEnum;
import com.dortavel.ipcbutlercommon.incident.entity.vo.EventMessage;
import com.dortavel.ipcbutlercommon.mqttservice.MqttService;
import com.dortavel.ipcbutlercommon.service.IIncidentRecallService;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Component;

/**
 * 硬盘接入/移除监测（OSHI 轮询）
 */
@Component
public class MonitorHardDiskChangesJob {

    private static final Logger log = LoggerFactory.getLogger(MonitorHardDiskChangesJob.class);

    @Resource
    private TaskScheduler appSystemTasksExecutor;
    @Resource
    private IIncidentRecallService incidentRecallService;
    @Resource
    private MqttService mqttService;

    /**
     * Null until the first successful pass. That pass only records a baseline, so disks present at
     * startup raise no events.
     */
    private Set<String> previousDisks;

    public void startDiskHardwareListener() {
        log.info("start disk hardware listener");
        // With a fixed delay, the 10 seconds count from the end of one pass to the start of the
        // next, so slow hardware queries never overlap. Each call schedules another task.
        appSystemTasksExecutor.scheduleWithFixedDelay(this::checkDisks, Duration.ofSeconds(10));
    }

    private void checkDisks() {
        try {
            Set<String> disks = OshiUtil.getHardware().getDiskStores().stream()
                    .map(disk -> disk.getName() + " " + disk.getModel() + " " + disk.getSerial())
                    .collect(Collectors.toSet());
            if (previousDisks != null) {
                for (String disk : disks) {
                    if (!previousDisks.contains(disk)) {
                        new EventMessage("DiskAdded", "硬盘接入", disk, IncidentLevelEnum.MIDDLE).report(mqttService, incidentRecallService);
                    }
                }
                for (String disk : previousDisks) {
                    if (!disks.contains(disk)) {
                        new EventMessage("DiskRemoved", "硬盘移除", disk, IncidentLevelEnum.HIGH).report(mqttService, incidentRecallService);
                    }
                }
            }
            // If the query or a report throws, this line is skipped and the old snapshot stays, so
            // the same differences are compared again on the next pass.
            previousDisks = new HashSet<>(disks);
        } catch (Exception e) {
            log.error("硬盘监测失败", e);
        }
    }
}

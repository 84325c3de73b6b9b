/*
 * Starts two recurring jobs on appSystemTasksExecutor once the application is ready: a heartbeat
 * every 15 minutes and an authorization health check every 30 minutes. The heartbeat reads the
 * stored FacilityRegisterInfo and signs a message with its product id, facility code, secret key,
 * token and a timestamp. It then hands the message to MqttService.onDeviceRegisterUpdate. The
 * health check reads the same record and compares its expiration and token update times with now.
 * It then either updates the record, or cancels registration and adds a new record carrying a
 * failure status.
 */
package com.dortavel.ipcbutlerwindows.system;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.lang.UUID;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.attributes.utils.CommandLineCaptureUtils;
import com.dortavel.ipcbutlercommon.common.SaltedSHA256Util;
import com.dortavel.ipcbutlercommon.entity.enums.FacilityRegisterStatus;
import com.dortavel.ipcbutlercommon.mqttservice.MqttService;
import com.dortavel.ipcbutlercommon.mqttservice.entity.MqttStandardMessage;
import com.dortavel.ipcbutlercommon.mqttservice.impl.MqttServiceLauncher;
import com.dortavel.ipcbutlercommon.mqttservice.utils.JsonTools;
import com.dortavel.ipcbutlercommon.service.IFacilityRegisterInfoService;
import com.dortavel.ipcbutlercommon.service.IImportService;
import com.dortavel.ipcbutlercommon.vo.register.FacilityRegisterInfo;

import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Component;

/**
 * spring容器启动完成后，开启设备心跳及授权状态监控任务
 */
@Component
public class AppHeartbeatTask implements ApplicationListener<ApplicationReadyEvent> {

    private static final Logger log = LoggerFactory.getLogger(AppHeartbeatTask.class);

    @Resource
    private TaskScheduler appSystemTasksExecutor;

    @Resource
    private IFacilityRegisterInfoService facilityRegisterInfoService;

    @Resource
    private MqttService mqttService;

    @Resource
    private IImportService importService;

    @Resource
    private MqttServiceLauncher mqttServiceLauncher;

    /**
     * No default value is given, so the apq.clientVersion property must be resolvable when the
     * bean is created.
     */
    @Value("${apq.clientVersion}")
    private String clientVersion;

    @Override
    public void onApplicationEvent(ApplicationReadyEvent applicationReadyEvent) {
        // 设备向云平台发送心跳
        try {
            // With only a Duration, the first heartbeat runs as soon as possible after startup and
            // then every 15 minutes.
            appSystemTasksExecutor.scheduleAtFixedRate(this::sendHeartbeat, Duration.ofMinutes(15));
        } catch (Exception e) {
            log.error("control program task error.", e);
        }
        // 设备授权状态监控开启
        try {
            // This schedule has its own try block, so a failure to schedule the heartbeat does not
            // stop it. The first check runs 30 minutes after startup, then every 1,800,000 ms.
            Date executeTime = DateUtil.offsetMinute(new Date(), 30);
            appSystemTasksExecutor.scheduleAtFixedRate(this::monitorHealthStatus, executeTime, TimeUnit.MINUTES.toMillis(30));
        } catch (Exception e) {
            log.error("start system cleanup error.", e);
        }
    }

    /**
     * 设备向云平台发送心跳
     */
    public void sendHeartbeat() {

        // 获取注册信息
        FacilityRegisterInfo facilityRegisterInfo = facilityRegisterInfoService.getFacilityRegisterInfo();
        // A missing record or an empty secret key skips this heartbeat without sending anything,
        // since the sign needs the key.
        if (Objects.isNull(facilityRegisterInfo)) {
            log.warn("the register info is empty.");
            return;
        }
        if (StrUtil.isEmpty(facilityRegisterInfo.getSecretKey())) {
            log.warn("register info is abnormal.");
            return;
        }

        // 获取硬件序列号
        String biosSerialNumber = CommandLineCaptureUtils.getBiosSerialNumber();
        String diskSerialNumber = CommandLineCaptureUtils.getDiskSerialNumber();
        // The BIOS serial and the disk serial are joined with no separator; a null from either
        // call appears as the text null.
        String deviceIdentifier = biosSerialNumber + diskSerialNumber;

        // One timestamp feeds both the sign and the message createTime, so the two always agree.
        long timestamp = System.currentTimeMillis();

        String sign = "";
        try {
            sign = SaltedSHA256Util.generateSign(
                    Long.toString(facilityRegisterInfo.getProductId()),
                    facilityRegisterInfo.getFacilityCode(),
                    facilityRegisterInfo.getSecretKey(),
                    "salt",
                    facilityRegisterInfo.getToken(),
                    timestamp);
        } catch (NoSuchAlgorithmException e) {
            // The heartbeat is abandoned on this error, so the initial empty sign is never sent.
            log.error("Failed to generate salt encryption check value：", e);
            return;
        }

        Map<String, Object> data = MapUtil.builder(new HashMap<String, Object>())
                .put("deviceIdentifier", deviceIdentifier)
                .put("token", facilityRegisterInfo.getToken())
                .put("clientVersion", clientVersion)
                .build();

        MqttStandardMessage mqttStandardMessage = MqttStandardMessage.builder()
                .functionItem("heartbeat")
                .subFunctionItem("")
                .createTime(timestamp)
                .sign(sign)
                .ID(UUID.randomUUID().toString())
                .data(data)
                .build();

        JSONObject message = JSONUtil.parseObj(mqttStandardMessage, false, true);

        // The message is written to a JSON string, parsed again with JsonTools and reduced to
        // key-value entries. Those entries are then passed, together with the register info, to
        // onDeviceRegisterUpdate.
        mqttService.onDeviceRegisterUpdate(JsonTools.getKvEntries(
                JsonTools.fromString(JSONUtil.toJsonStr(message))), facilityRegisterInfo);
    }

    /**
     * 设备授权状态监控
     */
    public void monitorHealthStatus() {

        log.info("start to monitor ipc health status in time: {}.", new Date());
        // 获取注册信息
        FacilityRegisterInfo facilityRegisterInfo = facilityRegisterInfoService.getFacilityRegisterInfo();
        // With no register info, a new record with the IPC_FAILURE_IN_LINK status is added, and
        // the check stops there.
        if (Objects.isNull(facilityRegisterInfo)) {
            log.warn("the register info is empty.");
            FacilityRegisterInfo abnormalInfo = new FacilityRegisterInfo();
            abnormalInfo.setRegisterCode(FacilityRegisterStatus.IPC_FAILURE_IN_LINK.getCode());
            abnormalInfo.setRegisterMsg(FacilityRegisterStatus.IPC_FAILURE_IN_LINK.getMessage());
            facilityRegisterInfoService.addFacilityRegisterInfo(abnormalInfo);
            return;
        }

        Date expirationTime = facilityRegisterInfo.getRegisterExpirationTime();
        Date tokenUpdateTime = facilityRegisterInfo.getTokenUpdateTime();
        // If either date is missing, the check only logs a warning and changes no status.
        if (Objects.isNull(expirationTime) || Objects.isNull(tokenUpdateTime)) {
            log.warn("the register info is abnormal.");
            return;
        }

        Date today = new Date();

        // 授权过期
        if (expirationTime.before(today)) {
            // Expired authorization has a 15-day grace period. Within it, the record is updated to
            // IPC_AUTHORIZATION_EXPIRED, with the grace end date formatted into its message. After
            // it, registration is cancelled. For example, with expiry on the 1st, a check on the
            // 10th is within the grace that ends on the 16th, while a check on the 17th cancels.
            log.warn("Authorization expired.");
            if (DateUtil.offsetDay(expirationTime, 15).after(today)) {
                facilityRegisterInfo.setRegisterCode(FacilityRegisterStatus.IPC_AUTHORIZATION_EXPIRED.getCode());
                facilityRegisterInfo.setRegisterMsg(
                        String.format(FacilityRegisterStatus.IPC_AUTHORIZATION_EXPIRED.getMessage(),
                        DateUtil.offsetDay(expirationTime, 15)
                ));
                facilityRegisterInfoService.updateFacilityRegisterInfo(facilityRegisterInfo);
            } else {
                // Cancelling runs in this order: data reset through initData with cancelRegister,
                // then cleanTbClient, then a new IPC_AUTHORIZATION_OVER_DUE record is added. The
                // existing record is not updated on this path.
                importService.initData("cancelRegister");
                mqttServiceLauncher.cleanTbClient();
                FacilityRegisterInfo abnormalInfo = new FacilityRegisterInfo();
                abnormalInfo.setRegisterCode(FacilityRegisterStatus.IPC_AUTHORIZATION_OVER_DUE.getCode());
                abnormalInfo.setRegisterMsg(FacilityRegisterStatus.IPC_AUTHORIZATION_OVER_DUE.getMessage());
                facilityRegisterInfoService.addFacilityRegisterInfo(abnormalInfo);
            }
            // Returning here means an expired authorization is never also judged by the token age
            // check below.
            return;
        }

        // 超过15天未更新令牌（无正常心跳）
        if (DateUtil.offsetDay(tokenUpdateTime, 15).before(today)) {
            log.warn("No normal heartbeat for more than 15 days.");
            importService.initData("cancelRegister");
            mqttServiceLauncher.cleanTbClient();
            FacilityRegisterInfo abnormalInfo = new FacilityRegisterInfo();
            abnormalInfo.setRegisterCode(FacilityRegisterStatus.IPC_FAILURE_IN_LINK.getCode());
            abnormalInfo.setRegisterMsg(FacilityRegisterStatus.IPC_FAILURE_IN_LINK.getMessage());
            facilityRegisterInfoService.addFacilityRegisterInfo(abnormalInfo);
        }
    }
}

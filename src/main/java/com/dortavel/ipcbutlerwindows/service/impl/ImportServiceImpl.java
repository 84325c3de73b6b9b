/*
 * Turns an uploaded license file into this device's registration and connects it to the server.
 * checkLicAndDecode checks the file's RSA signature and AES-decrypts it into a
 * FacilityRegisterInfo. checkRegisterInfoAndSave then either updates the existing registration row
 * or replaces all rows with a new one. checkNetworkStatus tests that the MQTT host and port can be
 * reached, and sendRegister publishes a signed "register" message. initData clears local task,
 * software, strategy, recall and monitoring data, then deletes the registration or restarts the
 * MQTT client, depending on its method argument.
 */
package com.dortavel.ipcbutlerwindows.service.impl;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.lang.UUID;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.HexUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.asymmetric.Sign;
import cn.hutool.crypto.asymmetric.SignAlgorithm;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.attributes.utils.CommandLineCaptureUtils;
import com.dortavel.ipcbutlercommon.common.SaltedSHA256Util;
import com.dortavel.ipcbutlercommon.common.VerificationUtil;
import com.dortavel.ipcbutlercommon.common.result.Result;
import com.dortavel.ipcbutlercommon.common.result.ResultCodeEnum;
import com.dortavel.ipcbutlercommon.incident.handle.stop.BlackWhiteListStopHandler;
import com.dortavel.ipcbutlercommon.incident.handle.stop.HardwareControlStopHandler;
import com.dortavel.ipcbutlercommon.incident.handle.stop.PortControlStopHandler;
import com.dortavel.ipcbutlercommon.mqttservice.MqttService;
import com.dortavel.ipcbutlercommon.mqttservice.context.MqttServiceContext;
import com.dortavel.ipcbutlercommon.mqttservice.entity.MqttStandardMessage;
import com.dortavel.ipcbutlercommon.mqttservice.impl.MqttServiceLauncher;
import com.dortavel.ipcbutlercommon.mqttservice.utils.JsonTools;
import com.dortavel.ipcbutlercommon.service.IFacilityRegisterInfoService;
import com.dortavel.ipcbutlercommon.service.IHardwareStrategyService;
import com.dortavel.ipcbutlercommon.service.IImportService;
import com.dortavel.ipcbutlercommon.service.IIncidentRecallService;
import com.dortavel.ipcbutlercommon.service.IPortControlService;
import com.dortavel.ipcbutlercommon.service.ISoftwareInstallService;
import com.dortavel.ipcbutlercommon.service.ISoftwareTemplateService;
import com.dortavel.ipcbutlercommon.service.IStrategyService;
import com.dortavel.ipcbutlercommon.vo.register.FacilityRegisterInfo;
import com.dortavel.ipcbutlerwindows.service.IFacilityAttrMonitorService;
import com.dortavel.ipcbutlerwindows.service.IOmTaskService;
import com.dortavel.ipcbutlerwindows.system.AttrReportTask;
import com.dortavel.ipcbutlerwindows.task.om.OmTaskHandler;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Service
@Transactional(rollbackFor = Exception.class)
public class ImportServiceImpl implements IImportService {

    private static final Logger log = LoggerFactory.getLogger(ImportServiceImpl.class);

    /**
     * Public key that checkLicAndDecode uses to check license signatures, read from the
     * RSA_PUB_KEY property, with the inline value as the default.
     */
    @Value("${RSA_PUB_KEY:MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCkdawcqsJsp8fxQ6Lf+z9mbzJyKYY47NpZO0FkbGqKq0duppC8FZDroKqcPfP2wB0z2AGyb6MYYhRH6sTsW5LmPiNi5it3d6oBUzh7AFGZhgm5bL9K5/+FYUQt3kzvwdUK+/PJladBAidLeQoG8YEqoo7sCr4bfj6B8DQwEuk3mwIDAQAB}")
    public String RSA_PUB_KEY;

    /**
     * Sent as "clientVersion" in the register message built by sendRegister.
     */
    @Value("${apq.clientVersion}")
    private String clientVersion;

    @Resource
    private IFacilityRegisterInfoService facilityRegisterInfoService;

    @Resource
    private OmTaskHandler omTaskHandler;

    @Resource
    private ISoftwareInstallService softwareInstallService;

    @Resource
    private IOmTaskService omTaskService;

    @Resource
    private BlackWhiteListStopHandler blackWhiteListStopHandler;

    @Resource
    private PortControlStopHandler portControlStopHandler;

    @Resource
    private HardwareControlStopHandler hardwareControlStopHandler;

    @Resource
    private ISoftwareTemplateService softwareTemplateService;

    @Resource
    private IPortControlService portControlService;

    @Resource
    private IHardwareStrategyService hardwareStrategyService;

    @Resource
    private IStrategyService strategyService;

    @Resource
    private IIncidentRecallService incidentRecallService;

    @Resource
    private IFacilityAttrMonitorService facilityAttrMonitorService;

    @Autowired
    MqttServiceContext mqttServiceContext;

    @Resource
    private MqttService mqttService;

    @Resource
    private MqttServiceLauncher mqttServiceLauncher;

    @Resource
    private AttrReportTask attrReportTask;

    /**
     * 导入设备注册信息
     */
    @Override
    public Result importAuthorizationData(MultipartFile file) throws Exception {
        // Reads the whole upload as one UTF-8 string, which checkLicAndDecode parses by character
        // position.
        String licenseCode = IoUtil.readUtf8(file.getInputStream());
        // checkLicAndDecode returns null for a blank or unverified license, and the first use of
        // that null in checkRegisterInfoAndSave throws. That case, like a parse or save failure,
        // ends in this catch and returns the same generic failure message.
        try {
            FacilityRegisterInfo facilityRegisterInfo = checkLicAndDecode(licenseCode);
            log.debug("import license,facilityRegisterInfo is {}", facilityRegisterInfo);
            return checkRegisterInfoAndSave(facilityRegisterInfo);
        } catch (Exception e) {
            Result<Object> fail = Result.fail();
            log.error(e.getMessage(), e);
            fail.setMsg("授权文件错误，请检查授权文件是否正确！");
            return fail;
        }

    }

    /**
     * Takes one of two paths: update the registration with the lowest id when a usable
     * registration exists, or delete everything and insert the new one. Either way, a stored row
     * leads to the network check and registration send.
     */
    private Result checkRegisterInfoAndSave(FacilityRegisterInfo facilityRegisterInfo) {
        List<FacilityRegisterInfo> registerInfoList = facilityRegisterInfoService.getFacilityRegisterInfoList();
        FacilityRegisterInfo latestRegisterInfo = facilityRegisterInfoService.getFacilityRegisterInfo();
        log.debug("registerInfoList is {}, latestRegisterInfo is {}", registerInfoList, latestRegisterInfo);
        // 已经注册了相关信息，检查是否有变更信息
        if (!CollUtil.isEmpty(registerInfoList) && !Objects.isNull(latestRegisterInfo) && !StrUtil.isEmpty(latestRegisterInfo.getMqttAddrHost())) {
            boolean isChange = false;
            // The list is non-empty here, so getAsInt cannot fail. For ids 3, 7 and 5, row 3 is
            // kept and updated, and rows 7 and 5 are deleted below.
            int id = registerInfoList.stream().mapToInt(FacilityRegisterInfo::getId).min().getAsInt();
            FacilityRegisterInfo existingRegisterInfo = registerInfoList.stream().filter(r -> r.getId().equals(id)).findFirst().get();
            // Only a change of MQTT host, port or secret key counts as a change that triggers
            // initData. Differences in other fields are saved without clearing local data.
            if (!StrUtil.equals(existingRegisterInfo.getMqttAddrHost(), facilityRegisterInfo.getMqttAddrHost())
                    || !StrUtil.equals(existingRegisterInfo.getMqttAddrPort(), facilityRegisterInfo.getMqttAddrPort())
                    || !StrUtil.equals(existingRegisterInfo.getSecretKey(), facilityRegisterInfo.getSecretKey())) {
                isChange = true;
            }
            log.info("already has register, register min id: " + id);
            // Updates a copy carrying the retained id, leaving the decoded argument unchanged, and
            // sets the register code to 201 with message and expiration cleared.
            FacilityRegisterInfo registerInfo = BeanUtil.copyProperties(facilityRegisterInfo, FacilityRegisterInfo.class);
            registerInfo.setId(id);
            registerInfo.setRegisterCode(201);
            registerInfo.setRegisterMsg(null);
            registerInfo.setRegisterExpirationTime(null);
            Integer count = facilityRegisterInfoService.updateFacilityRegisterInfo(registerInfo);
            log.debug("update register info {} result is {}", registerInfo, count);
            // Removes every other row, so a single registration remains.
            if (registerInfoList.size() > 1) {
                // 清除其他注册分支
                cleanRegisterInfo(id, registerInfoList);
            }
            if (count > 0) {
                Result result = checkNetworkStatus(registerInfo);
                if (Objects.equals(ResultCodeEnum.FAIL.getCode(), result.getCode())) {
                    // Retaining id 998 deletes every listed row whose id is not 998. When the
                    // network check fails, this removes the row just updated as well.
                    cleanRegisterInfo(998, registerInfoList);
                }
                // Local data is reset only when connection settings changed. The network result is
                // returned either way.
                if (isChange) {
                    initData("importRegister");
                }
                return result;
            }
            return Result.fail("注册信息更新失败");
        }
        // 否则还没有注册
        facilityRegisterInfo.setRegisterCode(201);
        // Clears any leftover rows first, so the newly added record is the only registration.
        facilityRegisterInfoService.deleteFacilityRegisterInfo();
        Integer count = facilityRegisterInfoService.addFacilityRegisterInfo(facilityRegisterInfo);
        log.debug("no register info, add register info result is {}", count);
        if (count > 0) {
            Result result = checkNetworkStatus(facilityRegisterInfo);
            // Runs whether or not the network check passed, so local data is reset and MQTT
            // re-initialised from the newly stored registration.
            initData("importRegister");
            return result;
        }
        return Result.fail("注册信息存储失败");
    }

    /**
     * 初始化数据
     */
    @Override
    public void initData(String method) {
        // Each group of steps has its own try, so a failure is logged and later groups still run.
        // Inside a group, the first exception skips the rest of that group.
        try {
            omTaskHandler.deleteAllOmTask();
            omTaskService.deleteAllOmTaskRelevanceTable();
        } catch (Exception e) {
            log.error("---------------停止并删除任务信息失败---------------", e);
        }
        try {
            // "cancelRegister" deletes the installed-software records, and any other method
            // resyncs them.
            if (StrUtil.equals(method, "cancelRegister")) {
                softwareInstallService.deleteSoftwareInstall();
            } else {
                softwareInstallService.syncSoftwareInstall();
            }
        } catch (Exception e) {
            log.error("---------------同步装机软件失败---------------", e);
        }
        try {
            blackWhiteListStopHandler.stopBlackList();
            blackWhiteListStopHandler.stopWhiteList();
            portControlStopHandler.stopPortControlList();
            hardwareControlStopHandler.stopHardwareList();
            softwareTemplateService.deleteAllSoftwareTemplate();
            portControlService.deleteAllPortControl();
            hardwareStrategyService.deleteAllHardwareStrategy();
            strategyService.deleteAllStrategy();
            incidentRecallService.deleteAllIncidentRecall();
        } catch (Exception e) {
            log.error("---------------停止策略管控并删除相关数据失败---------------", e);
        }
        try {
            facilityAttrMonitorService.deleteAllfacilityAttrMonitor();
        } catch (Exception e) {
            log.error("---------------删除设备监测属性数据失败---------------", e);
        }
        // 初始化mqtt
        if (StrUtil.equals(method, "cancelRegister")) {
            // 删除注册信息
            facilityRegisterInfoService.deleteFacilityRegisterInfo();
        } else {
            FacilityRegisterInfo registerInfo = facilityRegisterInfoService.getFacilityRegisterInfo();
            if (Objects.nonNull(registerInfo)) {
                mqttServiceLauncher.reInitMqttClient();
            }
        }
    }

    /**
     * Any exception, such as a non-numeric port making parseInt throw, is logged and leaves the
     * flags false, giving the generic login-failure result. An unreachable server returns its own
     * message early.
     */
    private Result checkNetworkStatus(FacilityRegisterInfo registerInfo) {
        boolean isValidMqttAddr = false;
        boolean isValidFacility = false;
        boolean isValidSendRegister = false;
        try {
            log.debug("check network status, mqttAddrHost is {}, mqttAddrPort is {}", registerInfo.getMqttAddrHost(), registerInfo.getMqttAddrPort());
            isValidMqttAddr = VerificationUtil.isConnNetworkNormal(registerInfo.getMqttAddrHost(), Integer.parseInt(registerInfo.getMqttAddrPort()));
            if (!isValidMqttAddr) {
                return Result.fail("连接服务器失败，请检查网络后重试。");
            }
            // sendRegister returns false only when the signing algorithm is unavailable. Otherwise
            // it returns true once the message is handed to MqttService, without confirming
            // delivery.
            isValidSendRegister = sendRegister(registerInfo);
        } catch (Exception e) {
            log.error("check network status error.", e);
        }
        if (isValidMqttAddr && isValidSendRegister) {
            return Result.ok(registerInfo).msg("以成功导入授权文件，正在等待管家激活验证");
        }
        return Result.fail("登录失败，请检查网络及文件，并重新导入。");
    }

    /**
     * Deletes every row in the list whose id differs from the one given. Rows already deleted
     * earlier are simply passed to the delete call again.
     */
    private void cleanRegisterInfo(int id, List<FacilityRegisterInfo> registerInfoList) {
        log.debug("clean register info, retain id is {}, delete registerInfoList is {}", id, registerInfoList);
        registerInfoList.stream().filter(i -> !i.getId().equals(id)).forEach(i -> {
            facilityRegisterInfoService.deleteFacilityRegisterInfoById(i.getId());
        });
    }

    /**
     * 解码 授权码
     */
    public FacilityRegisterInfo checkLicAndDecode(String lic) throws RuntimeException {
        // Returns null for a blank license or a failed signature check, and throws
        // RuntimeException for malformed input or a failed decryption. The verifier is built from
        // RSA_PUB_KEY before the blank check.
        FacilityRegisterInfo licenseBean = null;
        // 公钥 验签
        Sign signVerifyInstance = SecureUtil.sign(SignAlgorithm.SHA512withRSA, null, RSA_PUB_KEY);
        if (StrUtil.isBlank(lic)) {
            log.debug("lic is blank");
            return licenseBean;
        }
        try {
            // The license is laid out as: 16-character AES key, 3 hex digits giving the length of
            // the encrypted data, the encrypted data, then a hex signature. For example, "0a0" at
            // positions 16–18 means 160 characters of data at 19–178, with the signature from 179
            // to the end.
            String aesKey = lic.substring(0, 16);
            log.debug("key read, length is {}", aesKey.length());
            // 加密数据长度
            int encDataLength = Integer.parseInt(lic.substring(16, 19), 16);
            // 加密数据
            String encData = lic.substring(19, 19 + encDataLength);
            // 16进制签名
            String sign = lic.substring(19 + encDataLength);
            // 验签
            if (!signVerifyInstance.verify(encData.getBytes(StandardCharsets.UTF_8), HexUtil.decodeHex(sign))) {
                log.debug("verify is not pass");
                return licenseBean;
            }
            // 验签通过了
            String data = SecureUtil.aes(aesKey.getBytes(StandardCharsets.UTF_8)).decryptStr(encData);
            licenseBean = JSONUtil.toBean(data, FacilityRegisterInfo.class);
            log.info("licenseBean is {}", licenseBean);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException(e.getMessage());
        }
        return licenseBean;
    }

    /***
     * 发送注册消息
     */
    public Boolean sendRegister(FacilityRegisterInfo facilityRegisterInfo) {
        // The device identifier is the BIOS serial number followed by the disk serial number. It
        // is sent in the message data and also fed into the signature.
        String biosSerialNumber = CommandLineCaptureUtils.getBiosSerialNumber();
        String diskSerialNumber = CommandLineCaptureUtils.getDiskSerialNumber();
        log.info("diskSerialNumber:{}", diskSerialNumber);
        String deviceIdentifier = biosSerialNumber + diskSerialNumber;
        log.info("deviceIdentifier:{}", deviceIdentifier);

        // The same timestamp is used both in the signature and as the message createTime.
        long timestamp = System.currentTimeMillis();
        String sign;
        try {
            // The salted SHA-256 sign combines product id, facility code, secret key, the literal
            // "salt", the device identifier and the timestamp.
            sign = SaltedSHA256Util.generateSign(Long.toString(facilityRegisterInfo.getProductId()), facilityRegisterInfo.getFacilityCode(), facilityRegisterInfo.getSecretKey(), "salt", deviceIdentifier, timestamp);
        } catch (NoSuchAlgorithmException e) {
            log.error("生成盐加密校验值失败：", e);
            return false;
        }

        Map<String, Object> data = MapUtil.builder(new HashMap<String, Object>())
                .put("tenantId", facilityRegisterInfo.getTenantId())
                .put("productId", facilityRegisterInfo.getProductId())
                .put("deviceId", facilityRegisterInfo.getFacilityCode())
                .put("secret", facilityRegisterInfo.getSecretKey())
                .put("deviceIdentifier", deviceIdentifier)
                .put("clientVersion", clientVersion)
                .build();

        MqttStandardMessage mqttStandardMessage = MqttStandardMessage.builder()
                .functionItem("register")
                .subFunctionItem("")
                .createTime(timestamp)
                .sign(sign)
                .ID(UUID.randomUUID().toString())
                .data(data)
                .build();
        // Converts the message to JSON, keeping null fields and field order, before it is turned
        // into key-value entries for MqttService.
        JSONObject message = JSONUtil.parseObj(mqttStandardMessage, false, true);
        log.debug("sendRegister  message created, createTime is {}", timestamp);
        // Registration info goes along with the message, so MqttService can act on the
        // registration being updated.
        mqttService.onDeviceRegisterUpdate(JsonTools.getKvEntries(JsonTools.fromString(JSONUtil.toJsonStr(message))), facilityRegisterInfo);
        return true;
    }

    /***
     * 发送属性规范
     */
    public void sendAttributesSpecifications() {
        // Delegates to AttrReportTask, which sends the attribute specifications.
        attrReportTask.sendAttributesSpecifications();
    }
}

/*
 * Persists the device registration record through the mapper and, on every add or update, syncs
 * the remote-config flag and reapplies local policies to match the record's registration status.
 * updateConfig turns the register code into a "1" or "0" flag, stores it under remoteConfigEnabled
 * and passes it to updateScheduler. When local config is enabled, updateScheduler reloads the
 * local config, rebuilds the hardware port rules and reruns the whitelist and endpoint monitor
 * jobs. Reads and deletes go straight to the mapper and leave configuration untouched.
 */
package com.dortavel.ipcbutlerwindows.service.impl;

import cn.hutool.json.JSONArray;

import com.dortavel.ipcbutlercommon.context.ApplicationContext;
import com.dortavel.ipcbutlercommon.entity.LocalConfigVo;
import com.dortavel.ipcbutlercommon.entity.enums.FacilityRegisterStatus;
import com.dortavel.ipcbutlercommon.incident.entity.HwPortControllerDto;
import com.dortavel.ipcbutlercommon.incident.job.ApqControlJob;
import com.dortavel.ipcbutlercommon.incident.job.WhiteListControlJob;
import com.dortavel.ipcbutlercommon.incident.job.monitor.ApqEndpointMonitorJob;
import com.dortavel.ipcbutlercommon.incident.utils.HwPortControllerUtil;
import com.dortavel.ipcbutlercommon.service.IFacilityRegisterInfoService;
import com.dortavel.ipcbutlercommon.service.IpcButlerConfigService;
import com.dortavel.ipcbutlercommon.vo.register.FacilityRegisterInfo;
import com.dortavel.ipcbutlerwindows.mapper.FacilityRegisterInfoMapper;

import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class FacilityRegisterInfoServiceImpl implements IFacilityRegisterInfoService {
    private final static Logger log = LoggerFactory.getLogger(FacilityRegisterInfoServiceImpl.class);
    @Resource
    private FacilityRegisterInfoMapper facilityRegisterInfoMapper;

    @Resource
    private IpcButlerConfigService butlerConfigService;
    @Resource
    private WhiteListControlJob whiteListJob;
    @Resource
    private ApqEndpointMonitorJob apqEndpointMonitorJob;
    @Resource
    private ApqControlJob apqControlJob;

    @Override
    public FacilityRegisterInfo getFacilityRegisterInfoById(Integer id) {
        return facilityRegisterInfoMapper.getFacilityRegisterInfoById(id);
    }

    @Override
    public FacilityRegisterInfo getFacilityRegisterInfo() {
        return facilityRegisterInfoMapper.getFacilityRegisterInfo();
    }

    @Override
    public List<FacilityRegisterInfo> getFacilityRegisterInfoList() {
        return facilityRegisterInfoMapper.getFacilityRegisterInfoList();
    }

    @Override
    public Integer addFacilityRegisterInfo(FacilityRegisterInfo facilityRegisterInfo) {
        // Config and policies are updated before the row is written, so they already reflect the
        // new status even if the insert then fails.
        updateConfig(facilityRegisterInfo);
        return facilityRegisterInfoMapper.addFacilityRegisterInfo(facilityRegisterInfo);
    }

    @Override
    public Integer updateFacilityRegisterInfo(FacilityRegisterInfo facilityRegisterInfo) {
        updateConfig(facilityRegisterInfo);
        return facilityRegisterInfoMapper.updateFacilityRegisterInfo(facilityRegisterInfo);
    }

    @Override
    public Integer deleteFacilityRegisterInfoById(Integer id) {
        return facilityRegisterInfoMapper.deleteFacilityRegisterInfoById(id);
    }

    /**
     * Deleting does not reset remoteConfigEnabled or reapply any policy.
     */
    @Override
    public void deleteFacilityRegisterInfo() {
        facilityRegisterInfoMapper.deleteFacilityRegisterInfo();
    }

    /**
     * Derives the remote flag from the record being saved, not from what is already stored.
     */
    private void updateConfig(FacilityRegisterInfo facilityRegisterInfo) {

        // 更新本地管理策略
        // 校验设备注册是否成功
        String remoteEnabled;
        // Objects.equals is null-safe, so a record with no register code gets "0", as does any
        // code other than SUCCESS.
        if (Objects.equals(facilityRegisterInfo.getRegisterCode(), FacilityRegisterStatus.SUCCESS.getCode())) {
            remoteEnabled = "1";
        } else {
            remoteEnabled = "0";
        }

        butlerConfigService.updateValByKey("remoteConfigEnabled", remoteEnabled);

        // 重置本地策略
        updateScheduler(remoteEnabled);


    }

    private void updateScheduler(String remoteEnabled) {
        // When local config is disabled, only the flag is stored and no policy is reapplied.
        if (ApplicationContext.isLocalConfigEnable()) {
            try {

                // 读取本地配置
                LocalConfigVo localConfig = butlerConfigService.getLocalConfig();

                // 硬件管理配置
                JSONArray hwControlConditions = localConfig.getHardwareConfig().getCondition();
                List<HwPortControllerDto> hwPortControllerDtos = HwPortControllerUtil.adapterLocalConfigConditionToHwDtos(hwControlConditions);
                // With remote config on, every converted rule gets doType 0 before being applied;
                // with it off, the rules are applied as the local config defines them.
                if ("1".equals(remoteEnabled)) {
                    hwPortControllerDtos.stream().forEach(hwPortControllerDto -> {
                        hwPortControllerDto.setDoType(0);
                    });
                }
                HwPortControllerUtil.handlingHardwareControlPolicies(hwPortControllerDtos);

                // 白名单配置
                this.whiteListJob.doWhiteListControl();

                // 端点监控配置
                this.apqEndpointMonitorJob.doEndpointMonitor();
            } catch (Exception e) {
                // Any failure, such as a null hardware config section, is only logged, so the
                // calling add or update still writes the record, but the steps after the failing
                // one are skipped.
                log.error("重置本地策略失败", e);
            }
        }
    }

}

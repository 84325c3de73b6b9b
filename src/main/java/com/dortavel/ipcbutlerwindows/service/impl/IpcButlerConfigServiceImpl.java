/*
 * Keeps a key/value configuration table and the shared in-memory config cache in step, and applies
 * locally entered hardware, software and attribute-monitor settings through RpcCommandHandler
 * beans. Every write goes through updateByPrimaryKey, directly or via updateValByKey, and each
 * write reloads the whole table into ApplicationContext's config cache. getLocalConfig reads three
 * stored strategies and decodes each one's JSON params into the view object. configLocal runs only
 * while remote config is off and local config is on. It wraps each supplied section in a message
 * with request id 0 and business id "local", then passes that message to the matching handler.
 */
package com.dortavel.ipcbutlerwindows.service.impl;

import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.context.ApplicationContext;
import com.dortavel.ipcbutlercommon.entity.IpcButlerConfig;
import com.dortavel.ipcbutlercommon.entity.LocalConfigVo;
import com.dortavel.ipcbutlercommon.entity.Strategy;
import com.dortavel.ipcbutlercommon.incident.entity.EndpointMonitorConfig;
import com.dortavel.ipcbutlercommon.incident.entity.enums.RemoteRpcTask;
import com.dortavel.ipcbutlercommon.incident.handle.RpcCommandHandler;
import com.dortavel.ipcbutlercommon.mqttservice.entity.data.MqttRpcDataMessage;
import com.dortavel.ipcbutlercommon.service.IStrategyService;
import com.dortavel.ipcbutlercommon.service.IpcButlerConfigService;
import com.dortavel.ipcbutlerwindows.mapper.IpcButlerConfigMapper;

import java.util.HashMap;
import java.util.List;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class IpcButlerConfigServiceImpl implements IpcButlerConfigService {
    @Resource
    private IpcButlerConfigMapper ipcButlerConfigMapper;
    @Resource
    private IStrategyService strategyService;
    @Resource
    @Qualifier("blackWhiteListStartHandler")
    private RpcCommandHandler blackWhiteListStartHandler;
    @Resource
    @Qualifier("endpointMonitorStartHandler")
    private RpcCommandHandler endpointMonitorStartHandler;
    @Resource
    @Qualifier("hardwareControlStartHandler")
    private RpcCommandHandler hardwareControlStartHandler;

    @Override
    public List<IpcButlerConfig> selectAll() {
        return ipcButlerConfigMapper.selectAll();
    }

    public IpcButlerConfig selectByKey(String key) {
        return ipcButlerConfigMapper.selectByKey(key);
    }


    /**
     * Returns the mapper's count. The cache is refreshed after every call, even when the count is
     * 0, because the refresh rereads the full table rather than patching one entry.
     */
    public int updateByPrimaryKey(IpcButlerConfig record) {
        int i = ipcButlerConfigMapper.updateByPrimaryKey(record);
        //更新缓存
        updateAppContextConfigCache();

        return i;
    }


    @Override
    public void updateAppContextConfigCache() {
        // Each row becomes a one-entry map and the maps are merged with putAll, so for a duplicate
        // key the later row in selectAll order wins. For example, rows (a,1),(b,2),(a,3) give
        // {a=3,b=2}.
        HashMap<String, Object> hashMap = this.selectAll().stream()
                .map(c -> new HashMap<String, Object>() {{
                    put(c.getKey(), c.getValue());
                }})
                .collect(HashMap::new, HashMap::putAll, HashMap::putAll);
        log.info("更新全局状态：{}", hashMap);
        // The cache is replaced as a whole, so keys no longer in the table also drop out of the
        // cache.
        ApplicationContext.setConfigCache(hashMap);
    }

    @Override
    public int updateValByKey(String key, String val) {
        // Only updates an existing row and never inserts one for a new key.
        IpcButlerConfig config = selectByKey(key);
        config.setValue(val);
        return updateByPrimaryKey(config);
    }

    @Override
    public LocalConfigVo getLocalConfig() {
        // Each strategy stores a serialized MqttRpcDataMessage whose params field is itself JSON,
        // so every section is decoded twice. The method names must match the stored strategies
        // exactly.
        Strategy hardwareStrategy = strategyService.getStrategyByMethod("controll_local");
        MqttRpcDataMessage hardwareConfigMsg = JSONUtil.toBean(hardwareStrategy.getMqttRpcDataMessage(), MqttRpcDataMessage.class);
        LocalConfigVo.HardwareConfig hardwareConfig = JSONUtil.toBean(hardwareConfigMsg.getParams(), LocalConfigVo.HardwareConfig.class);

        Strategy softwareStrategy = strategyService.getStrategyByMethod("WhiteList_local");
        MqttRpcDataMessage softwareConfigMsg = JSONUtil.toBean(softwareStrategy.getMqttRpcDataMessage(), MqttRpcDataMessage.class);
        LocalConfigVo.SoftwareConfig softwareConfig = JSONUtil.toBean(softwareConfigMsg.getParams(), LocalConfigVo.SoftwareConfig.class);

        Strategy attrMonitorStrategy = strategyService.getStrategyByMethod("attrMonitor_local");
        MqttRpcDataMessage attrMonitorMsg = JSONUtil.toBean(attrMonitorStrategy.getMqttRpcDataMessage(), MqttRpcDataMessage.class);
        // Attribute-monitor params hold a JSON array, so they are decoded as a list rather than a
        // single bean.
        List<EndpointMonitorConfig> attrMonitorConfig = JSONUtil.toList(attrMonitorMsg.getParams(), EndpointMonitorConfig.class);

        return LocalConfigVo.builder()
                .hardwareConfig(hardwareConfig)
                .softwareConfig(softwareConfig)
                .attrMonitors(attrMonitorConfig)
                .build();
    }


    @Override
    public LocalConfigVo configLocal(LocalConfigVo localConfigVo) throws Exception {

        // Local edits are accepted only when remote config is disabled and local config is
        // enabled. Any other combination throws, and the message tells the user to change settings
        // on the platform instead.
        if (!ApplicationContext.isRemoteConfigEnable() && ApplicationContext.isLocalConfigEnable()) {

            List<EndpointMonitorConfig> attrMonitors = localConfigVo.getAttrMonitors();
            LocalConfigVo.HardwareConfig hardwareConfig = localConfigVo.getHardwareConfig();
            LocalConfigVo.SoftwareConfig softwareConfig = localConfigVo.getSoftwareConfig();



            // Sections are applied one at a time in this order, and a null section is skipped,
            // which allows partial updates. If a handler throws, the sections before it stay
            // applied and the ones after it are not run. The input object is returned unchanged.
            if (attrMonitors != null) {
                handlerAttrMonitorAndSave(attrMonitors);
            }

            if (hardwareConfig != null) {
                handlerHardwareAndSave(hardwareConfig);
            }
            if (softwareConfig != null) {
                handlerSoftwareAndSave(softwareConfig);
            }
        } else {
            throw new RuntimeException("当前设备已经连入大管家平台，以获取平台下发策略执行，如需修改，请在大管家上进行配置。");
        }
        return localConfigVo;
    }


    private void handlerSoftwareAndSave(LocalConfigVo.SoftwareConfig softwareConfig) {
        // Params are serialized back to JSON, the same form getLocalConfig decodes. sendTime is
        // the current epoch milliseconds.
        final MqttRpcDataMessage localSoftwareConfigMsg = MqttRpcDataMessage.builder()
                .requestId(0)
                .bizRequestId("local")
                .method(RemoteRpcTask.WHITE_LIST_START.getMethod())
                .sendTime(System.currentTimeMillis())
                .params(JSONUtil.toJsonStr(softwareConfig))
                .build();
        blackWhiteListStartHandler.handle(localSoftwareConfigMsg.getRequestId(), localSoftwareConfigMsg.getBizRequestId(), localSoftwareConfigMsg, null);
    }

    private void handlerHardwareAndSave(LocalConfigVo.HardwareConfig hardwareConfig) {
        // Same message shape as the software path, but with the hardware-control method and the
        // hardware section as params.
        final MqttRpcDataMessage localHardwareConfigMsg = MqttRpcDataMessage.builder()
                .requestId(0)
                .bizRequestId("local")
                .method(RemoteRpcTask.HARDWARE_CONTROL_START.getMethod())
                .sendTime(System.currentTimeMillis())
                .params(JSONUtil.toJsonStr(hardwareConfig))
                .build();
        hardwareControlStartHandler.handle(localHardwareConfigMsg.getRequestId(), localHardwareConfigMsg.getBizRequestId(), localHardwareConfigMsg, null);

    }


    private void handlerAttrMonitorAndSave(List<EndpointMonitorConfig> attrMonitors) {
        // The whole monitor list is sent as a single JSON array in one message, not one message
        // per monitor.
        final MqttRpcDataMessage localAttrMonitorConfigMsg = MqttRpcDataMessage.builder()
                .requestId(0)
                .bizRequestId("local")
                .method(RemoteRpcTask.ATTR_MONITOR_START.getMethod())
                .sendTime(System.currentTimeMillis())
                .params(JSONUtil.toJsonStr(attrMonitors))
                .build();
        endpointMonitorStartHandler.handle(localAttrMonitorConfigMsg.getRequestId(), localAttrMonitorConfigMsg.getBizRequestId(), localAttrMonitorConfigMsg, null);
    }


}

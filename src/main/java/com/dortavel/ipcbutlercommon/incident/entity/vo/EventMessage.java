/*
 * An event message in method/params form. The four-argument constructor sets method to "event" and
 * params to an EventMessageDetail. report first stores the event through the incident recall
 * service, then serializes the whole message to JSON, converts it into key/value entries and sends
 * them as device attribute updates over MQTT. EventMessageDetail is itself a map, whose fields
 * init copies into its entries.
 */
package com.dortavel.ipcbutlercommon.incident.entity.vo;

import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.entity.enums.IncidentLevelEnum;
import com.dortavel.ipcbutlercommon.mqttservice.MqttService;
import com.dortavel.ipcbutlercommon.mqttservice.utils.JsonTools;
import com.dortavel.ipcbutlercommon.service.IIncidentRecallService;

import java.util.HashMap;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 事件消息：记录为事件召回，并通过 MQTT 上报
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EventMessage {

    private static final Logger log = LoggerFactory.getLogger(EventMessage.class);

    private String method;
    private Object params;

    public EventMessage(String identifier, String name, String outlierDesc, IncidentLevelEnum level) {
        // The detail starts with no map entries; its fields reach the map only when init is
        // called.
        this("event", new EventMessageDetail(identifier, name, outlierDesc, level));
    }

    /**
     * 记录事件召回并上报平台（未连接时 MQTT 服务丢弃）
     */
    public void report(MqttService mqttService, IIncidentRecallService incidentRecallService) {
        // Recording happens first and outside the try, so a failure there propagates and nothing
        // is sent. A failed send is only logged and does not undo the record.
        incidentRecallService.addIncidentRecall(this);
        log.info("事件: {}", params);
        try {
            mqttService.onDeviceAttributesUpdate(JsonTools.getKvEntries(JsonTools.fromString(JSONUtil.toJsonStr(this))));
        } catch (Exception e) {
            log.error("上报事件失败", e);
        }
    }

    /**
     * Because the class extends HashMap, its map entries are separate from these Java fields until
     * init copies them over.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    public static class EventMessageDetail extends HashMap<String, Object> {
        private String reportIncidentIdentifier;
        private String reportIncidentName;
        private String outlierDesc;
        private IncidentLevelEnum reportIncidentLevel;

        /**
         * 把事件字段放入消息体，补上采集时间
         */
        public void init() {
            put("reportIncidentIdentifier", reportIncidentIdentifier);
            put("reportIncidentName", reportIncidentName);
            put("outlierDesc", outlierDesc);
            // The level is stored as its number (2 or 3), or as null when no level was given.
            put("reportIncidentLevel", reportIncidentLevel == null ? null : reportIncidentLevel.getLevel());
            // putIfAbsent keeps a collectionTime that was already set, so calling init again
            // leaves it unchanged while the other four keys are overwritten with the current field
            // values.
            putIfAbsent("collectionTime", System.currentTimeMillis());
        }
    }
}

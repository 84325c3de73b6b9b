/*
 * Converts between JSON text, Jackson trees and byte arrays through one shared ObjectMapper.
 * Jackson's checked parse and write errors become IllegalArgumentException, so callers need no try
 * blocks.
 */
package com.dortavel.ipcbutlercommon.mqttservice.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * MQTT 消息 JSON 工具
 */
public final class JsonTools {

    /**
     * A single mapper serves every call, which works because an ObjectMapper is thread-safe once
     * configured, and none is configured here.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonTools() {
    }

    /**
     * 字符串转 JSON 树
     */
    public static JsonNode fromString(String json) {
        try {
            return MAPPER.readTree(json);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("非法的 JSON: " + json, e);
        }
    }

    /**
     * JSON 对象的键值项（保持顺序）
     */
    public static Map<String, JsonNode> getKvEntries(JsonNode node) {
        Map<String, JsonNode> entries = new LinkedHashMap<>();
        // Copies the object's fields into a LinkedHashMap in document order. For a non-object node
        // such as an array or a text value, fields() yields nothing, so the map comes back empty.
        node.fields().forEachRemaining(e -> entries.put(e.getKey(), e.getValue()));
        return entries;
    }

    /**
     * 对象转 JSON 字节
     */
    public static byte[] toBytes(Object value) {
        try {
            return MAPPER.writeValueAsBytes(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}

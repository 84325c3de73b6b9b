/*
 * Turns a map of collected values into an insertion-ordered map of attribute contents. It drops
 * null values and drops contents whose attrData is null. The specifications and running entry
 * points both delegate to the same private format method, so they behave identically and differ
 * only in who calls them. createFacilityAttrContentList wraps a whole map as the value of a single
 * detail.
 */
package com.dortavel.ipcbutlercommon.attributes.utils;

import com.dortavel.ipcbutlercommon.attributes.entity.FacilityAttrContent;
import com.dortavel.ipcbutlercommon.attributes.entity.FacilityAttrDetail;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * 采集数据 -> 设备属性内容
 */
public class FormatAttributesUtil {

    private FormatAttributesUtil() {
    }

    /**
     * 规格属性（12小时一次）
     */
    public static Map<String, FacilityAttrContent> formatSpecificationsAttributes(Map<String, Object> data) {
        return format(data);
    }

    /**
     * 运行属性（30秒一次）
     */
    public static Map<String, FacilityAttrContent> formatRunningAttributes(Map<String, Object> data) {
        return format(data);
    }

    /**
     * 键值对作为一条明细
     */
    public static <T> List<FacilityAttrDetail> createFacilityAttrContentList(Map<String, T> map) {
        // The returned list is immutable and has exactly one element, whose value is the given
        // map.
        return Collections.singletonList(FacilityAttrDetail.builder().value(map).build());
    }

    /**
     * 值为空的属性不要；已是属性内容的保留，其余作为概要值
     */
    private static Map<String, FacilityAttrContent> format(Map<String, Object> data) {
        // LinkedHashMap keeps the input map's iteration order in the result.
        Map<String, FacilityAttrContent> attributes = new LinkedHashMap<>();
        data.forEach((key, value) -> {
            // A value that is already a FacilityAttrContent is passed through only when its
            // attrData is set; otherwise its key is left out. For example, {"cpu": 12, "mem":
            // null} yields only cpu, wrapped with attrData 12.
            if (value instanceof FacilityAttrContent) {
                if (Objects.nonNull(((FacilityAttrContent) value).getAttrData())) {
                    attributes.put(key, (FacilityAttrContent) value);
                }
            } else if (Objects.nonNull(value)) {
                attributes.put(key, FacilityAttrContent.builder().attrData(value).build());
            }
        });
        return attributes;
    }
}

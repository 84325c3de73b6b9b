/*
 * One per-record entry of an attribute, keyed by recordId, whose value may be a scalar or a map.
 */
package com.dortavel.ipcbutlercommon.attributes.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 设备属性的一条明细：recordId 为记录名（如网卡名、分区名），value 为值或键值对
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FacilityAttrDetail {
    private String recordId;
    private Object value;
}

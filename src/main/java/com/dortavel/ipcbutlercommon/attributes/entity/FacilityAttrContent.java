/*
 * Value of one attribute as a summary in attrData, such as a joined string or a maximum, plus
 * optional per-record details.
 */
package com.dortavel.ipcbutlercommon.attributes.entity;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 设备属性内容：attrData 为概要值，attrDetails 为明细
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FacilityAttrContent {
    private Object attrData;
    private List<FacilityAttrDetail> attrDetails;
}

/*
 * A device attribute row with name, identifier, key, unit, data and details as strings, plus the
 * time of its last upsert. children makes it a tree in which each child is another FacilityAttr.
 */
package com.dortavel.ipcbutlercommon.entity;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 设备属性记录（表 facility_attr），children 为下级属性
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FacilityAttr {
    private Integer id;
    private String attrName;
    private String attrIdentifier;
    private String key;
    private String dataUnit;
    private Long upsertTime;
    private String attrData;
    private String attrDetails;
    private List<FacilityAttr> children;
}

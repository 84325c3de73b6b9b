/*
 * Incident alert levels, each carrying its number: 2 for middle and 3 for high.
 */
package com.dortavel.ipcbutlercommon.entity.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 事件告警等级
 */
@Getter
@AllArgsConstructor
public enum IncidentLevelEnum {
    MIDDLE(2),
    HIGH(3);

    private final Integer level;
}

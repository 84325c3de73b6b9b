/*
 * Value types of device attributes; the two sets sort them into trend-chart numbers and pie-chart
 * values, and JSON falls in neither set.
 */
package com.dortavel.ipcbutlercommon.attributes.entity;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * 设备属性的数据类型
 */
public enum FacilityAttrDataType {
    JSON, BOOLEAN, DOUBLE, LONG, STRING;

    /**
     * 数值类型：走势图（折线图）
     */
    public static final Set<FacilityAttrDataType> TREND_ATTR_DATA_TYPE = Collections.unmodifiableSet(EnumSet.of(DOUBLE, LONG));

    /**
     * 其余非JSON类型：统计图（饼图）
     */
    public static final Set<FacilityAttrDataType> STATISTIC_ATTR_DATA_TYPE = Collections.unmodifiableSet(EnumSet.of(BOOLEAN, STRING));
}

/*
 * Names the values cached on each 30-second collection: each constant pairs the map key used by
 * FacilityAttrInfoBuildUtil.buildFacilityAttrData with the FacilityAttrDataType of the value
 * stored under that key.
 */
package com.dortavel.ipcbutlercommon.attributes.entity;

import lombok.Getter;

/**
 * 每30秒采集到缓存的数据项
 */
@Getter
public enum CollectItems {
    CPU_LOAD("cpuLoad", FacilityAttrDataType.DOUBLE),
    CPU_FREQUENCY("cpuFrequency", FacilityAttrDataType.DOUBLE),
    CPU_TEMP("cpuTemp", FacilityAttrDataType.LONG),
    MEMORY_OCCUPY_RATE("memoryOccupyRate", FacilityAttrDataType.DOUBLE),
    MEMORY_CAP("memoryCap", FacilityAttrDataType.STRING),
    DISK_CAP("diskCap", FacilityAttrDataType.JSON),
    DISK_FREE("diskFree", FacilityAttrDataType.JSON),
    PnPDrivers("PnPDrivers", FacilityAttrDataType.JSON);

    private final String itemName;
    private final FacilityAttrDataType dataType;

    CollectItems(String itemName, FacilityAttrDataType dataType) {
        this.itemName = itemName;
        this.dataType = dataType;
    }

    /**
     * Linear scan by exact, case-sensitive key; an unknown or null identifier gives null, so
     * callers must check the result before use.
     */
    public static CollectItems getCollectItemByIdentifier(String identifier) {
        for (CollectItems item : values()) {
            if (item.itemName.equals(identifier)) {
                return item;
            }
        }
        return null;
    }
}

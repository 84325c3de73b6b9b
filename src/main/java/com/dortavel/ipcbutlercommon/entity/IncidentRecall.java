/*
 * A stored incident for later review: event name, anomaly description, time of occurrence and a
 * numeric alert level.
 */
package com.dortavel.ipcbutlercommon.entity;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 事件回溯
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class IncidentRecall {
    private Integer id;
    /** 事件名称 */
    private String name;
    /** 异常描述 */
    private String outlierDesc;
    /** 发生时间 */
    private Date upsertTime;
    /** 告警等级 */
    private Integer warningLevel;
}

/*
 * Query windows for attribute history: each constant holds a span and a sample step in
 * milliseconds, and getTimeField turns a span into a window ending now.
 */
package com.dortavel.ipcbutlercommon.attributes.entity;

import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;

/**
 * 查询历史属性的时间周期：span 为周期长度，timeStep 为走势图取样间隔（毫秒）
 */
@Getter
public enum TimePeriods {
    /**
     * FIFTEEN_MINUTES spans 900,000 ms at a 30,000 ms step, giving 30 samples; ONE_HOUR also gives
     * 30 and ONE_DAY gives 48.
     */
    FIFTEEN_MINUTES(TimeUnit.MINUTES.toMillis(15), TimeUnit.SECONDS.toMillis(30)),
    ONE_HOUR(TimeUnit.HOURS.toMillis(1), TimeUnit.MINUTES.toMillis(2)),
    ONE_DAY(TimeUnit.DAYS.toMillis(1), TimeUnit.MINUTES.toMillis(30)),
    SEVEN_DAYS(TimeUnit.DAYS.toMillis(7), TimeUnit.HOURS.toMillis(3)),
    FIFTEEN_DAYS(TimeUnit.DAYS.toMillis(15), TimeUnit.HOURS.toMillis(6));

    private final long span;
    private final long timeStep;

    TimePeriods(long span, long timeStep) {
        this.span = span;
        this.timeStep = timeStep;
    }

    /**
     * @return 当前时间减去周期长度 至 当前时间
     */
    public static TimeField getTimeField(TimePeriods period) {
        // Both ends come from one clock reading, so the window is exactly span wide.
        long now = System.currentTimeMillis();
        return new TimeField(now - period.getSpan(), now);
    }

    @Data
    @AllArgsConstructor
    public static class TimeField {
        private Long beginTime;
        private Long endTime;
    }
}

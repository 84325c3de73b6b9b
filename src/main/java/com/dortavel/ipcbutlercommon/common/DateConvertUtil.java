/*
 * Formats a millisecond timestamp as text with a Hutool date pattern.
 */
package com.dortavel.ipcbutlercommon.common;

import cn.hutool.core.date.DateUtil;

/**
 * 时间转换工具
 */
public class DateConvertUtil {

    private DateConvertUtil() {
    }

    /**
     * 毫秒时间戳按格式转为字符串
     */
    public static String parseLongToDateStr(long time, String pattern) {
        // Any pattern Hutool accepts can be used, such as yyyy-MM-dd HH:mm:ss.
        return DateUtil.format(DateUtil.date(time), pattern);
    }
}

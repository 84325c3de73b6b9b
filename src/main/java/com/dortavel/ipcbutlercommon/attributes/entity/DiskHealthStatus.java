/*
 * Three health grades for a disk, from good through caution to fault.
 */
package com.dortavel.ipcbutlercommon.attributes.entity;

/**
 * 硬盘健康状态：良好、警告（有SMART异常项）、故障（自检未通过）
 */
public enum DiskHealthStatus {
    GOOD, CAUTION, FAULT
}

/*
 * System settings, here only the directory where files delivered by operation tasks are placed.
 */
package com.dortavel.ipcbutlercommon.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 系统设置
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SysSetting {
    private Integer id;
    /** 运维任务下发文件存放目录（相对路径时位于程序目录下） */
    private String issueFilePath;
}

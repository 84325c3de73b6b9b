/*
 * Record of one resource file download for an operation task: the task sn, the file name, progress
 * from 0 to 100, and start and finish times.
 */
package com.dortavel.ipcbutlercommon.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 运维资源下载记录
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OmTaskDownloadDetailRecordDto {
    private Integer id;
    private String sn;
    private String fileName;
    /**
     * 下载进度（0-100）
     */
    private Integer progress;
    private Long fileDownloadStartTime;
    private Long fileDownloadFinishTime;
}

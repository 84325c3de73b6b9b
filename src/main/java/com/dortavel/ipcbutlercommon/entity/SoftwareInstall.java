/*
 * Entry for an installable software package: file name, size, version, download URL, description
 * and creator details. keyWord only carries a search term.
 */
package com.dortavel.ipcbutlercommon.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 装机软件
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SoftwareInstall {
    private Integer id;
    private String fileName;
    private String fileSize;
    private String version;
    private String fileUrl;
    private String description;
    private String createdBy;
    private String createdTime;
    /** 查询关键字（非表字段） */
    private String keyWord;
}

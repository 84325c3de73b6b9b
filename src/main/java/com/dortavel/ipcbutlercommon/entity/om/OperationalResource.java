package com.dortavel.ipcbutlercommon.entity.om;

import lombok.Data;

/**
 * 运维资源文件
 */
@Data
public class OperationalResource {
    /**
     * 文件名（下载到模板目录下）
     */
    private String fileName;

    /**
     * 下载地址
     */
    private String url;
}

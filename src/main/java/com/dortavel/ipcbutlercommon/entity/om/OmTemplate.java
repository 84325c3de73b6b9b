package com.dortavel.ipcbutlercommon.entity.om;

import java.util.List;

import lombok.Data;

/**
 * 运维模板
 */
@Data
public class OmTemplate {
    /**
     * 模板编码（资源目录：issueFilePath/模板编码）
     */
    private String code;

    /**
     * 执行的脚本（资源中的文件名），为空时只下发资源
     */
    private String scriptFileName;

    /**
     * 资源文件
     */
    private List<OperationalResource> voList;
}

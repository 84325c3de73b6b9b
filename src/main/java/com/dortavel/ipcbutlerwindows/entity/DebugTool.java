package com.dortavel.ipcbutlerwindows.entity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import lombok.Data;
import nonapi.io.github.classgraph.json.Id;

/**
 * (DebugTool)实体类
 */
@ApiModel("调试工具")
@Data
public class DebugTool implements Serializable {
    /**
     * ID
     */
    @Id
    @ApiModelProperty("ID")
    private Integer id;

    /**
     * 工具名
     */
    @ApiModelProperty("工具名")
    private String toolName;

    /**
     * 工具图标
     */
    @ApiModelProperty("工具图标")
    private String toolIcon;

    /**
     * 工具程序路径
     */
    @ApiModelProperty("工具程序路径")
    private String toolProgramPath;
}

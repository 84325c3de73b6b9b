/*
 * Holds one snapshot of device metrics as a tree: machine-wide CPU and memory readings at the top,
 * a list of physical disks below, and each physical disk's logical disks under that. Lombok
 * generates the builders and accessors, and the Swagger annotations describe each field for API
 * docs.
 */
package com.dortavel.ipcbutlerwindows.entity.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Builder;
import lombok.Data;

import java.util.List;

/**
 * Instances are made through the generated builder, e.g.
 * MainFacilityAttrVo.builder().cpuLoad(12.5).build(); any field left unset stays null.
 */
@Builder
@Data
@ApiModel("主要的设备属性视图")
public class MainFacilityAttrVo {
    @ApiModelProperty("CPU占用率%")
    private Double cpuLoad;
    @ApiModelProperty("CPU频率")
    private Double cpuFrequency;
    @ApiModelProperty("CPU温度")
    private Integer cpuTemp;
    @ApiModelProperty("内存占用率%")
    private Double memoryOccupyRate;
    @ApiModelProperty("已经使用的内存GB")
    private String memoryAvailable;
    @ApiModelProperty("内存总量GB")
    private String memoryCap;
    @ApiModelProperty("各个物理盘")
    private List<SubDiskVo> subDisks;

    /**
     * 物理硬盘属性视图
     */
    @Builder
    @Data
    @ApiModel("物理硬盘属性视图")
    public static class SubDiskVo{
        @ApiModelProperty("物理盘名称")
        private String subDiskName;
        @ApiModelProperty("物理盘使用百分比%")
        private Double subDiskUsage;
        @ApiModelProperty("物理盘使用量GB")
        private String subDiskUsed;
        @ApiModelProperty("物理盘总量GB")
        private String subDiskCap;
        @ApiModelProperty("物理盘温度")
        private Integer subDiskTemp;
        @ApiModelProperty("物理盘健康状态")
        private String subDiskStatus;

        @ApiModelProperty("物理盘下分的逻辑盘")
        private List<LogicalDiskVo> logicalDisks;
    }

    /**
     * 逻辑硬盘属性视图
     */
    @Builder
    @Data
    @ApiModel("逻辑硬盘属性视图")
    public static class LogicalDiskVo{
        @ApiModelProperty("逻辑盘名称")
        private String logicalDiskName;
        @ApiModelProperty("逻辑盘使用百分比")
        private Double logicalDiskUsage;
        @ApiModelProperty("逻辑盘使用GB")
        private String logicalDiskUsed;
        @ApiModelProperty("逻辑盘使用GB")
        private String logicalDiskCap;
    }

}

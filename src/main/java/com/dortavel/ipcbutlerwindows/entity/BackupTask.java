/*
 * Holds the settings and latest run status of one backup task, adding source and target paths, run
 * mode, cron expression, strategy, retention limit and timestamps to the shared Task type.
 * Lombok's @Data generates the accessors, equals, hashCode and toString, and @ApiModel describes
 * the fields in the Swagger API. Times are kept as plain strings, so no date parsing happens here.
 */
package com.dortavel.ipcbutlerwindows.entity;

import com.dortavel.ipcbutlercommon.entity.Task;
import com.dortavel.ipcbutlercommon.entity.enums.CycleType;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

/**
 * Generated equals and hashCode compare only fields declared here, not those inherited from Task;
 * a new instance has maxSaveNumber 1 and periodicTask false, read through isPeriodicTask.
 */
@ApiModel("备份任务")
@Data
public class BackupTask extends Task {

    /**
     * ID
     */
    @ApiModelProperty("ID")
    private Integer id;

    /**
     * 任务名
     */
    @ApiModelProperty("任务名")
    private String taskName;

    /**
     * 备份源
     */
    @ApiModelProperty("备份源")
    private String backupSourceAddr;

    /**
     * 备份目录
     */
    @ApiModelProperty("备份目录")
    private String backupTargetAddr;

    /**
     * 备份执行方式
     */
    @ApiModelProperty("备份执行方式")
    private CycleType backupRunMode;

    /**
     * 任务cron表达式
     */
    @ApiModelProperty("任务cron表达式")
    private String taskCron;

    /**
     * 备份策略
     */
    @ApiModelProperty("备份策略")
    private String backupStrategy;

    /**
     * 最多保留数
     */
    @ApiModelProperty("最多保留数")
    private Integer maxSaveNumber = 1;

    /**
     * 周期任务状态：0-停止,1-启用
     */
    @ApiModelProperty("周期任务状态：0-停止，1-启用")
    private Integer state;

    /**
     * 最近执行时间
     */
    @ApiModelProperty("最近执行时间")
    private String lastTime;

    /**
     * 最近执行结果
     */
    @ApiModelProperty("最近执行结果")
    private String lastResult;

    /**
     * 下次执行时间
     */
    @ApiModelProperty("下次执行时间")
    private String nextTime;

    /**
     * 创建时间
     */
    @ApiModelProperty("创建时间")
    private String createTime;

    /**
     * 是否 定时任务
     */
    @ApiModelProperty("是否 定时任务")
    private boolean periodicTask;

    /**
     * 副本数
     */
    @ApiModelProperty("创建时间")
    private Integer copies;
}

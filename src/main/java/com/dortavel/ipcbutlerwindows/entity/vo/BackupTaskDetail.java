/*
 * Carries one backup task's settings, schedule state and latest or next run information, together
 * with its history records, as a single detail view. Lombok @Data generates the accessors, equals,
 * hashCode and toString, while the Swagger annotations describe each field for the API
 * documentation.
 */
package com.dortavel.ipcbutlerwindows.entity.vo;

import com.dortavel.ipcbutlerwindows.entity.BackupTaskHistory;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

/**
 *  备份任务属性视图
 *
 **/
@ApiModel("备份任务详情")
@Data
public class BackupTaskDetail{

    @ApiModelProperty("ID")
    private Integer    id           ;
    @ApiModelProperty("任务名")
    private String 	taskName     ;
    @ApiModelProperty("备份源")
    private String 	backupSourceAddr;
    @ApiModelProperty("备份目录")
    private String 	backupTargetAddr;
    @ApiModelProperty("备份执行方式")
    private String 	backupRunMode ;
    @ApiModelProperty("任务cron表达式")
    private String 	taskCron     ;
    @ApiModelProperty("备份策略")
    private String 	backupStrategy;
    /**
     * Starts at 1 on every newly constructed object unless a caller sets another value.
     */
    @ApiModelProperty("最多保留数")
    private Integer    maxSaveNumber=1;
    /**
     * Per its label, 0 means stopped and 1 enabled, though nothing here restricts other values.
     */
    @ApiModelProperty("周期任务状态：0-停止，1-启用")
    private Integer    state        ;
    @ApiModelProperty("最近执行时间")
    private String 	lastTime     ;
    @ApiModelProperty("最近执行结果")
    private String 	lastResult   ;
    @ApiModelProperty("下次执行时间")
    private String 	nextTime     ;
    @ApiModelProperty("创建时间")
    private String 	createTime   ;
    /**
     * Primitive boolean, so it defaults to false and cannot be null, unlike the Integer fields.
     */
    @ApiModelProperty("是否 定时任务")
    private boolean    periodicTask ;
    @ApiModelProperty("创建时间")
    private Integer copies       ;
    @ApiModelProperty("备份任务执行清单")
    private List<BackupTaskHistory> taskInstanceList;


}

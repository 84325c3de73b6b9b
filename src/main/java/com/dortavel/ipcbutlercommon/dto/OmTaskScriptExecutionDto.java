/*
 * Result of one script within an execution: template code, script file, start and finish times,
 * exit code and combined output. It is grouped with its run through sn and progressRecordKey.
 */
package com.dortavel.ipcbutlercommon.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 一次执行中一个脚本的执行记录
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OmTaskScriptExecutionDto {
    private Integer id;
    private String sn;
    private String progressRecordKey;
    private String templateCode;
    private String scriptFileName;
    private Long startExecuteTime;
    private Long finishExecuteTime;
    /**
     * 脚本退出码（未能启动时为空）
     */
    private Integer exitCode;
    /**
     * 脚本输出（标准输出与错误输出）
     */
    private String executeOutput;
}

/*
 * Declares storage and queries for maintenance tasks, their file download details, execution
 * records and per-script results. AbstractOmTaskExecutor reads tasks by sn and adds and updates
 * execution and script records through it.
 */
package com.dortavel.ipcbutlerwindows.service;

import com.dortavel.ipcbutlercommon.dto.OmTaskDownloadDetailRecordDto;
import com.dortavel.ipcbutlercommon.dto.OmTaskDto;
import com.dortavel.ipcbutlercommon.dto.OmTaskExecutionInfoDto;
import com.dortavel.ipcbutlercommon.dto.OmTaskScriptExecutionDto;
import com.dortavel.ipcbutlercommon.entity.om.OmTask;
import com.dortavel.ipcbutlercommon.vo.om.OmTaskExecutionDetailVo;
import com.dortavel.ipcbutlercommon.vo.om.OmTaskExecutionInfoVo;
import com.dortavel.ipcbutlercommon.vo.om.OmTaskVo;

import java.util.List;

/**
 * 运维任务 服务类
 */
public interface IOmTaskService {

    /**
     * Converts a task entity into its DTO form.
     */
    OmTaskDto parseOmTaskToDto(OmTask omTask);

    Integer addOmTask(OmTaskDto omTask);

    void updateOmTask(OmTaskDto omTask);

    void removeOmTask(String sn);

    /**
     * The add methods here return an Integer, while the update methods return nothing.
     */
    Integer addOmTaskDownloadDetail(OmTaskDownloadDetailRecordDto downloadDetail);

    void updateOmTaskDownloadDetail(OmTaskDownloadDetailRecordDto downloadDetail);

    Integer addOmTaskExecutionInfo(OmTaskExecutionInfoDto omTaskExecutionInfo);

    void updateOmTaskExecutionInfo(OmTaskExecutionInfoDto omTaskExecutionInfo);

    Integer addOmTaskScriptExecutionDto(OmTaskScriptExecutionDto omTaskScriptExecution);

    void updateOmTaskScriptExecutionDto(OmTaskScriptExecutionDto omTaskScriptExecution);

    List<OmTaskDto> getAllOmTask();

    List<OmTaskVo> getOmTaskList();

    OmTaskDto getOmTaskBySn(String sn);

    /**
     * Execution records for one task. hasRunSinceReception compares their start times with the
     * task's reception time.
     */
    List<OmTaskExecutionInfoVo> getOmTaskExecutionInfoList(String sn);

    /**
     * A single run is found by sn together with the progress key that run created.
     */
    OmTaskExecutionDetailVo getOmTaskExecutionDetail(String sn, String progressRecordKey);

    /**
     * run passes the task's reception time here and joins the ids of the returned records.
     */
    List<OmTaskDownloadDetailRecordDto> getSourceFileDownloadRecords(String sn, Long receptionTime);

    void deleteAllOmTaskRelevanceTable();
}

/*
 * Stores OM tasks and their download, execution and script-execution records through one mapper,
 * mostly by forwarding calls directly. parseOmTaskToDto flattens an incoming task into the stored
 * DTO and stamps the time it was received. getOmTaskExecutionDetail builds one view from three
 * sources: the task, one execution record, and the download and script rows linked to that record.
 * The download rows are found through an id list kept as a comma-separated string on the execution
 * record.
 */
package com.dortavel.ipcbutlerwindows.service.impl;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.dto.OmTaskDownloadDetailRecordDto;
import com.dortavel.ipcbutlercommon.dto.OmTaskDto;
import com.dortavel.ipcbutlercommon.dto.OmTaskExecutionInfoDto;
import com.dortavel.ipcbutlercommon.dto.OmTaskScriptExecutionDto;
import com.dortavel.ipcbutlercommon.entity.om.OmTask;
import com.dortavel.ipcbutlercommon.vo.om.OmTaskExecutionDetailVo;
import com.dortavel.ipcbutlercommon.vo.om.OmTaskExecutionInfoVo;
import com.dortavel.ipcbutlercommon.vo.om.OmTaskVo;
import com.dortavel.ipcbutlerwindows.mapper.OmTaskMapper;
import com.dortavel.ipcbutlerwindows.service.IOmTaskService;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class OmTaskServiceImpl implements IOmTaskService {
    @Resource
    private OmTaskMapper omTaskMapper;

    @Override
    public OmTaskDto parseOmTaskToDto(OmTask omTask) {
        // taskReceptionTime is taken from the clock at conversion, not from the task, so
        // converting the same task twice gives different times. taskMsg and subTasks are stored as
        // JSON strings.
        return OmTaskDto.builder()
                .sn(omTask.getSn())
                .status(omTask.getStatus())
                .taskMsg(JSONUtil.toJsonStr(omTask.getTaskMsg()))
                .taskReceptionTime(System.currentTimeMillis())
                .code(omTask.getCode())
                .taskName(omTask.getTaskName())
                .taskCron(omTask.getTaskCron())
                .executeType(omTask.getExecuteType())
                .subExecuteType(omTask.getSubExecuteType())
                .executeControl(omTask.getExecuteControl())
                .subTasks(JSONUtil.toJsonStr(omTask.getSubTasks()))
                .build();
    }

    @Override
    public Integer addOmTask(OmTaskDto omTask) {
        return omTaskMapper.addOmTask(omTask);
    }

    @Override
    public void updateOmTask(OmTaskDto omTask) {
        omTaskMapper.updateOmTask(omTask);
    }

    @Override
    public void removeOmTask(String sn) {
        omTaskMapper.removeOmTask(sn);
    }

    @Override
    public Integer addOmTaskDownloadDetail(OmTaskDownloadDetailRecordDto downloadDetail) {
        return omTaskMapper.addOmTaskDownloadDetail(downloadDetail);
    }

    @Override
    public void updateOmTaskDownloadDetail(OmTaskDownloadDetailRecordDto downloadDetail) {
        omTaskMapper.updateOmTaskDownloadDetail(downloadDetail);
    }

    @Override
    public Integer addOmTaskExecutionInfo(OmTaskExecutionInfoDto omTaskExecutionInfo) {
        return omTaskMapper.addOmTaskExecutionInfo(omTaskExecutionInfo);
    }

    @Override
    public void updateOmTaskExecutionInfo(OmTaskExecutionInfoDto omTaskExecutionInfo) {
        omTaskMapper.updateOmTaskExecutionInfo(omTaskExecutionInfo);
    }

    @Override
    public Integer addOmTaskScriptExecutionDto(OmTaskScriptExecutionDto omTaskScriptExecution) {
        return omTaskMapper.addOmTaskScriptExecutionDto(omTaskScriptExecution);
    }

    @Override
    public void updateOmTaskScriptExecutionDto(OmTaskScriptExecutionDto omTaskScriptExecution) {
        omTaskMapper.updateOmTaskScriptExecutionDto(omTaskScriptExecution);
    }

    @Override
    public List<OmTaskDto> getAllOmTask() {
        return omTaskMapper.getAllOmTask();
    }

    @Override
    public List<OmTaskVo> getOmTaskList() {
        return omTaskMapper.getOmTaskList();
    }

    @Override
    public OmTaskDto getOmTaskBySn(String sn) {
        return omTaskMapper.getOmTaskBySn(sn);
    }

    @Override
    public List<OmTaskExecutionInfoVo> getOmTaskExecutionInfoList(String sn) {
        return omTaskMapper.getOmTaskExecutionInfoList(sn);
    }

    @Override
    public OmTaskExecutionDetailVo getOmTaskExecutionDetail(String sn, String progressRecordKey) {
        // An empty view is returned, never null, when sn is empty or no task matches. If the task
        // exists but has no execution record, only the task name and reception time are filled.
        OmTaskExecutionDetailVo detailInfoVo = new OmTaskExecutionDetailVo();
        if (StrUtil.isEmpty(sn))
            return detailInfoVo;
        OmTaskDto omTask = omTaskMapper.getOmTaskBySn(sn);
        if (Objects.isNull(omTask))
            return detailInfoVo;
        detailInfoVo.setTaskName(omTask.getTaskName());
        detailInfoVo.setTaskReceptionTime(omTask.getTaskReceptionTime());

        // Which record counts as first depends on the ordering of the mapper query. Its own
        // progressRecordKey is then used to load the script executions.
        if (StrUtil.isEmpty(progressRecordKey)) {
            // 未指定记录键时取执行记录列表中的第一条
            List<OmTaskExecutionInfoVo> omTaskExecutionInfoList = omTaskMapper.getOmTaskExecutionInfoList(sn);
            if (CollectionUtil.isNotEmpty(omTaskExecutionInfoList)) {
                OmTaskExecutionInfoVo executionInfoVo = omTaskExecutionInfoList.get(0);
                detailInfoVo.setFileDownloadDetail(buildFileDownloadDetail(executionInfoVo));
                detailInfoVo.setStartExecuteTime(executionInfoVo.getStartExecuteTime());
                detailInfoVo.setFinishExecuteTime(executionInfoVo.getFinishExecuteTime());
                detailInfoVo.setScriptExecutionDetail(omTaskMapper.getOmTaskScriptExecutionDetailsByRecordKey(executionInfoVo.getProgressRecordKey()));
                detailInfoVo.setStartDownloadTime(executionInfoVo.getStartDownloadTime());
                detailInfoVo.setFinishDownloadTime(executionInfoVo.getFinishDownloadTime());
            }
        }else{
            // The record is looked up by key alone; sn is used only to load the task name and
            // reception time.
            OmTaskExecutionInfoVo omTaskExecutionInfo = omTaskMapper.getOmTaskExecutionInfoByRecordKey(progressRecordKey);
            if (Objects.isNull(omTaskExecutionInfo))
                return detailInfoVo;
            detailInfoVo.setFileDownloadDetail(buildFileDownloadDetail(omTaskExecutionInfo));
            detailInfoVo.setStartExecuteTime(omTaskExecutionInfo.getStartExecuteTime());
            detailInfoVo.setFinishExecuteTime(omTaskExecutionInfo.getFinishExecuteTime());
            detailInfoVo.setScriptExecutionDetail(omTaskMapper.getOmTaskScriptExecutionDetailsByRecordKey(progressRecordKey));
            detailInfoVo.setStartDownloadTime(omTaskExecutionInfo.getStartDownloadTime());
            detailInfoVo.setFinishDownloadTime(omTaskExecutionInfo.getFinishDownloadTime());
        }
        return  detailInfoVo;
    }


    /**
     * Parses the comma-separated id string and fetches the matching rows in one query. For
     * example, "3,7,12" becomes [3, 7, 12]. An empty string gives an empty list without a query. A
     * piece that is not numeric throws NumberFormatException from Integer.valueOf, and that
     * exception propagates out of getOmTaskExecutionDetail.
     */
    private List<OmTaskDownloadDetailRecordDto> buildFileDownloadDetail(OmTaskExecutionInfoVo executionInfo) {
        String sourceFileDownloadRecords = executionInfo.getSourceFileDownloadRecords();
        if (StrUtil.isEmpty(sourceFileDownloadRecords))
            return Collections.emptyList();
        List<String> idsStr = StrUtil.split(sourceFileDownloadRecords, ",");
        if (CollectionUtil.isEmpty(idsStr))
            return Collections.emptyList();
        List<Integer> idList = idsStr.stream().map(Integer::valueOf).collect(Collectors.toList());
        if(CollectionUtil.isEmpty(idList))
            return Collections.emptyList();
        return omTaskMapper.getOmTaskDownloadDetailRecordsByIds(idList);
    }

    @Override
    public List<OmTaskDownloadDetailRecordDto> getSourceFileDownloadRecords(String sn, Long receptionTime) {
        return omTaskMapper.getSourceFileDownloadRecords(sn,receptionTime);
    }


    @Override
    public void deleteAllOmTaskRelevanceTable() {
        omTaskMapper.deleteAllOmTaskDownloadDetailRecord();
        omTaskMapper.deleteAllOmTaskExecutionInfo();
        omTaskMapper.deleteAllOmTaskScriptExecution();
    }
}

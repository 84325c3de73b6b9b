/*
 * MyBatis mapper for OM tasks, which are keyed by an sn string, and for three kinds of record tied
 * to them: download detail records, execution info records reached by a record key, and script
 * execution records. Each kind has an add and an update. Listing reads return Vo views, and
 * lookups by sn or record key return Dto or Vo forms. The deleteAll methods clear the three record
 * kinds, not the tasks.
 */
package com.dortavel.ipcbutlerwindows.mapper;

import com.dortavel.ipcbutlercommon.dto.OmTaskDownloadDetailRecordDto;
import com.dortavel.ipcbutlercommon.dto.OmTaskDto;
import com.dortavel.ipcbutlercommon.dto.OmTaskExecutionInfoDto;
import com.dortavel.ipcbutlercommon.dto.OmTaskScriptExecutionDto;
import com.dortavel.ipcbutlercommon.vo.om.OmTaskExecutionInfoVo;
import com.dortavel.ipcbutlercommon.vo.om.OmTaskVo;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface OmTaskMapper {

    Integer addOmTask(OmTaskDto omTaskDto);

    void updateOmTask(OmTaskDto omTaskDto);

    /**
     * Removes by sn alone; no record rows are removed by this call.
     */
    void removeOmTask(String sn);

    Integer addOmTaskDownloadDetail(OmTaskDownloadDetailRecordDto omTaskDownloadDetailRecord);

    void updateOmTaskDownloadDetail(OmTaskDownloadDetailRecordDto omTaskDownloadDetailRecord);

    Integer addOmTaskExecutionInfo(OmTaskExecutionInfoDto omTaskExecutionInfoDto);

    void updateOmTaskExecutionInfo(OmTaskExecutionInfoDto omTaskExecutionInfoDto);

    Integer addOmTaskScriptExecutionDto(OmTaskScriptExecutionDto omTaskScriptExecutionDto);

    void updateOmTaskScriptExecutionDto(OmTaskScriptExecutionDto omTaskScriptExecutionDto);

    List<OmTaskDto> getAllOmTask();

    List<OmTaskVo> getOmTaskList();

    List<OmTaskExecutionInfoVo> getOmTaskExecutionInfoList(String sn);

    OmTaskExecutionInfoVo getOmTaskExecutionInfoByRecordKey(String recordKey);

    /**
     * Null when no task has this sn; throws if more than one row matches.
     */
    OmTaskDto getOmTaskBySn(String sn);

    /**
     * A lone List argument reaches the SQL under MyBatis's list and collection names.
     */
    List<OmTaskDownloadDetailRecordDto> getOmTaskDownloadDetailRecordsByIds(List<Integer> downloadDetailRecordIds);

    /**
     * Two unannotated arguments: the SQL sees them by position unless parameter names are kept at
     * compile time.
     */
    List<OmTaskDownloadDetailRecordDto> getSourceFileDownloadRecords(String sourceFilePath, Long omTaskStartTime);

    /**
     * Returns an empty list, not null, when the record key has no script executions.
     */
    List<OmTaskScriptExecutionDto> getOmTaskScriptExecutionDetailsByRecordKey(String recordKey);

    void deleteAllOmTaskDownloadDetailRecord();

    void deleteAllOmTaskExecutionInfo();

    void deleteAllOmTaskScriptExecution();
}

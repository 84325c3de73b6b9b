/*
 * MyBatis mapper that inserts backup task history records and clears a task's history, given a
 * task id and a maximum save number.
 */
package com.dortavel.ipcbutlerwindows.mapper;

import com.dortavel.ipcbutlerwindows.entity.BackupTaskHistory;

import org.apache.ibatis.annotations.Param;

public interface BackupTaskHistoryMapper {
    int insert(BackupTaskHistory record);

    void clearHistory(@Param("taskId") Integer taskId, @Param("maxSaveNumber") Integer maxSaveNumber);
}

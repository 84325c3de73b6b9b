/*
 * MyBatis mapper for backup tasks: selectById returns the plain entity, while selectByPrimaryKey
 * returns the BackupTaskDetail view for the same integer id.
 */
package com.dortavel.ipcbutlerwindows.mapper;

import com.dortavel.ipcbutlerwindows.entity.BackupTask;
import com.dortavel.ipcbutlerwindows.entity.vo.BackupTaskDetail;

import java.util.List;

public interface BackupTaskMapper {
    int insert(BackupTask record);

    BackupTask selectById(Integer id);

    BackupTaskDetail selectByPrimaryKey(Integer id);

    List<BackupTask> list();

    int updateRunTime(BackupTask backupTask);

    int del(Integer id);

    /**
     * MyBatis returns an empty list, not null, when nothing matches.
     */
    List<Integer> findExists(BackupTask task);
}

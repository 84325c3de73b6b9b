/*
 * MyBatis mapper for IpcButlerConfig entries, read by a string key or all at once and updated by
 * primary key.
 */
package com.dortavel.ipcbutlerwindows.mapper;

import com.dortavel.ipcbutlercommon.entity.IpcButlerConfig;

import java.util.List;

public interface IpcButlerConfigMapper {

    IpcButlerConfig selectByKey(String key);
    
    int updateByPrimaryKey(IpcButlerConfig record);

    List<IpcButlerConfig> selectAll();
}

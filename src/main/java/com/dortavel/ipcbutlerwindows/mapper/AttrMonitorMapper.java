/*
 * MyBatis mapper for attribute-monitor rows keyed by an integer code, plus a list query filtered
 * by an enabled value.
 */
package com.dortavel.ipcbutlerwindows.mapper;

import com.dortavel.ipcbutlercommon.entity.AttrMonitor;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface AttrMonitorMapper {

    List<AttrMonitor> selectAll(@Param("enabled")Integer enabled);

    /**
     * The int results of the write methods are MyBatis affected-row counts.
     */
    int deleteByPrimaryKey(Integer code);

    int insert(AttrMonitor record);

    AttrMonitor selectByPrimaryKey(Integer code);

    int updateByPrimaryKey(AttrMonitor record);
}

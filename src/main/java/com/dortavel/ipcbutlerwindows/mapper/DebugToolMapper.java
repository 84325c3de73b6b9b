/*
 * MyBatis CRUD mapper for debug tool records, with lookup by id, an argument-free single lookup
 * and a full list.
 */
package com.dortavel.ipcbutlerwindows.mapper;

import com.dortavel.ipcbutlerwindows.entity.DebugTool;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface DebugToolMapper {

   	DebugTool getDebugToolById(@Param("id")Integer id);
   	
	/**
	 * A single-row select gives null when no row matches and throws if the SQL yields more than
	 * one row.
	 */
	DebugTool getDebugTool();

    List<DebugTool> getDebugToolList();

    Integer addDebugTool(DebugTool debugTool);

    Integer updateDebugTool(DebugTool debugTool);

    Integer deleteDebugToolById(@Param("id")Integer id);
}

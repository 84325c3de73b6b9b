/*
 * MyBatis mapper for incident recall records, with a time-window list query, CRUD by id, and
 * deletes of expired or all rows.
 */
package com.dortavel.ipcbutlerwindows.mapper;

import com.dortavel.ipcbutlercommon.entity.IncidentRecall;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface IncidentRecallMapper {

   	IncidentRecall getIncidentRecallById(@Param("id")Integer id);
   	
	IncidentRecall getIncidentRecall();

    List<IncidentRecall> getIncidentRecallList(@Param("startTime")Long start,@Param("endTime") Long end);

    Integer addIncidentRecall(IncidentRecall incidentRecall);

    Integer updateIncidentRecall(IncidentRecall incidentRecall);

    Integer deleteIncidentRecallById(@Param("id")Integer id);

	/**
	 * The one unannotated argument can be referenced under any name in the SQL, since MyBatis
	 * binds a lone simple parameter directly.
	 */
	void deleteExpiredIncidentRecall(Long expireTime);
	
	void deleteAllIncidentRecall();
}

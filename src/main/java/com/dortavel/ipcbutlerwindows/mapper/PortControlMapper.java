/*
 * MyBatis mapper for port control records, found by integer id or by a string request id, with
 * CRUD and a delete-all.
 */
package com.dortavel.ipcbutlerwindows.mapper;

import com.dortavel.ipcbutlercommon.entity.PortControl;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface PortControlMapper {

   	PortControl getPortControlById(@Param("id")Integer id);

	/**
	 * Argument-free single-row select: null if the table has no row, and an exception if it
	 * returns several.
	 */
	PortControl getPortControl();

    List<PortControl> getPortControlList();

    Integer addPortControl(PortControl portControl);

    Integer updatePortControl(PortControl portControl);

    Integer deletePortControlById(@Param("id")Integer id);
	
	/**
	 * A request id shared by several rows makes this throw rather than pick one.
	 */
	PortControl getPortControlByRequestId(@Param("requestId")String requestId);
	
	void deleteAllPortControl();
}

/*
 * MyBatis mapper for hardware strategy records, found by integer id or by a string request id,
 * with CRUD and a delete-all.
 */
package com.dortavel.ipcbutlerwindows.mapper;

import com.dortavel.ipcbutlercommon.entity.HardwareStrategy;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface HardwareStrategyMapper {

   	HardwareStrategy getHardwareStrategyById(@Param("id")Integer id);
   	
	HardwareStrategy getHardwareStrategy();

    List<HardwareStrategy> getHardwareStrategyList();

    Integer addHardwareStrategy(HardwareStrategy hardwareStrategy);

    Integer updateHardwareStrategy(HardwareStrategy hardwareStrategy);

    Integer deleteHardwareStrategyById(@Param("id")Integer id);

	/**
	 * Single-row result: null when the request id is unknown, and an exception if several rows
	 * share it.
	 */
	HardwareStrategy getHardwareStrategyByRequestId(@Param("requestId")String requestId);
	
	/**
	 * No filter argument; contrast deleteHardwareStrategyById.
	 */
	void deleteAllHardwareStrategy();
}

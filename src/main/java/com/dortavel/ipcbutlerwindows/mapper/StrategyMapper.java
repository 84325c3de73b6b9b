/*
 * MyBatis mapper for strategy records, looked up by id, by exact method string or by a method
 * pattern, with CRUD and a delete-all.
 */
package com.dortavel.ipcbutlerwindows.mapper;

import com.dortavel.ipcbutlercommon.entity.Strategy;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface StrategyMapper {

   	Strategy getStrategyById(@Param("id")Integer id);
   	
	Strategy getStrategy();

    List<Strategy> getStrategyList();

    Integer addStrategy(Strategy strategy);

    Integer updateStrategy(Strategy strategy);

    Integer deleteStrategyById(@Param("id")Integer id);

	/**
	 * Single-row result, so a method value matched by several rows throws; use the list variant
	 * below for those.
	 */
	Strategy getStrategyByMethod(@Param("method")String method);

	/**
	 * Takes the same method argument but returns every matching row, or an empty list.
	 */
	List<Strategy> getStrategyByMethodLike(@Param("method")String method);

	void deleteAllStrategy();
}

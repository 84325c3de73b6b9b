/*
 * MyBatis CRUD mapper for system setting records, with lookup by id, an argument-free single
 * lookup and a full list.
 */
package com.dortavel.ipcbutlerwindows.mapper;

import com.dortavel.ipcbutlercommon.entity.SysSetting;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface SysSettingMapper {

   	SysSetting getSysSettingById(@Param("id")Integer id);
   	
	/**
	 * Null on no row; an exception if more than one row comes back.
	 */
	SysSetting getSysSetting();

    List<SysSetting> getSysSettingList();

    Integer addSysSetting(SysSetting sysSetting);

    Integer updateSysSetting(SysSetting sysSetting);

    Integer deleteSysSettingById(@Param("id")Integer id);
}

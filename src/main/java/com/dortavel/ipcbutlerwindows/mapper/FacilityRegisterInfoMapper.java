/*
 * MyBatis mapper for facility register info records, with lookups by id, a single argument-free
 * lookup, a full list, add, update and two kinds of delete.
 */
package com.dortavel.ipcbutlerwindows.mapper;

import com.dortavel.ipcbutlercommon.vo.register.FacilityRegisterInfo;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface FacilityRegisterInfoMapper {

    FacilityRegisterInfo getFacilityRegisterInfoById(Integer id);

	/**
	 * Null if no row matches; throws if the SQL returns more than one row.
	 */
	FacilityRegisterInfo getFacilityRegisterInfo();

    List<FacilityRegisterInfo> getFacilityRegisterInfoList();

    Integer addFacilityRegisterInfo(FacilityRegisterInfo facilityRegisterInfo);

    Integer updateFacilityRegisterInfo(FacilityRegisterInfo facilityRegisterInfo);

    Integer deleteFacilityRegisterInfoById(@Param("id")Integer id);

	/**
	 * Takes no argument, so it is not limited to one id, unlike deleteFacilityRegisterInfoById.
	 */
	void deleteFacilityRegisterInfo();
}

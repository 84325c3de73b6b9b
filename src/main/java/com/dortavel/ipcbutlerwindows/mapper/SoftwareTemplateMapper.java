/*
 * MyBatis mapper for software template records, found by integer id or by a string request id,
 * with CRUD and a delete-all.
 */
package com.dortavel.ipcbutlerwindows.mapper;

import com.dortavel.ipcbutlercommon.entity.SoftwareTemplate;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface SoftwareTemplateMapper {

   	SoftwareTemplate getSoftwareTemplateById(@Param("id")Integer id);
   	
	/**
	 * Null if no row matches; an exception if several do.
	 */
	SoftwareTemplate getSoftwareTemplate();

    List<SoftwareTemplate> getSoftwareTemplateList();

    Integer addSoftwareTemplate(SoftwareTemplate softwareTemplate);

    Integer updateSoftwareTemplate(SoftwareTemplate softwareTemplate);

    Integer deleteSoftwareTemplateById(@Param("id")Integer id);

	/**
	 * Single-row lookup: several rows with one request id raise an exception, none give null.
	 */
	SoftwareTemplate getSoftwareTemplateByRequestId(@Param("requestId")String requestId);

	void deleteAllSoftwareTemplate();
}

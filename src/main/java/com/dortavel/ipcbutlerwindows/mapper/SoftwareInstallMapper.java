/*
 * MyBatis mapper for software install records, with a list query that takes an entity as its
 * filter and a batch insert built from column-to-value maps.
 */
package com.dortavel.ipcbutlerwindows.mapper;

import com.dortavel.ipcbutlercommon.entity.SoftwareInstall;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface SoftwareInstallMapper {

   	SoftwareInstall getSoftwareInstallById(@Param("id")Integer id);
   	
	SoftwareInstall getSoftwareInstall();

    /**
     * The entity's properties are visible to the SQL by their property names.
     */
    List<SoftwareInstall> getSoftwareInstallList(SoftwareInstall softwareInstall);

    Integer addSoftwareInstall(SoftwareInstall softwareInstall);
    
    /**
     * The list is visible to the SQL as list or collection; the Integer result is MyBatis's
     * affected-row count.
     */
    Integer addSoftwareInstallListIgnore(List<Map<String, Object>> insertColumnAndValue);

    Integer updateSoftwareInstall(SoftwareInstall softwareInstall);

    /**
     * Takes no argument, so it is not limited to one record.
     */
    Integer deleteSoftwareInstall();
}

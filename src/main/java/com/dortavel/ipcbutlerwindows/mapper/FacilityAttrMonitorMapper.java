/*
 * MyBatis mapper for stored facility attribute samples: it adds samples, reads the latest for an
 * attribute code, reads history for a code between two times, and deletes expired or all rows.
 */
package com.dortavel.ipcbutlerwindows.mapper;

import com.dortavel.ipcbutlercommon.entity.FacilityAttr;
import com.dortavel.ipcbutlerwindows.entity.vo.HistoryFacilityAttrVo;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface FacilityAttrMonitorMapper {

	Integer addFacilityAttr(FacilityAttr record);

	List<FacilityAttr> getLatestFacilityAttrs(Integer attrCode);

	List<HistoryFacilityAttrVo> getHistoryFacilityAttrs(String code, Long start, Long end);

	void deleteExpiredFacilityAttr(Long time);

	void deleteAllfacilityAttrMonitor();
}

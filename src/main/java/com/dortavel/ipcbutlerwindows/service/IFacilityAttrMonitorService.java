/*
 * Declares the device attribute monitoring operations: storing samples, reading the main and
 * latest values, history over a preset period or an explicit time range, a basic view, and
 * deleting expired or all data.
 */
package com.dortavel.ipcbutlerwindows.service;

import com.dortavel.ipcbutlercommon.attributes.entity.TimePeriods;
import com.dortavel.ipcbutlercommon.entity.FacilityAttr;
import com.dortavel.ipcbutlerwindows.entity.vo.FacilityAttrBasicViewVo;
import com.dortavel.ipcbutlerwindows.entity.vo.HistoryFacilityAttrVo;
import com.dortavel.ipcbutlerwindows.entity.vo.LatestFacilityAttrsVo;
import com.dortavel.ipcbutlerwindows.entity.vo.MainFacilityAttrVo;

import java.util.List;

/**
 * 设备属性监测 服务类
 */
public interface IFacilityAttrMonitorService {

    void addFacilityAttr(FacilityAttr facilityAttr);

    MainFacilityAttrVo getMainFacilityAttr();

    /**
     * attrNames is a single string; how several names are separated is up to the implementation.
     */
    LatestFacilityAttrsVo getLatestFacilityAttrs(String attrNames);

    LatestFacilityAttrsVo buildLatestFacilityAttrs();

    /**
     * Takes up to three attribute identifiers over a TimePeriods preset. The overload below takes
     * one identifier with explicit begin and end times instead.
     */
    List<HistoryFacilityAttrVo> getHistoryFacilityAttrs(String firstAttrIdentifier, String secondAttrIdentifier,
                                                        String thirdAttrIdentifier, TimePeriods timePeriod);

    List<HistoryFacilityAttrVo> getHistoryFacilityAttrs(String attrIdentifier, Long beginTime, Long endTime);

    FacilityAttrBasicViewVo getFacilityAttrView(String firstAttrIdentifier, String secondAttrIdentifier,
                                                String thirdAttrIdentifier, TimePeriods timePeriod);

    /**
     * Takes a cut-off time as a Long, like deleteExpiredIncidentRecall.
     */
    void deleteExpiredFacilityAttr(Long expirationTime);

    void deleteAllfacilityAttrMonitor();
}

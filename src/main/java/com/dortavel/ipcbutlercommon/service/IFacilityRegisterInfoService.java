/*
 * Declares lookup, listing, insert, update and delete operations for device registration records.
 */
package com.dortavel.ipcbutlercommon.service;

import com.dortavel.ipcbutlercommon.vo.register.FacilityRegisterInfo;

import java.util.List;

/**
 * 设备注册信息 服务类
 */
public interface IFacilityRegisterInfoService {

    FacilityRegisterInfo getFacilityRegisterInfoById(Integer id);

    /**
     * Unlike the by-id lookup, this takes no key; which record it returns depends on the
     * implementation.
     */
    FacilityRegisterInfo getFacilityRegisterInfo();

    List<FacilityRegisterInfo> getFacilityRegisterInfoList();

    Integer addFacilityRegisterInfo(FacilityRegisterInfo facilityRegisterInfo);

    Integer updateFacilityRegisterInfo(FacilityRegisterInfo facilityRegisterInfo);

    Integer deleteFacilityRegisterInfoById(Integer id);

    void deleteFacilityRegisterInfo();
}

/*
 * Declares lookup, listing, insert, update and delete by id for system setting records.
 */
package com.dortavel.ipcbutlercommon.service;

import com.dortavel.ipcbutlercommon.entity.SysSetting;

import java.util.List;

/**
 * 系统设置 服务类
 */
public interface ISysSettingService {

    SysSetting getSysSettingById(Integer id);

    SysSetting getSysSetting();

    List<SysSetting> getSysSettingList();

    Integer addSysSetting(SysSetting sysSetting);

    Integer updateSysSetting(SysSetting sysSetting);

    Integer deleteSysSettingById(Integer id);
}

/*
 * Serves system settings through SysSettingMapper and keeps the copy held in ApplicationContext up
 * to date after each successful update. Reads, inserts and deletes pass straight through to the
 * mapper; only updateSysSetting touches the shared context.
 */
package com.dortavel.ipcbutlerwindows.service.impl;

import com.dortavel.ipcbutlercommon.context.ApplicationContext;
import com.dortavel.ipcbutlercommon.entity.SysSetting;
import com.dortavel.ipcbutlercommon.service.ISysSettingService;
import com.dortavel.ipcbutlerwindows.mapper.SysSettingMapper;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class SysSettingServiceImpl implements ISysSettingService {
    @Resource
    private SysSettingMapper sysSettingMapper;

    @Override
    public SysSetting getSysSettingById(Integer id) {
    	return  sysSettingMapper.getSysSettingById(id);
    }
    @Override
    public SysSetting getSysSetting() {
        return sysSettingMapper.getSysSetting();
    }
    @Override
    public List<SysSetting> getSysSettingList() {
        return sysSettingMapper.getSysSettingList();
    }
    @Override
    public Integer addSysSetting(SysSetting sysSetting) {
       return sysSettingMapper.addSysSetting(sysSetting);
    }
    @Override
    public Integer updateSysSetting(SysSetting sysSetting) {
        // When the update reports a count above zero, the row is read back by id and stored in
        // ApplicationContext. The cached setting then reflects the stored values rather than the
        // argument passed in. A zero count leaves the cache unchanged, and adds or deletes never
        // refresh it.
        Integer count = sysSettingMapper.updateSysSetting(sysSetting);
        if (count > 0) {
            SysSetting sysSettingById = sysSettingMapper.getSysSettingById(sysSetting.getId());
            ApplicationContext.setSysSetting(sysSettingById);
        }
        return count;
    }
    @Override
    public Integer deleteSysSettingById(Integer id) {
        return sysSettingMapper.deleteSysSettingById(id);
    }
}

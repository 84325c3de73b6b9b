/*
 * Declares access to client configuration entries by key, a refresh of the global config cache,
 * and reading and writing the local configuration.
 */
package com.dortavel.ipcbutlercommon.service;

import com.dortavel.ipcbutlercommon.entity.IpcButlerConfig;
import com.dortavel.ipcbutlercommon.entity.LocalConfigVo;

import java.util.List;

/**
 * 客户端配置 服务类
 */
public interface IpcButlerConfigService {

    List<IpcButlerConfig> selectAll();

    IpcButlerConfig selectByKey(String key);

    int updateByPrimaryKey(IpcButlerConfig record);

    /** 刷新全局配置缓存 */
    void updateAppContextConfigCache();

    int updateValByKey(String key, String val);

    LocalConfigVo getLocalConfig();

    /**
     * Returns the resulting configuration and may throw a checked exception.
     */
    LocalConfigVo configLocal(LocalConfigVo localConfigVo) throws Exception;
}

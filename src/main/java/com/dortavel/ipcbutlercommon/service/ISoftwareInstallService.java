/*
 * Declares data access for installed software records, plus a sync of those records from the
 * platform that returns a Result.
 */
package com.dortavel.ipcbutlercommon.service;

import com.dortavel.ipcbutlercommon.common.result.Result;
import com.dortavel.ipcbutlercommon.entity.SoftwareInstall;

import java.util.List;
import java.util.Map;

/**
 * 装机软件 服务类
 */
public interface ISoftwareInstallService {

    SoftwareInstall getSoftwareInstallById(Integer id);

    SoftwareInstall getSoftwareInstall();

    List<SoftwareInstall> getSoftwareInstallList(SoftwareInstall softwareInstall);

    Integer addSoftwareInstall(SoftwareInstall softwareInstall);

    /**
     * Takes rows as column-name-to-value maps instead of entities, and returns an Integer.
     */
    Integer addSoftwareInstallListIgnore(List<Map<String, Object>> list);

    Integer updateSoftwareInstall(SoftwareInstall softwareInstall);

    /**
     * Takes no argument, unlike the by-id deletes of the other services here.
     */
    Integer deleteSoftwareInstall();

    /** 从平台同步装机软件 */
    Result syncSoftwareInstall();
}

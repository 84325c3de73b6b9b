/*
 * Declares data access for software control template records: by id, a single record with no key,
 * the full list, by request id, insert, update, delete by id and delete all.
 */
package com.dortavel.ipcbutlercommon.service;

import com.dortavel.ipcbutlercommon.entity.SoftwareTemplate;

import java.util.List;

/**
 * 软件管控 服务类
 */
public interface ISoftwareTemplateService {

    SoftwareTemplate getSoftwareTemplateById(Integer id);

    SoftwareTemplate getSoftwareTemplate();

    List<SoftwareTemplate> getSoftwareTemplateList();

    Integer addSoftwareTemplate(SoftwareTemplate softwareTemplate);

    Integer updateSoftwareTemplate(SoftwareTemplate softwareTemplate);

    Integer deleteSoftwareTemplateById(Integer id);

    SoftwareTemplate getSoftwareTemplateByRequestId(String requestId);

    void deleteAllSoftwareTemplate();
}

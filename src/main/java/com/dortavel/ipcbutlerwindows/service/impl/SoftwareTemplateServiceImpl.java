/*
 * Exposes software template lookups, inserts, updates and deletes as a Spring service. Each method
 * passes its argument straight to the injected SoftwareTemplateMapper and returns the mapper's
 * result unchanged, with no validation, caching or transaction handling of its own.
 */
package com.dortavel.ipcbutlerwindows.service.impl;

import com.dortavel.ipcbutlercommon.entity.SoftwareTemplate;
import com.dortavel.ipcbutlercommon.service.ISoftwareTemplateService;
import com.dortavel.ipcbutlerwindows.mapper.SoftwareTemplateMapper;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class SoftwareTemplateServiceImpl implements ISoftwareTemplateService {
    /**
     * Every method in this class calls this mapper, so the service cannot work until Spring has
     * injected it.
     */
    @Resource
    private SoftwareTemplateMapper softwareTemplateMapper;

    @Override
    public SoftwareTemplate getSoftwareTemplateById(Integer id) {
    	// The id is passed through unchanged, so a null or unknown id yields whatever the mapper
    	// returns.
    	return  softwareTemplateMapper.getSoftwareTemplateById(id);
    }
    @Override
    public SoftwareTemplate getSoftwareTemplate() {
        return softwareTemplateMapper.getSoftwareTemplate();
    }
    @Override
    public List<SoftwareTemplate> getSoftwareTemplateList() {
        return softwareTemplateMapper.getSoftwareTemplateList();
    }
    @Override
    public Integer addSoftwareTemplate(SoftwareTemplate softwareTemplate) {
       // The Integer result comes straight from the mapper and is not checked here; callers decide
       // what a zero or null result means.
       return softwareTemplateMapper.addSoftwareTemplate(softwareTemplate);
    }
    @Override
    public Integer updateSoftwareTemplate(SoftwareTemplate softwareTemplate) {
        return softwareTemplateMapper.updateSoftwareTemplate(softwareTemplate);
    }
    @Override
    public Integer deleteSoftwareTemplateById(Integer id) {
        return softwareTemplateMapper.deleteSoftwareTemplateById(id);
    }

	/**
	 * Looks a template up by its request id string rather than by its numeric id.
	 */
	public SoftwareTemplate getSoftwareTemplateByRequestId(String requestId) {
		return softwareTemplateMapper.getSoftwareTemplateByRequestId(requestId);
	}

	@Override
	public void deleteAllSoftwareTemplate() {
		// Returns nothing, so callers get no count of the templates removed.
		softwareTemplateMapper.deleteAllSoftwareTemplate();
	}
}

/*
 * Windows CPU attribute source. Name, base speed and driver come from WinCmdCaptureUtil, frequency
 * and load come from WinOshiUtil, and temperature comes from WinDllUtil. Each getter returns the
 * helper's FacilityAttrContent unchanged.
 */
package com.dortavel.ipcbutlerwindows.attributes.manager;

import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;
import com.dortavel.ipcbutlerframe.attributes.manager.def.CpuManager;
import com.dortavel.ipcbutlerwindows.utils.WinCmdCaptureUtil;
import com.dortavel.ipcbutlerwindows.utils.WinDllUtil;
import com.dortavel.ipcbutlerwindows.utils.WinOshiUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * This sets the bean name to cpuManager instead of the default winCpuManager.
 */
@Component("cpuManager")
public class WinCpuManager extends CpuManager {
	
	private static final Logger log = LoggerFactory.getLogger(WinCpuManager.class);

	@Override
	public FacilityAttrContent getCpuName() {
		return WinCmdCaptureUtil.getCpuName();
	}

	@Override
	public FacilityAttrContent getCpuBaseSpeed() {
		return WinCmdCaptureUtil.getCpuBaseSpeed();
	}

	@Override
	public FacilityAttrContent getCpuDriver() {
		return WinCmdCaptureUtil.getCpuDriver();
	}

	@Override
	public FacilityAttrContent getCpuFrequency() {
		return WinOshiUtil.buildCpuFrequency();
	}

	@Override
	public FacilityAttrContent getCpuLoad() {
		return WinOshiUtil.buildCpuLoad();
	}

	@Override
	public FacilityAttrContent getCpuTemp() {
		return WinDllUtil.buildCpuTemp();
	}
	
}

/*
 * Windows board attribute source that fills each BoardManager getter from a helper. The BIOS
 * serial comes from WinCmdCaptureUtil and is wrapped into a FacilityAttrContent here. Board type
 * comes from WinOshiUtil, BIOS version and driver version from WinCmdCaptureUtil, and temperature
 * and fan readings from WinDllUtil.
 */
package com.dortavel.ipcbutlerwindows.attributes.manager;

import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;
import com.dortavel.ipcbutlerframe.attributes.manager.def.BoardManager;
import com.dortavel.ipcbutlerwindows.utils.WinCmdCaptureUtil;
import com.dortavel.ipcbutlerwindows.utils.WinDllUtil;
import com.dortavel.ipcbutlerwindows.utils.WinOshiUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class WinBoardManager extends BoardManager {
	
	private static final Logger log = LoggerFactory.getLogger(WinBoardManager.class);
	
	@Override
	public FacilityAttrContent getBiosSerialNumber() {
		// This is the only getter that wraps a raw string itself; it sets attrData alone, with no
		// details.
		return FacilityAttrContent.builder().attrData(WinCmdCaptureUtil.getBiosSerialNumber()).build();
	}

	@Override
	public FacilityAttrContent getBoardType() {
		return WinOshiUtil.buildBaseboardType();
	}

    @Override
    public FacilityAttrContent getBoardVersion() {
        return WinCmdCaptureUtil.buildBiosVersion();
    }

    @Override
	public FacilityAttrContent getBoardDriverInfo() {
		return WinCmdCaptureUtil.buildBoardDriverVersion();
	}

	@Override
	public FacilityAttrContent getBoardTemp() {
		return WinDllUtil.buildBoardTemp();
	}

	@Override
	public FacilityAttrContent getBoardFan() {
		return WinDllUtil.buildBoardFan();
	}

}

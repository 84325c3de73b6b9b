/*
 * Windows implementation of the operating-system attributes. It passes the info request to
 * WinOshiUtil and the version request to WinCmdCaptureUtil, then returns each FacilityAttrContent
 * unchanged.
 */
package com.dortavel.ipcbutlerwindows.attributes.manager;

import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;
import com.dortavel.ipcbutlerframe.attributes.manager.def.OperatingSystemManager;
import com.dortavel.ipcbutlerwindows.utils.WinCmdCaptureUtil;
import com.dortavel.ipcbutlerwindows.utils.WinOshiUtil;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class WinOperatingSystemManager extends OperatingSystemManager {

    @Override
    public FacilityAttrContent getOperatingSystemInfo() {
        return WinOshiUtil.buildOsInfo();
    }

    @Override
    public FacilityAttrContent getOperatingSystemVersion() {
        return WinCmdCaptureUtil.buildWinOsVersion();
    }

    /**
     * No Plug and Play driver data is produced here; callers receive null.
     */
    @Override
    public FacilityAttrContent getPnPDrivers() {
        return null;
    }
}

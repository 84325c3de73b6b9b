/*
 * Supplies memory attributes by passing each getter straight to a matching WinOshiUtil builder, so
 * the values and any null results come from that utility; nothing is cached or kept between calls.
 */
package com.dortavel.ipcbutlerwindows.attributes.manager;

import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;
import com.dortavel.ipcbutlerframe.attributes.manager.def.MemoryManager;
import com.dortavel.ipcbutlerwindows.utils.WinOshiUtil;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class WinMemoryManager extends MemoryManager {


    public FacilityAttrContent getMemoryCap() {
        return WinOshiUtil.buildMemoryCap();
    }
    public FacilityAttrContent getMemoryAvailable() {
        return WinOshiUtil.buildMemoryAvailable();
    }

    public FacilityAttrContent getMemoryOccupyRate() {
        return WinOshiUtil.buildMemoryOccupyRate();
    }

}

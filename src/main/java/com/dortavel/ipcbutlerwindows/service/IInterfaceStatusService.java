/*
 * Declares one query that returns the PC's interface status snapshot.
 */
package com.dortavel.ipcbutlerwindows.service;

import com.dortavel.ipcbutlercommon.vo.hardware.InterfaceStatusVo;

/**
 * PC的接口状态查询
 */
public interface IInterfaceStatusService {

    InterfaceStatusVo getInterfaceStatus();
}

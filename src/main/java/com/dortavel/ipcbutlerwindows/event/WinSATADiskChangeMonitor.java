package com.dortavel.ipcbutlerwindows.event;

import com.dortavel.ipcbutlerframe.event.trigger.impl.SataDiskStatusSmartImpl;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * 磁盘smart监测windows
 */
@Service("sataDiskMonitor")
@Slf4j
public class WinSATADiskChangeMonitor extends SataDiskStatusSmartImpl {}

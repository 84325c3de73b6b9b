/*
 * Reads signed Plug and Play driver records from WMI and turns each row into a DriverInfo,
 * optionally filtered by device class. getDriverInfo builds a WQL WHERE clause.
 * getDriverInfoByCondition initializes COM and maps the rows, and queryPnPDrive runs the query,
 * assuming COM is already initialized. Off Windows, the public methods return an empty list
 * without touching COM.
 */
package com.dortavel.ipcbutlerwindows.utils;

import cn.hutool.core.util.StrUtil;

import com.dortavel.ipcbutlercommon.common.entity.wmi.DriverInfo;
import com.dortavel.ipcbutlercommon.context.ApplicationContext;
import com.sun.jna.platform.win32.COM.WbemcliUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import oshi.annotation.concurrent.ThreadSafe;
import oshi.util.platform.windows.WmiQueryHandler;
import oshi.util.platform.windows.WmiUtil;

/**
 * Queries the WMI class Win32_PnPSignedDriver.
 */
@ThreadSafe
public class Win32PnPSignedDriver {

    private static final Logger log = LoggerFactory.getLogger(Win32PnPSignedDriver.class);

    /**
     * The constant names are the WMI property names fetched for each row, so renaming one changes
     * the query.
     */
    public enum DriveProperty {
        DeviceClass, DeviceName, FriendlyName, DriverVersion, DriverProviderName, PDO
    }

    /**
     * The trailing space separates the class name from any condition appended in queryPnPDrive.
     */
    private static final String Win32_PnP_SignedDriver = "Win32_PnPSignedDriver ";

    private Win32PnPSignedDriver() {
    }

    public static List<DriverInfo> getDriverInfo() {
        return getDriverInfo(null);
    }

    public static List<DriverInfo> getDriverInfo(String driverClass) {
        if (ApplicationContext.isWindows()) {
            StringBuilder sb = new StringBuilder(" where deviceClass ");
            // A blank class matches every row that has a device class; otherwise the value is
            // quoted, so "Net" yields where deviceClass = "Net".
            if (StrUtil.isBlank(driverClass)) {
                sb.append(" is not null");
            } else {
                // escape WQL string literal characters
                String escaped = driverClass.replace("\\", "\\\\").replace("\"", "\\\"");
                sb.append("= \"").append(escaped).append('"');
            }
            return getDriverInfoByCondition(sb.toString());
        }
        return Collections.emptyList();
    }

    private static List<DriverInfo> getDriverInfoByCondition(String queryStr) {
        List<DriverInfo> driverInfos = new ArrayList<>();
        WmiQueryHandler h = Objects.requireNonNull(WmiQueryHandler.createInstance());
        boolean comInit = false;
        try {
            comInit = h.initCOM();
            // Covers direct callers that pass a blank condition, falling back to rows with any
            // device class.
            if (StrUtil.isBlank(queryStr)) {
                queryStr = " where deviceClass is not null";
            }
            WbemcliUtil.WmiResult<DriveProperty> drivePropertyWmiResult = queryPnPDrive(h, queryStr);
            int resultCount = drivePropertyWmiResult.getResultCount();
            // After the loop, rows whose DriverInfo objects compare equal are collapsed, keeping
            // the order of first occurrence.
            if (resultCount > 0) {
                if (log.isDebugEnabled()) {
                    log.debug("Found Win32PnPSignedDriver data in WMI");
                }
                for (int i = 0; i < resultCount; i++) {
                    DriverInfo driverInfo = DriverInfo.builder()
                            .deviceClass(WmiUtil.getString(drivePropertyWmiResult, DriveProperty.DeviceClass, i))
                            .deviceName(WmiUtil.getString(drivePropertyWmiResult, DriveProperty.DeviceName, i))
                            .driverVersion(WmiUtil.getString(drivePropertyWmiResult, DriveProperty.DriverVersion, i))
                            .driverProviderName(WmiUtil.getString(drivePropertyWmiResult, DriveProperty.DriverProviderName, i))
                            .friendlyName(WmiUtil.getString(drivePropertyWmiResult, DriveProperty.FriendlyName, i))
                            .build();
                    driverInfos.add(driverInfo);
                }
                // 去重处理
                driverInfos = driverInfos.stream().distinct().collect(Collectors.toList());
            }
        } catch (Exception e) {
            log.warn("COM exception: {}", e.getMessage());
            // Rows built before the failure are returned as they are, without the duplicate
            // removal.
            return driverInfos;
        } finally {
            if (comInit) {
                h.unInitCOM();
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("getDriverInfo: " + driverInfos);
        }
        return driverInfos;
    }

    /**
     * Expects COM to be initialized on the calling thread already; passing false tells the handler
     * not to initialize it itself.
     */
    public static WbemcliUtil.WmiResult<DriveProperty> queryPnPDrive(WmiQueryHandler h, String queryStr) {
        /*
            select * from Win32_PnPSignedDriver where friendlyName = 'Realtek PCIe GbE Family Controller'
         */
        StringBuilder sb = new StringBuilder(Win32_PnP_SignedDriver);
        // The condition is appended to the class name, which the query places after FROM, giving
        // for example "Win32_PnPSignedDriver  where deviceClass is not null".
        if (StrUtil.isNotBlank(queryStr)) {
            sb.append(queryStr);
        }
        WbemcliUtil.WmiQuery<DriveProperty> driveQuery = new WbemcliUtil.WmiQuery<>(sb.toString(), DriveProperty.class);
        return h.queryWMI(driveQuery, false);
    }

}

/*
 * Loads a native port control library through JNA once, when the class is first used, and exposes
 * its calls as static methods. If loading fails, the error is logged and every method reports
 * failure instead of throwing: false, or -1 for getPortState. For the boolean methods, a native
 * return value of 0 counts as success.
 */
package com.dortavel.ipcbutlerframe.event.utils;

import com.dortavel.ipcbutlercommon.context.ApplicationContext;
import com.sun.jna.Library;
import com.sun.jna.Native;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * APQ 硬件接口管控库（APQ_HWPORT）调用，库文件在程序目录的 lib/ 下
 */
public class ApqHwController {

    private static final Logger log = LoggerFactory.getLogger(ApqHwController.class);

    /**
     * JNA binds each method to the native function with the same name, passing a Java String as a
     * C string and an int as an int.
     */
    private interface ApqHwPort extends Library {

        int APQ_HWPORT_Initialize();

        int APQ_HWPORT_Uninitialize();

        int APQ_HWPORT_UnRegisterDeviceNotification();

        int APQ_HWPORT_UnRegisterNetworkNotification();

        int APQ_HWPORT_SetPortState(String port, int forbid);

        int APQ_HWPORT_GetPortState(String port);
    }

    /**
     * Stays null when loading fails, which is why each method checks it first.
     */
    private static ApqHwPort instance = null;

    static {
        // System.mapLibraryName builds the platform file name under lib in the program directory,
        // for example apqhwport.dll on Windows or libapqhwport.so on Linux.
        String libPath = ApplicationContext.getAppPath() + File.separator + "lib" + File.separator + System.mapLibraryName("apqhwport");
        try {
            instance = Native.load(libPath, ApqHwPort.class);
        } catch (Throwable e) {
            log.error("加载APQ硬件接口管控库失败: {}", libPath, e);
        }
    }

    public static boolean initApqHwControl() {
        return instance != null && instance.APQ_HWPORT_Initialize() == 0;
    }

    public static boolean unRegisterNormalDeviceNotification() {
        return instance != null && instance.APQ_HWPORT_UnRegisterDeviceNotification() == 0;
    }

    public static boolean unRegisterNetworkDeviceNotification() {
        return instance != null && instance.APQ_HWPORT_UnRegisterNetworkNotification() == 0;
    }

    public static boolean unInitApqHwControl() {
        return instance != null && instance.APQ_HWPORT_Uninitialize() == 0;
    }

    /**
     * 设置接口状态
     *
     * @param port   接口类型
     * @param forbid true 禁用，false 启用
     */
    public static boolean setPortState(String port, boolean forbid) {
        // forbid true is sent as 1 and false as 0.
        return instance != null && instance.APQ_HWPORT_SetPortState(port, forbid ? 1 : 0) == 0;
    }

    /**
     * 查询接口状态：1 禁用，0 启用，负数为失败
     */
    public static int getPortState(String port) {
        // Returns -1 when the library did not load, which falls in the negative failure range.
        return instance == null ? -1 : instance.APQ_HWPORT_GetPortState(port);
    }
}

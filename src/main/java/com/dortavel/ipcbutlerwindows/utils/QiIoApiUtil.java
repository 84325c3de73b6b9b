/*
 * Reads motherboard temperature and three fan speeds from a vendor native I/O library bound
 * through JNA. The library is loaded once at class load, and only on Windows, with the 32- or
 * 64-bit DLL chosen by JVM bitness. getIpcMotherboardRuntimeInfo initialises the API, reads each
 * value by its EmHwType code, and uninitialises it in finally.
 */
package com.dortavel.ipcbutlerwindows.utils;

import cn.hutool.core.util.StrUtil;

import com.dortavel.ipcbutlercommon.common.utils.ParseUrlUtil;
import com.dortavel.ipcbutlercommon.context.ApplicationContext;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * 七彩虹底板温度/风扇转速获取工具类
 */
@Slf4j
public class QiIoApiUtil {
    private static final String JVM_64_BITS = "64";
    private static final String CP_X86_FILE = "32/bin/Qi_IOApi.dll";
    private static final String CP_X64_FILE = "64/bin/Qi_IOApi.dll";
    private static final String DEF_CP_DLL_PATH = System.getProperty("user.dir") + "/ipc-butler-frame";
    /**
     * Stays null off Windows or when loading fails, so every method below needs a successful load.
     */
    private static QiIoApi instance;
    /**
     * Start value for each output reference, returned when the native call does not write it.
     */
    private static final Integer DEF_VALUE = 0;

    static {
        String jvmBits = null;
        try {
            if (ApplicationContext.isWindows()) {
                jvmBits = System.getProperty("sun.arch.data.model");
                String dllPath = ParseUrlUtil.parseAbsolutePath(
                        "/lib/windows/QiIOApi/" + (StrUtil.isNotEmpty(jvmBits) && StrUtil.contains(jvmBits, JVM_64_BITS) ? CP_X64_FILE : CP_X86_FILE), DEF_CP_DLL_PATH);

                // GBK is set as jna.encoding just before loading and cleared in finally, whether
                // loading succeeds or not.
                System.setProperty("jna.encoding", "GBK");
                instance = Native.loadLibrary(dllPath, QiIoApi.class);
            }
        } catch (Exception | UnsatisfiedLinkError e) {
            log.error("init QiIoApi error.", e);
        } finally {
            System.clearProperty("jna.encoding");
        }
    }

    private static boolean initIoApi() {
        boolean isInitSuccess = instance.Qi_InitIOApi();
        log.info("init IoApi result: {}", isInitSuccess);
        return isInitSuccess;
    }

    private static boolean unInitIoApi() {
        boolean isUnInitSuccess = instance.Qi_UnInitIOApi();
        log.info("unInit IoApi result: {}", isUnInitSuccess);
        return isUnInitSuccess;
    }


    /**
     * 获取七彩虹底板的运行参数信息
     *
     * @return {@link Map <String, Integer>}
     */
    public static Map<String, Integer> getIpcMotherboardRuntimeInfo() {

        Map<String, Integer> motherboardRuntimeInfo = new HashMap<>();

        try {
            // The initialisation result is only logged; values are read either way, and
            // unInitIoApi runs in finally even if a read throws.
            initIoApi();
            // Board temperature uses code 4; the three fan keys use codes 1, 2 and 3 in that
            // order.
            motherboardRuntimeInfo.put("ipcBoardTemp", getValue(EmHwType.EM_HW_SYS_TMP.getCode()));
            motherboardRuntimeInfo.put("ipcBoardFan1", getValue(EmHwType.EM_HW_CPUFAN1.getCode()));
            motherboardRuntimeInfo.put("ipcBoardFan2", getValue(EmHwType.EM_HW_SYSFAN1.getCode()));
            motherboardRuntimeInfo.put("ipcBoardFan3", getValue(EmHwType.EM_HW_SYSFAN2.getCode()));
        } finally {
            unInitIoApi();
        }

        return motherboardRuntimeInfo;
    }

    /**
     * 调用IoApi获取底板指定type值
     *
     * @param eType 类型
     * @return {@link Integer}
     */
    private static Integer getValue(Integer eType) {
        // Each read starts at 0 and the native boolean result is ignored; if Qi_GetValue writes
        // nothing or throws, 0 is returned.
        IntByReference nValue = new IntByReference(DEF_VALUE);
        try {
            instance.Qi_GetValue(eType, nValue);
            log.debug("the result: {}", nValue.getValue());
            return nValue.getValue();
        } catch (Exception e) {
            log.error("get IoApi value error", e);
            return nValue.getValue();
        }
    }

    /**
     * 底板数据类型
     */
    public enum EmHwType {

        EM_HW_CPU(0),

        EM_HW_CPUFAN1(1),

        EM_HW_SYSFAN1(2),

        EM_HW_SYSFAN2(3),

        EM_HW_SYS_TMP(4),

        EM_HW_VCORE(5),

        EM_HW_VTMP(6),

        EM_HW_V12S(7),

        EM_HW_V5S(8),

        EM_HW_V3P3S(9);

        /**
         * Type code passed to Qi_GetValue; the constants run from 0 to 9, and only codes 1 to 4
         * are read here.
         */
        private int code;

        public int getCode() {
            return this.code;
        }

        EmHwType(final int code) {
            this.code = code;
        }
    }

    /**
     * JNA binds each method to the exported function of the same name.
     */
    private interface QiIoApi extends Library {

        /**
         * 初始化参数
         *
         * @return boolean
         */
        boolean Qi_InitIOApi();

        /**
         * 重置参数
         *
         * @return boolean
         */
        boolean Qi_UnInitIOApi();

        /**
         * 获取底板指定类型的值
         *
         * @param eType   e 类型
         * @param nValue n值
         * @return boolean
         */
        boolean Qi_GetValue(Integer eType, IntByReference nValue);

    }
}

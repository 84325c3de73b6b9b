/*
 * Loads a native Windows library through JNA once, when the class initializes, and offers three
 * calls on it: listing COM ports, checking whether a port is open, and reading GPIO entries. Each
 * public method wraps its native call in a try block. If the library failed to load, or was never
 * loaded off Windows, instance stays null, and the methods log the error and return an empty list
 * or false instead of throwing. GPIO text is split on semicolons into entries, and parseGpio turns
 * each entry into a Gpio object.
 */
package com.dortavel.ipcbutlerwindows.utils;

import cn.hutool.core.util.StrUtil;

import com.dortavel.ipcbutlercommon.common.ParseUrlUtil;
import com.dortavel.ipcbutlercommon.vo.hardware.InterfaceStatusVo;
import com.dortavel.ipcbutlercommon.context.ApplicationContext;
import com.sun.jna.Library;
import com.sun.jna.Native;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerialPortUtil {

    private static final Logger log = LoggerFactory.getLogger(SerialPortUtil.class);
    private static final String JVM_64_BITS = "64";
    private static final String CP_X86_FILE = "32/APQWindowInfo.dll";
    private static final String CP_X64_FILE = "64/APQWindowInfo.dll";
    private static final String DEF_CP_DLL_PATH = System.getProperty("user.dir") + "/ipc-butler-frame";

    /**
     * JNA binds each method to the exported native function of the same name, so the names,
     * including IsOpen's capital I, must match the library's exports.
     */
    private interface SerialPortApq extends Library {

        /**
         * get com endpoint
         *
         * @return a string of com port
         */
        String getComPort();

        /**
         * check whether a com port is open
         *
         * @return true if the com port is open
         */
        boolean IsOpen(String comPort);

        String getGPIOInfo();
    }

    /**
     * Stays null unless the static block below loads the library; every public method calls
     * through it.
     */
    private static SerialPortApq instance = null;

    static {
        try {
            if (ApplicationContext.isWindows()) {
                String jvmBits = System.getProperty("sun.arch.data.model");
                // Picks the 64-bit library when sun.arch.data.model contains "64" and the 32-bit
                // one otherwise, because a JVM can only load a native library built for its own
                // architecture.
                String dllPath = ParseUrlUtil.parseAbsolutePath("/lib/windows/apq/" + (StrUtil.isNotEmpty(jvmBits) && StrUtil.contains(jvmBits, JVM_64_BITS) ? CP_X64_FILE : CP_X86_FILE), DEF_CP_DLL_PATH);
                // The GBK encoding is set only around the load, so this library converts strings
                // with it; clearing the property afterwards keeps it from applying to libraries
                // loaded later.
                System.setProperty("jna.encoding", "GBK");
                instance = Native.loadLibrary(dllPath, SerialPortApq.class);
                System.clearProperty("jna.encoding");
            }
        } catch (Exception e) {
            log.error("init SerialPort error.", e);
        }
    }

    public static List<String> getComPort() {
        try {
            String comPorts = instance.getComPort();
            return StrUtil.split(comPorts, ";");
        } catch (Exception e) {
            log.error("get com port error", e);
            return Collections.emptyList();
        }
    }

    public static boolean isOpenComPort(String comPort) {
        try {
            return instance.IsOpen(comPort);
        } catch (Exception e) {
            log.error("check open com port error.", e);
            return false;
        }
    }

    public static List<InterfaceStatusVo.Gpio> getGPIOInfos() {
        try {
            String infos = instance.getGPIOInfo();
            List<String> gpioInfos = StrUtil.split(infos, ";");
            List<InterfaceStatusVo.Gpio> gpios = new ArrayList<>();
            for (String gpioInfo : gpioInfos) {
                InterfaceStatusVo.Gpio gpio = parseGpio(gpioInfo);
                if (Objects.isNull(gpio)) {
                    continue;
                }
                gpios.add(gpio);
            }
            return gpios;
        } catch (Exception e) {
            log.error("get gpio info error.", e);
            return Collections.emptyList();
        }
    }

    /**
     * Returns null for an entry with fewer than two comma-separated fields, or whose second field
     * does not hold two numbers; getGPIOInfos skips these nulls.
     */
    private static InterfaceStatusVo.Gpio parseGpio(String gpioInfo) {
        List<String> info = StrUtil.split(gpioInfo, ",");
        if (info.size() < 2) {
            return null;
        }
        try {
            String pinInfo = info.get(1);
            // Splitting on runs of non-digits leaves an empty first element when the field starts
            // with a non-digit, which is why the offsets are read at indexes 1 and 2: "in:5 out:6"
            // becomes ["", "5", "6"], giving offsetIn 5 and offsetOut 6.
            List<String> pins = Arrays.asList(pinInfo.split("\\D+"));
            return InterfaceStatusVo.Gpio.builder().name(info.get(0)).offsetIn(Integer.valueOf(pins.get(1))).offsetOut(Integer.valueOf(pins.get(2))).build();
        } catch (Exception e) {
            log.error("parse gpio error.", e);
            return null;
        }
    }

}

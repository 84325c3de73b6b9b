/*
 * Reads CPU and GPU temperatures from a native temperature library chosen at class load by JVM
 * bitness. Each public call loads the library, invokes one or both exported functions, and in
 * finally calls WinRing0Util.doDeinitializeOls and disposes the library, so no handle outlives a
 * call.
 */
package com.dortavel.ipcbutlerwindows.utils;

import cn.hutool.core.util.StrUtil;

import com.dortavel.ipcbutlercommon.common.utils.ParseUrlUtil;
import com.sun.jna.NativeLibrary;
import com.sun.jna.ptr.IntByReference;

import java.util.Arrays;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

/**
 * CoreTemp温度检测工具类
 */
@Slf4j
public class CoreTempUtil {
  private static final String JVM_64_BITS = "64";
  private static final String CORE_TEMP_X86_FILE = "CoreTemp.dll";
  private static final String CORE_TEMP_X64_FILE = "CoreTempx64.dll";
  private static final String DEF_TEMP_DLL_PATH =
      System.getProperty("user.dir") + "/ipc-butler-frame";
  private static String tempDllPath = "";

  static {
    // The 64-bit DLL is picked when sun.arch.data.model contains "64"; a missing or other value
    // selects the 32-bit DLL.
    String jvmBits = System.getProperty("sun.arch.data.model");
    tempDllPath =
        ParseUrlUtil.parseAbsolutePath(
            "/lib/windows/apq/"
                + (StrUtil.isNotEmpty(jvmBits) && StrUtil.contains(jvmBits, JVM_64_BITS)
                    ? CORE_TEMP_X64_FILE
                    : CORE_TEMP_X86_FILE),
            DEF_TEMP_DLL_PATH);
  }

  public static int[] getCpuAndGpuTemp() throws Exception {
    NativeLibrary instance = null;
    int[] cpuAndGpuTemp = new int[2];
    try {
      instance = NativeLibrary.getInstance(tempDllPath);
      int cpuTemp = getTempByNativeLibrary(instance, "GetCpuTemp");
      int gpuTemp = getTempByNativeLibrary(instance, "GetGpuTemp");
      // A zero GPU reading is replaced by a nonzero CPU reading: CPU 55 and GPU 0 give [55, 55].
      if (gpuTemp == 0 && cpuTemp != 0) {
        gpuTemp = cpuTemp;
      }
      cpuAndGpuTemp[0] = cpuTemp;
      cpuAndGpuTemp[1] = gpuTemp;
    } catch (Throwable e) {
      log.error("获取CPU温度异常", e);
      Arrays.fill(cpuAndGpuTemp, 0);
    } finally {
      if (!Objects.isNull(instance)) {
        WinRing0Util.doDeinitializeOls();
        instance.dispose();
      }
    }
    return cpuAndGpuTemp;
  }

  /**
   * Passes a count of 0 and a 64-slot buffer, then returns the largest slot; unwritten slots stay
   * 0, so readings [48, 52] give 52 and an all-negative set gives 0.
   */
  private static int getTempByNativeLibrary(NativeLibrary instance, String functionName) {
    int numOfParms = 0;
    int maxParms = 64;
    int[] tempData = new int[maxParms];
    instance
        .getFunction(functionName)
        .invoke(new Object[] {new IntByReference(numOfParms), tempData});
    return Arrays.stream(tempData).max().getAsInt();
  }

  /**
   * Only Exception is caught here, so an Error raised while loading the library propagates to the
   * caller.
   */
  public static int getCpuTemp() throws Exception {
    NativeLibrary instance = null;
    try {
      instance = NativeLibrary.getInstance(tempDllPath);
      return getTempByNativeLibrary(instance, "GetCpuTemp");
    } catch (Exception e) {
      log.error("获取CPU温度异常", e);
      return 0;
    } finally {
      if (!Objects.isNull(instance)) {
        WinRing0Util.doDeinitializeOls();
        instance.dispose();
      }
    }
  }

  /**
   * Goes through the pair query, so a zero GPU reading returns the CPU value.
   */
  public static int getGpuTemp() throws Exception {
    return getCpuAndGpuTemp()[1];
  }
}

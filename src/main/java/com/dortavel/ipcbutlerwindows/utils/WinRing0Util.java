/*
 * Loads the WinRing0 native library through JNA in a static initializer, picking the 64-bit or
 * 32-bit DLL from the JVM's data model. Its initialize, deinitialize and status calls are then
 * exposed as static methods. The load runs on first use of the class, so a load failure fails
 * class initialization. Return codes from initialize and deinitialize are discarded.
 */
package com.dortavel.ipcbutlerwindows.utils;

import cn.hutool.core.util.StrUtil;

import com.dortavel.ipcbutlercommon.common.utils.ParseUrlUtil;
import com.sun.jna.Library;
import com.sun.jna.Native;

/**
 * 通过 windows ring0 api 查询硬件信息
 */
public class WinRing0Util {

    private static WR0 wr0Instance;

    private static final String JVM_64_BITS = "64";

    private static final String
            WIN_RING_X86_FILE = "WinRing0.dll",
            WIN_RING_X64_FILE = "WinRing0x64.dll";

    private static final String DEF_WIN_RING_DLL_PATH = System.getProperty("user.dir") + "/ipc-butler-frame";

    // 加载 WinRing0 dll
    static {
        String jvmBits = System.getProperty("sun.arch.data.model");
        String winRingFileName;
        // Any value containing "64" picks the x64 DLL. A missing or empty property falls back to
        // the 32-bit file.
        if (StrUtil.isNotEmpty(jvmBits) && StrUtil.contains(jvmBits, JVM_64_BITS)) {
            winRingFileName = WIN_RING_X64_FILE;
        } else {
            winRingFileName = WIN_RING_X86_FILE;
        }
        // The DLL path is resolved under /lib/windows/apq/, with the working directory's
        // ipc-butler-frame folder as the default base.
        String winRingFile = ParseUrlUtil.parseAbsolutePath("/lib/windows/apq/" + winRingFileName, DEF_WIN_RING_DLL_PATH);
        wr0Instance = Native.loadLibrary(winRingFile, WR0.class);
    }

    private interface WR0 extends Library {
        int InitializeOls();
        int DeinitializeOls();

        int GetDllStatus();
    }

    public static int GetDllStatus() {
        return wr0Instance.GetDllStatus();
    }

    public static void DeinitializeOls() {
        wr0Instance.DeinitializeOls();
    }

    public static void doDeinitializeOls() {
        // Initializes before deinitializing, so the deinitialize call always follows an initialize
        // call made here.
        InitializeOls();
        wr0Instance.DeinitializeOls();
    }

    public static void InitializeOls(){
        wr0Instance.InitializeOls();
    }

}

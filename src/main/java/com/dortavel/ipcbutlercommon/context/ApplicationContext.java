/*
 * Holds process-wide static state: OS detection, the working directory, current system settings, a
 * config map read for the local and remote policy flags, per-disk SMART info strings, and a shared
 * LRU cache. Setters swap whole references in volatile fields, so other threads see the latest
 * object once it is set.
 */
package com.dortavel.ipcbutlercommon.context;

import cn.hutool.cache.Cache;
import cn.hutool.cache.CacheUtil;
import cn.hutool.system.SystemUtil;

import com.dortavel.ipcbutlercommon.entity.SysSetting;

import java.util.Collections;
import java.util.Map;

/**
 * 程序全局状态：程序目录、系统设置、配置缓存、磁盘SMART信息、LRU缓存
 */
public class ApplicationContext {

    /**
     * Computed once when the class loads.
     */
    private static final boolean WINDOWS = SystemUtil.getOsInfo().isWindows();

    private static volatile SysSetting sysSetting;

    /**
     * Starts as an empty map, so flag checks made before the first set return false instead of
     * failing.
     */
    private static volatile Map<String, Object> configCache = Collections.emptyMap();

    /**
     * Starts as an empty map, so readers get no disks rather than null before the first set.
     */
    private static volatile Map<String, String> diskSmartInfos = Collections.emptyMap();

    /**
     * Holds up to 100 entries and evicts the least recently used one beyond that.
     */
    private static final Cache<String, Object> LRU_CACHE = CacheUtil.newLRUCache(100);

    private ApplicationContext() {
    }

    /** 程序目录（工作目录） */
    public static String getAppPath() {
        // This is the JVM working directory, so it depends on where the program was launched from.
        return System.getProperty("user.dir");
    }

    public static boolean isWindows() {
        return WINDOWS;
    }

    public static SysSetting getSysSetting() {
        return sysSetting;
    }

    public static void setSysSetting(SysSetting setting) {
        sysSetting = setting;
    }

    public static void setConfigCache(Map<String, Object> cache) {
        configCache = cache;
    }

    /** 本地策略配置是否开启 */
    public static boolean isLocalConfigEnable() {
        // Only the value 1 counts, whether stored as the number 1 or the string "1". A missing key
        // yields the text "null" and therefore false.
        return "1".equals(String.valueOf(configCache.get("localConfigEnabled")));
    }

    /** 平台远程策略是否开启（设备注册成功） */
    public static boolean isRemoteConfigEnable() {
        // Same rule as the local flag: only the value 1 counts, and a missing key means false.
        return "1".equals(String.valueOf(configCache.get("remoteConfigEnabled")));
    }

    public static Map<String, String> getDiskSmartInfos() {
        return diskSmartInfos;
    }

    public static void setDiskSmartInfos(Map<String, String> infos) {
        diskSmartInfos = infos;
    }

    public static Cache<String, Object> getLruCache() {
        return LRU_CACHE;
    }
}

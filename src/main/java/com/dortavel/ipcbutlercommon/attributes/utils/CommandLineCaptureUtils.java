/*
 * Reads hardware serial numbers from command output or sysfs files, choosing the source by
 * operating system. Every failure is logged and turned into an empty string, so callers get either
 * a non-empty serial or "" and no exception.
 */
package com.dortavel.ipcbutlercommon.attributes.utils;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.RuntimeUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.system.SystemUtil;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 命令行读取硬件序列号：Windows 用 wmic，其他系统用 /sys 与 lsblk；读不到时为空字符串
 */
public final class CommandLineCaptureUtils {

    private static final Logger log = LoggerFactory.getLogger(CommandLineCaptureUtils.class);

    private CommandLineCaptureUtils() {
    }

    /**
     * BIOS 序列号
     */
    public static String getBiosSerialNumber() {
        if (SystemUtil.getOsInfo().isWindows()) {
            return firstValue("wmic", "bios", "get", "serialnumber");
        }
        // The product serial is tried before the board serial; an unreadable, empty or failing
        // file moves on to the next path.
        for (String path : new String[]{"/sys/class/dmi/id/product_serial", "/sys/class/dmi/id/board_serial"}) {
            try {
                File file = new File(path);
                if (file.canRead()) {
                    String serial = StrUtil.trim(FileUtil.readUtf8String(file));
                    if (StrUtil.isNotEmpty(serial)) {
                        return serial;
                    }
                }
            } catch (Exception e) {
                log.warn("read {} error: {}", path, e.getMessage());
            }
        }
        return "";
    }

    /**
     * 硬盘序列号（第一块有序列号的硬盘）
     */
    public static String getDiskSerialNumber() {
        if (SystemUtil.getOsInfo().isWindows()) {
            return firstValue("wmic", "diskdrive", "get", "serialnumber");
        }
        // lsblk -d lists whole disks only, -n drops the header and -o SERIAL prints just that
        // column, so the first non-blank line is the first disk that reports a serial.
        return firstValue("lsblk", "-dno", "SERIAL");
    }

    /**
     * 命令输出中第一个非空值（跳过 wmic 输出的列名 SerialNumber）
     */
    private static String firstValue(String... cmd) {
        try {
            List<String> lines = RuntimeUtil.execForLines(cmd);
            for (String line : lines) {
                String value = StrUtil.trim(line);
                // Blank lines are skipped, and the case-insensitive header check drops wmic's
                // column title.
                if (StrUtil.isNotEmpty(value) && !"SerialNumber".equalsIgnoreCase(value)) {
                    return value;
                }
            }
        } catch (Exception e) {
            log.warn("execute {} error: {}", String.join(" ", cmd), e.getMessage());
        }
        return "";
    }
}

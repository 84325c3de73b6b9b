/*
 * Resolves relative file paths against the working directory with a fallback base, and quotes
 * paths for command lines.
 */
package com.dortavel.ipcbutlercommon.common;

import com.dortavel.ipcbutlercommon.context.ApplicationContext;

import java.io.File;

/**
 * 路径解析工具
 */
public class ParseUrlUtil {

    private ParseUrlUtil() {
    }

    /**
     * 相对路径先在程序目录下找，找不到时用默认目录
     *
     * @param relativePath 相对路径，如 /lib/windows/apq/64/APQWindowInfo.dll
     * @param defaultBase  默认目录
     * @return 绝对路径
     */
    public static String parseAbsolutePath(String relativePath, String defaultBase) {
        // The program directory is checked first. If the file is missing there, the default base
        // is used without checking that the file exists under it.
        File inAppPath = new File(ApplicationContext.getAppPath(), relativePath);
        if (inAppPath.exists()) {
            return inAppPath.getAbsolutePath();
        }
        return new File(defaultBase, relativePath).getAbsolutePath();
    }

    /**
     * 命令行中的路径：含空格时加引号
     */
    public static String formatPathForCmd(String path) {
        // Only a space triggers quoting: C:/Program Files/x becomes "C:/Program Files/x", while
        // C:/tools/x is returned unchanged.
        return path.contains(" ") ? "\"" + path + "\"" : path;
    }
}

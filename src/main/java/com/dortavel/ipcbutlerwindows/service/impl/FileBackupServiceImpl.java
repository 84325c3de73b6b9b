/*
 * Runs the rdiff-backup command-line tool to compare, back up, restore and remove old increments,
 * capturing its output lines each time. getSuccessStr cuts that output down to the tail that
 * starts at a summary marker. Each caller treats an empty result as the sign that no summary was
 * printed. Backup checks its paths first and throws on failure; restore returns either the joined
 * summary or the raw output; compare and remove return the trimmed tail as is.
 */
package com.dortavel.ipcbutlerwindows.service.impl;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.RuntimeUtil;
import cn.hutool.core.util.StrUtil;

import com.dortavel.ipcbutlercommon.common.exception.ServiceException;
import com.dortavel.ipcbutlerwindows.service.FileBackupService;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class FileBackupServiceImpl implements FileBackupService {
    private final static Logger log = LoggerFactory.getLogger(FileBackupServiceImpl.class);

    private static final String RDIFF_BACKUP = "rdiff-backup";
    private static final String VERBOSITY = "-v5";
    /**
     * Used only to log the restore command; the real call passes its arguments separately.
     */
    private static final String RESTORE_CMD = "rdiff-backup -v5 --force  restore --at %s \"%s\" \"%s\" ";


    @Override
    public List<String> compare(String src, String dest) {
        // There is no failure check here: output without a marker yields an empty list.
        List<String> strings = RuntimeUtil.execForLines(RDIFF_BACKUP, VERBOSITY, "compare", src, dest);
        log.info("compare-result: \n{}" , strings);
        return getSuccessStr(strings);
    }

    @Override
    public List<String> backup(String src, String dest) throws RuntimeException{
        // 1. src,dest合法性
        if (!FileUtil.exist(src)) {
            throw new IllegalArgumentException("备份源文件路径："+ src +" 不存在！");
        }
        if (!FileUtil.exist(dest)) {
            log.warn("备份目标路径 {} 不存在，正在创建" , dest);
            FileUtil.mkdir(dest);
        }
        // 目标路径不为空且不包含 rdiff-backup-data 文件夹，那么无法判断是否为首次做全量备份
        if (!FileUtil.isDirEmpty(FileUtil.newFile(dest))) {
            if (!FileUtil.exist(dest, "^(rdiff-backup-data)$")) {
                throw new IllegalArgumentException("备份目标路径："+ dest +" 非空文件夹！");
            }
        }

        // 2.备份操作
        List<String> strings = RuntimeUtil.execForLines(RDIFF_BACKUP, VERBOSITY, "backup", src, dest);
        log.info("backup-result: \n{}" , strings);
        List<String> successStr = getSuccessStr(strings);
        // A missing summary marker is treated as a failed backup, and the raw output is put in the
        // exception.
        if (successStr.isEmpty()) {
            throw new ServiceException(strings.toString());
        }
        return successStr;
    }

    /**
     * Returns a subList view of echoStr from the first marker line to the end, or a new empty
     * list. A "* Cleaning up" line pulls in the two lines before it: for [a, b, c, * Cleaning up]
     * it returns [b, c, * Cleaning up]. At index 0 or 1 the result starts at the marker itself.
     */
    private List<String> getSuccessStr(List<String> echoStr) {
        List<String> result = new ArrayList<>();
        int size = echoStr.size();
        for (int i = 0; i < size; i++) {
            String echoi = echoStr.get(i);
            if (echoi.startsWith("* Backup:")) {
                result = echoStr.subList(i, size);
                break;
            }
            if (echoi.startsWith("* Cleaning up")) {
                if (i >= 2) {
                    result = echoStr.subList(i-2, size);
                } else {
                    result = echoStr.subList(i, size);
                }
                break;
            }
        }
        return result;
    }

    @Override
    public List<String> restore(String repo, String destdir, String fromDateTime) {
        if (StrUtil.isNotBlank(fromDateTime)) {
            // Any input DateUtil.parse accepts is rewritten in the fixed yyyy-MM-dd'T'HH:mm:ss
            // form passed to --at, while blank input restores the latest state.
            DateTime dateTime = DateUtil.parse(fromDateTime);
            fromDateTime = dateTime.toString("yyyy-MM-dd'T'HH:mm:ss");
        } else {
            // 最新
            fromDateTime = "now";
        }

        log.info("cmd formate : {}" ,String.format(RESTORE_CMD, fromDateTime, repo, destdir));
        List<String> strings = RuntimeUtil.execForLines(RDIFF_BACKUP, VERBOSITY, "--force", "restore", "--at", fromDateTime, repo, destdir);
        log.info("restore-result: \n{}" , strings);
        List<String> successStr = getSuccessStr(strings);
        // Unlike backup, a missing summary does not throw; the full raw output is returned instead
        // of a single joined string.
        if (!successStr.isEmpty()) {
            strings = new ArrayList<>();
            strings.add(StrUtil.join("\n", successStr));
        }
        return strings;
    }

    @Override
    public List<String> remove(String repo, Integer numberOfSession) {
        // A numberOfSession of 3 gives the argument --older-than 3B.
        List<String> strings = RuntimeUtil.execForLines(RDIFF_BACKUP, VERBOSITY, "remove", "increments", "--older-than", String.format("%dB", numberOfSession), repo);
        log.info("remove-result: \n{}" , strings);
        return getSuccessStr(strings);
    }

}

package com.dortavel.ipcbutlerwindows.service;

import java.util.List;

/**
 * 文件备份（rdiff-backup）
 */
public interface FileBackupService {

    /**
     * 比较源目录与备份仓库
     */
    List<String> compare(String src, String dest);

    /**
     * 备份源目录到备份仓库
     */
    List<String> backup(String src, String dest) throws RuntimeException;

    /**
     * 从备份仓库还原（fromDateTime 为空时还原最新）
     */
    List<String> restore(String repo, String destdir, String fromDateTime);

    /**
     * 删除早于最近 numberOfSession 次备份的增量
     */
    List<String> remove(String repo, Integer numberOfSession);
}

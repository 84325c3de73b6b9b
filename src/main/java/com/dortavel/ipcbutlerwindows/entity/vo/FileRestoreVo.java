/*
 * Holds a file restore request: source repository, target folder and how far back to restore.
 */
package com.dortavel.ipcbutlerwindows.entity.vo;

import io.swagger.annotations.ApiModel;

import lombok.Data;

@ApiModel("文件还原参数")
@Data
public class FileRestoreVo {
    /**
     * 从哪个仓库还原这个文件
     */
    private String repo;
    /**
     * 将仓库的文件还原到哪个文件夹
     */
    private String destdir;
    /**
     * 打算恢复多久以前的数据
     */
    private String fromDateTime;
}

/*
 * One software control entry from a policy request: a software name and whether it is on the black
 * list or the white list.
 */
package com.dortavel.ipcbutlercommon.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 软件管控（黑白名单）
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SoftwareTemplate {
    private Integer id;
    /** 平台下发策略的请求id */
    private String requestId;
    /** 软件名称 */
    private String softwareName;
    /** 名单类型：black 黑名单，white 白名单 */
    private String listType;
}

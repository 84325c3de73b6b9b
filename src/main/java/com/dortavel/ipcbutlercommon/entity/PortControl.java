/*
 * One network port control rule from a platform policy request: the port number, and whether it is
 * disabled (1) or enabled (0).
 */
package com.dortavel.ipcbutlercommon.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 网络端口管控
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PortControl {
    private Integer id;
    /** 平台下发策略的请求id */
    private String requestId;
    /** 网络端口 */
    private Integer port;
    /** 1 禁用，0 启用 */
    private Integer doType;
}

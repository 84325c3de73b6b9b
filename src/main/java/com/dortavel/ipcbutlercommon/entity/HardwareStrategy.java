/*
 * One hardware interface control rule from a platform policy request: the interface type, and
 * whether it is disabled (1) or enabled (0).
 */
package com.dortavel.ipcbutlercommon.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 硬件接口策略
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class HardwareStrategy {
    private Integer id;
    /** 平台下发策略的请求id */
    private String requestId;
    /** 硬件接口类型 */
    private String hardwareType;
    /** 1 禁用，0 启用 */
    private Integer doType;
}

/*
 * Device registration outcomes with numeric codes. The expired message contains %s, so it has to
 * be formatted with a value before it is shown.
 */
package com.dortavel.ipcbutlercommon.entity.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 设备注册（授权）状态
 */
@Getter
@AllArgsConstructor
public enum FacilityRegisterStatus {

    SUCCESS(200, "设备注册成功"),
    IPC_FAILURE_IN_LINK(501, "设备与平台失去联系，注册已失效，请重新导入授权文件"),
    IPC_AUTHORIZATION_EXPIRED(502, "设备授权已过期，请在%s前续期"),
    IPC_AUTHORIZATION_OVER_DUE(503, "设备授权过期超过15天，注册已失效，请重新导入授权文件");

    private final Integer code;

    private final String message;
}

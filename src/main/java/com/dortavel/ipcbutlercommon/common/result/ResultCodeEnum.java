/*
 * Response codes used by Result: 200 with a success message and 201 with a failure message.
 */
package com.dortavel.ipcbutlercommon.common.result;

import lombok.Getter;

/**
 * 统一返回结果状态码
 */
@Getter
public enum ResultCodeEnum {
    SUCCESS(200, "成功"),
    FAIL(201, "失败");

    private final Integer code;
    private final String message;

    ResultCodeEnum(Integer code, String message) {
        this.code = code;
        this.message = message;
    }
}

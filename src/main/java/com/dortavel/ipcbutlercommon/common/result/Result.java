/*
 * Uniform response wrapper that pairs a code and message taken from ResultCodeEnum with optional
 * data. Static factories build success or failure results, and msg overrides the message fluently.
 */
package com.dortavel.ipcbutlercommon.common.result;

import lombok.Data;

/**
 * 全局统一返回结果类
 */
@Data
public class Result<T> {
    /** 返回码 */
    private Integer code;
    /** 返回消息 */
    private String msg;
    /** 返回数据 */
    private T data;

    /**
     * Every factory goes through here, so the code and its default message always come from the
     * same enum constant.
     */
    private static <T> Result<T> build(T data, ResultCodeEnum codeEnum) {
        Result<T> result = new Result<>();
        result.setCode(codeEnum.getCode());
        result.setMsg(codeEnum.getMessage());
        result.setData(data);
        return result;
    }

    public static <T> Result<T> ok() {
        return build(null, ResultCodeEnum.SUCCESS);
    }

    public static <T> Result<T> ok(T data) {
        return build(data, ResultCodeEnum.SUCCESS);
    }

    public static <T> Result<T> fail() {
        return build(null, ResultCodeEnum.FAIL);
    }

    public static <T> Result<T> fail(T data) {
        return build(data, ResultCodeEnum.FAIL);
    }

    /**
     * Builds a FAIL result with null data, then replaces the default message. A String argument
     * resolves to this overload rather than fail(T), because this one is more specific.
     */
    public static <T> Result<T> fail(String msg) {
        return Result.<T>fail().msg(msg);
    }

    /**
     * Returns this so the call can be chained after a factory.
     */
    public Result<T> msg(String msg) {
        this.setMsg(msg);
        return this;
    }
}

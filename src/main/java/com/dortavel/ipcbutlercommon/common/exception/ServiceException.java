/*
 * Unchecked exception carrying a business error message, so callers need not declare it.
 */
package com.dortavel.ipcbutlercommon.common.exception;

/**
 * 业务异常
 */
public class ServiceException extends RuntimeException {

    public ServiceException(String msg) {
        super(msg);
    }
}

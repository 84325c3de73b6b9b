/*
 * Sleeps for the given milliseconds. If interrupted, it returns early and restores the thread's
 * interrupt flag so callers can still see the interruption.
 */
package com.dortavel.ipcbutlercommon.common.utils;

/**
 * 等待
 */
public class WaitUtil {

    public static void waitMilli(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

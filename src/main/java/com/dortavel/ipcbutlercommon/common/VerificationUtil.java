/*
 * Checks whether a host and port are reachable by opening a TCP connection and closing it again at
 * once.
 */
package com.dortavel.ipcbutlercommon.common;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 网络校验
 */
public final class VerificationUtil {

    private static final Logger log = LoggerFactory.getLogger(VerificationUtil.class);

    /**
     * A connection attempt gives up after 3 seconds.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 3000;

    private VerificationUtil() {
    }

    /**
     * 能否建立到 host:port 的 TCP 连接
     */
    public static boolean isConnNetworkNormal(String host, int port) {
        try (Socket socket = new Socket()) {
            // Any failure, such as an unresolved host, a refused connection or a timeout, is
            // logged at warn level and reported as false. try-with-resources closes the socket in
            // every case.
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MILLIS);
            return true;
        } catch (Exception e) {
            log.warn("连接 {}:{} 失败: {}", host, port, e.getMessage());
            return false;
        }
    }
}

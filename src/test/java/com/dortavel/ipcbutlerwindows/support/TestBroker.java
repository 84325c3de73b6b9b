/*
 * Starts a single in-process Moquette MQTT broker per JVM on a free loopback port. It gives tests
 * connected Paho clients and a way to check which client ids are connected. port() starts the
 * broker lazily under the class lock, and both other methods call it first, so callers never start
 * anything themselves; a shutdown hook stops the broker when the JVM exits.
 */
package com.dortavel.ipcbutlerwindows.support;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Properties;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * 测试用 MQTT 服务器：进程内 moquette，监听回环地址的空闲端口，每个 JVM 只启动一次，允许匿名连接。
 */
public final class TestBroker {

    /**
     * Stays null until startServer succeeds, so a failed start is tried again on the next port()
     * call.
     */
    private static Server server;

    private static int port;

    private TestBroker() {
    }

    /**
     * 启动（仅首次）并返回端口
     */
    public static synchronized int port() {
        if (server == null) {
            // Binding port 0 lets the OS pick a free loopback port; the socket closes at once so
            // the broker can bind that port next.
            try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
                port = socket.getLocalPort();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            Properties props = new Properties();
            props.setProperty("host", "127.0.0.1");
            props.setProperty("port", String.valueOf(port));
            props.setProperty("allow_anonymous", "true");
            props.setProperty("persistence_enabled", "false");
            props.setProperty("telemetry_enabled", "false");
            Server s = new Server();
            try {
                s.startServer(new MemoryConfig(props));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            Runtime.getRuntime().addShutdownHook(new Thread(s::stopServer));
            server = s;
        }
        return port;
    }

    /**
     * 已连接到测试服务器的客户端
     */
    public static MqttClient client(String clientId) throws MqttException {
        // Each call builds a new client with in-memory persistence and a clean session, so no
        // state carries over between clients; connecting waits at most 5 seconds.
        MqttClient client = new MqttClient("tcp://127.0.0.1:" + port(), clientId, new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        options.setConnectionTimeout(5);
        client.connect(options);
        return client;
    }

    /**
     * 指定客户端当前是否连接在测试服务器上
     */
    public static boolean isConnected(String clientId) {
        // Called only to make sure the broker is running, so server is non-null on the next line.
        port();
        return server.listConnectedClients().stream().anyMatch(c -> clientId.equals(c.getClientID()));
    }
}

/*
 * Launches the application as a separate JVM in an empty temporary folder and waits for its
 * startup line in the captured log. It then opens the SQLite database file through JDBC and checks
 * that first-run initialisation wrote the default system setting and both config-enabled keys.
 * Finally it asks the process to terminate and expects the shutdown message in the log.
 */
package com.dortavel.ipcbutlerwindows.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortavel.ipcbutlerwindows.IpcButlerWindowsApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 程序在空目录启动，建好数据库，收到终止信号后正常退出（@PreDestroy 执行）
 */
class AppStartStopTest {

    @Test
    void startsOnEmptyFolderAndStopsCleanly(@TempDir Path dir) throws Exception {
        File log = dir.resolve("out.log").toFile();
        // Reuses the running JVM's executable (or "java" on the PATH) and class path. Port 0 lets
        // the embedded server take any free port. The temp folder is the working directory, so the
        // database file is created there and is found by the relative resolve below.
        Process app = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
                "-cp", System.getProperty("java.class.path"), IpcButlerWindowsApplication.class.getName(), "--server.port=0")
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log).start();
        try {
            long deadline = System.currentTimeMillis() + 120_000;
            // Polls every half second and stops when the startup line appears, the process dies,
            // or two minutes pass. The assertion after the loop prints the whole log as its
            // message, so a failed start shows why.
            while (!read(log).contains("Started IpcButlerWindowsApplication") && app.isAlive() && System.currentTimeMillis() < deadline) {
                Thread.sleep(500);
            }
            assertTrue(read(log).contains("Started IpcButlerWindowsApplication"), read(log));
            try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("ipcbutler.db"));
                 ResultSet rs = c.createStatement().executeQuery(
                         "SELECT (SELECT issue_file_path FROM sys_setting WHERE id = 1), (SELECT COUNT(*) FROM ipc_butler_config WHERE \"key\" IN ('localConfigEnabled', 'remoteConfigEnabled'))")) {
                assertEquals("issueFile", rs.getString(1));
                assertEquals(2, rs.getInt(2));
            }
            // destroy requests normal termination, so shutdown callbacks can write the stop
            // message. destroyForcibly in the finally block only has an effect if the process is
            // still alive, for example after a failed assertion.
            app.destroy();
            assertTrue(app.waitFor(60, TimeUnit.SECONDS));
            assertTrue(read(log).contains("ipc butler stop."), read(log));
        } finally {
            app.destroyForcibly();
        }
    }

    private static String read(File log) throws Exception {
        return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    }
}

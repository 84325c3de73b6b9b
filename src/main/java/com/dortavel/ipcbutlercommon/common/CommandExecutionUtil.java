/*
 * Runs external programs and finds or kills local processes by executable name. executeCommand
 * starts the program with stderr merged into stdout and drains the output on a daemon thread, so a
 * full pipe cannot stall the child. It then waits up to the timeout and returns the lines
 * gathered, or an empty list on any exception. The Windows variant wraps the command in cmd /c.
 * isRunningProcess and killAbnormalSoft share isNamed, which compares the last path segment of a
 * process's command case-insensitively.
 */
package com.dortavel.ipcbutlercommon.common;

import com.dortavel.ipcbutlercommon.context.ApplicationContext;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 外部命令执行工具
 */
public class CommandExecutionUtil {

    private static final Logger log = LoggerFactory.getLogger(CommandExecutionUtil.class);

    private CommandExecutionUtil() {
    }

    /**
     * 执行命令并返回输出行（标准输出与错误输出合并），超时或失败返回空列表
     *
     * @param timeoutSeconds 超时秒数
     * @param command        命令及参数
     */
    public static List<String> executeCommand(long timeoutSeconds, String... command) {
        Process process = null;
        try {
            // With the error stream merged, one reader sees all output in the order the child
            // wrote it.
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // Closing stdin at once gives programs that read input an immediate end of file
            // instead of leaving them waiting.
            process.getOutputStream().close();
            // Console output is decoded as GBK on Windows and as UTF-8 elsewhere.
            Charset charset = ApplicationContext.isWindows() ? Charset.forName("GBK") : StandardCharsets.UTF_8;
            // Synchronized because the reader thread appends while this thread later copies the
            // list.
            List<String> lines = Collections.synchronizedList(new ArrayList<>());
            Process finalProcess = process;
            Thread reader = new Thread(() -> {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(finalProcess.getInputStream(), charset))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        lines.add(line);
                    }
                } catch (Exception e) {
                    log.debug("read command output error: {}", e.getMessage());
                }
            });
            // Daemon, so a reader blocked on a pipe never keeps the JVM alive.
            reader.setDaemon(true);
            reader.start();
            // On timeout the process is killed forcibly, which ends its output so the reader can
            // finish. Lines read before that are still returned, so a timed-out call can yield
            // partial output.
            if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                log.warn("命令执行超时: {}", String.join(" ", command));
                process.destroyForcibly();
            }
            // Waits at most one second for the reader to drain what is left; lines arriving after
            // that are not in the returned copy.
            reader.join(1000);
            // A copy is returned so a still-running reader cannot change the caller's list.
            return new ArrayList<>(lines);
        } catch (Exception e) {
            // 程序不存在（如无 nvidia-smi、smartctl）时为常态，只记调试日志
            log.debug("命令执行失败: {}, {}", String.join(" ", command), e.getMessage());
            // process is null when start itself failed, in which case there is nothing to kill.
            if (process != null) {
                process.destroyForcibly();
            }
            return Collections.emptyList();
        }
    }

    /**
     * windows 下经 cmd 执行命令
     */
    public static List<String> executeWinCommandWaitTimeout(String command, long timeoutSeconds) {
        return executeCommand(timeoutSeconds, "cmd", "/c", command);
    }

    /**
     * 是否有该名称的进程在运行
     */
    public static boolean isRunningProcess(String processName) {
        // A process whose command is not visible to this JVM never matches.
        return ProcessHandle.allProcesses().anyMatch(p -> isNamed(p, processName));
    }

    /**
     * 结束该名称的所有进程
     */
    public static void killAbnormalSoft(String processName) {
        // Every matching process is killed, not only the first, and each is logged with its pid.
        ProcessHandle.allProcesses().filter(p -> isNamed(p, processName)).forEach(p -> {
            log.info("结束进程: {} pid={}", processName, p.pid());
            p.destroyForcibly();
        });
    }

    private static boolean isNamed(ProcessHandle process, String processName) {
        // Backslashes become slashes so that Windows and Unix paths split the same way. For
        // example, C:\Program Files\app.exe reduces to app.exe and matches "APP.EXE". A command
        // with no slash is compared whole.
        return process.info().command()
                .map(cmd -> cmd.replace('\\', '/'))
                .map(cmd -> cmd.substring(cmd.lastIndexOf('/') + 1))
                .map(name -> name.equalsIgnoreCase(processName))
                .orElse(false);
    }
}

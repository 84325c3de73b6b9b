/*
 * Shared helpers for the incident tests. startSleep launches a renamed copy of the system sleep
 * binary, so a test can target one process by a unique name. waitFor polls a condition until a
 * deadline, and hasIncident searches recalled incidents from a given time for a name and a
 * description fragment. restoreStrategies takes a snapshot of the strategy list and rewrites the
 * table to match it.
 */
package com.dortavel.ipcbutlerwindows.incident;

import com.dortavel.ipcbutlercommon.entity.IncidentRecall;
import com.dortavel.ipcbutlercommon.entity.Strategy;
import com.dortavel.ipcbutlercommon.service.IIncidentRecallService;
import com.dortavel.ipcbutlercommon.service.IStrategyService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * 事件/策略测试的共用工具
 */
final class IncidentTestSupport {

    private IncidentTestSupport() {
    }

    /** 启动一份改名的 sleep（进程名唯一，不影响机器上其他 sleep） */
    static Process startSleep(String name) throws Exception {
        // Checks /usr/bin/sleep first. /bin/sleep is used without checking, so Files.copy throws
        // if neither file exists.
        Path sleep = Files.exists(Paths.get("/usr/bin/sleep")) ? Paths.get("/usr/bin/sleep") : Paths.get("/bin/sleep");
        // Each call makes a new temp directory, so repeated names never clash on the copy target.
        // Neither the directory nor the copy is deleted here.
        Path copy = Files.createTempDirectory("h4").resolve(name);
        Files.copy(sleep, copy);
        copy.toFile().setExecutable(true);
        // An argument of 1000 seconds keeps the process alive far longer than any wait in the
        // tests, so callers must destroy it themselves.
        return new ProcessBuilder(copy.toString(), "1000").start();
    }

    /**
     * Checks every 500 ms until the given seconds pass. The extra check after the loop still
     * counts a condition that became true during the last sleep. With seconds at 0 the loop is
     * skipped and the condition is checked once.
     */
    static boolean waitFor(BooleanSupplier condition, long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(500);
        }
        return condition.getAsBoolean();
    }

    static boolean hasIncident(IIncidentRecallService service, long since, String name, String descPart) {
        List<IncidentRecall> list = service.getIncidentRecallList(since, null);
        // Needs an exact name match and a non-null description that contains descPart.
        return list.stream().anyMatch(i -> name.equals(i.getName()) && i.getOutlierDesc() != null && i.getOutlierDesc().contains(descPart));
    }

    /** 把 strategy 表恢复成 saved 的内容 */
    static void restoreStrategies(IStrategyService service, List<Strategy> saved) {
        // Keyed by method. Collectors.toMap throws IllegalStateException if the snapshot holds two
        // strategies with the same method.
        Map<String, Strategy> before = saved.stream().collect(Collectors.toMap(Strategy::getMethod, Function.identity()));
        // First pass deletes rows whose method is not in the snapshot.
        for (Strategy s : service.getStrategyList()) {
            if (!before.containsKey(s.getMethod())) {
                service.deleteStrategyById(s.getId());
            }
        }
        // Second pass re-adds methods that are gone and overwrites the message of the rest. Only
        // method and message are restored, so a re-added row can get a new id.
        for (Strategy s : saved) {
            Strategy now = service.getStrategyByMethod(s.getMethod());
            if (now == null) {
                service.addStrategy(Strategy.builder().method(s.getMethod()).mqttRpcDataMessage(s.getMqttRpcDataMessage()).build());
            } else {
                service.updateStrategy(Strategy.builder().id(now.getId()).mqttRpcDataMessage(s.getMqttRpcDataMessage()).build());
            }
        }
    }
}

/*
 * Enforces a software blacklist or whitelist by ending matching processes every 5 seconds and
 * reporting each one it ends as an event. When the application is ready, it reapplies the saved
 * strategy. doWhiteListControl(config) cancels any previous schedule, records the config in
 * current and schedules control; a null or empty config leaves it stopped. Each run compares the
 * config it captured against current by reference, so a list that is replaced or stopped ends no
 * more processes, even partway through a run. shouldEnd holds the decision rule on its own,
 * separate from process access.
 */
package com.dortavel.ipcbutlercommon.incident.job;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;
import cn.hutool.system.oshi.OshiUtil;

import com.dortavel.ipcbutlercommon.entity.LocalConfigVo;
import com.dortavel.ipcbutlercommon.entity.enums.IncidentLevelEnum;
import com.dortavel.ipcbutlercommon.incident.entity.enums.RemoteRpcTask;
import com.dortavel.ipcbutlercommon.incident.entity.vo.EventMessage;
import com.dortavel.ipcbutlercommon.mqttservice.MqttService;
import com.dortavel.ipcbutlercommon.mqttservice.entity.data.MqttRpcDataMessage;
import com.dortavel.ipcbutlercommon.service.IIncidentRecallService;
import com.dortavel.ipcbutlercommon.service.IStrategyService;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Component;

import oshi.software.os.OSProcess;

/**
 * 软件黑白名单管控：黑名单结束名单内的进程；白名单结束普通用户（非系统、非本程序）名单外的进程
 */
@Component
public class WhiteListControlJob implements ApplicationListener<ApplicationReadyEvent> {

    private static final Logger log = LoggerFactory.getLogger(WhiteListControlJob.class);
    public static final String BLACK = "black";
    public static final String WHITE = "white";

    @Resource
    private TaskScheduler appSystemTasksExecutor;
    @Resource
    private IStrategyService strategyService;
    @Resource
    private IIncidentRecallService incidentRecallService;
    @Resource
    private MqttService mqttService;

    /**
     * Handle of the scheduled check. It is only replaced inside the synchronized methods, so a new
     * config always cancels the previous schedule first.
     */
    private ScheduledFuture<?> future;
    /**
     * volatile so scheduler threads see a replacement at once. control compares against it by
     * identity, not with equals.
     */
    private volatile LocalConfigVo.SoftwareConfig current;

    /**
     * 启动时按已保存的策略恢复软件黑白名单
     */
    @Override
    public void onApplicationEvent(ApplicationReadyEvent event) {
        // Errors are logged and not rethrown, so a bad saved strategy does not affect the
        // application-ready event.
        try {
            doWhiteListControl();
        } catch (Exception e) {
            log.error("恢复软件黑白名单失败", e);
        }
    }

    /**
     * 按当前生效的策略重新执行
     */
    public void doWhiteListControl() {
        MqttRpcDataMessage message = RemoteRpcTask.WHITE_LIST_START.currentStrategy(strategyService);
        // With no current strategy this passes null, which stops enforcement. Otherwise the JSON
        // params become the config.
        doWhiteListControl(message == null ? null : JSONUtil.toBean(message.getParams(), LocalConfigVo.SoftwareConfig.class));
    }

    /**
     * (重新)开始执行名单，每 5 秒检查一次运行中的进程；null 为停止
     */
    public synchronized void doWhiteListControl(LocalConfigVo.SoftwareConfig config) {
        if (future != null) {
            // cancel(false) does not interrupt a run already in progress. That run stops ending
            // processes because its config no longer matches current.
            future.cancel(false);
            future = null;
        }
        current = config;
        // Null, a missing list or an empty list all leave enforcement stopped. current still holds
        // the given config, so stop() can match its type.
        if (config == null || config.getSoftwareList() == null || config.getSoftwareList().isEmpty()) {
            log.info("软件黑白名单未生效: {}", config);
            return;
        }
        log.info("软件黑白名单生效: {}", config);
        // The lambda captures this exact config instance. control's identity check depends on it.
        future = appSystemTasksExecutor.scheduleAtFixedRate(() -> control(config), Duration.ofSeconds(5));
    }

    /**
     * 停止指定类型的名单
     */
    public synchronized void stop(String type) {
        // type must not be null. A different type, or no current config, leaves the running list
        // untouched.
        if (current != null && type.equals(current.getType())) {
            doWhiteListControl(null);
        }
    }

    private void control(LocalConfigVo.SoftwareConfig config) {
        try {
            ProcessHandle self = ProcessHandle.current();
            // Collects the pids of this process, all its descendants and its whole chain of
            // ancestors. Stream.iterate stops once parent() is empty.
            Set<Long> ownTree = Stream.concat(Stream.concat(Stream.of(self), self.descendants()),
                    Stream.iterate(self.parent(), p -> p.isPresent(), p -> p.get().parent()).map(p -> p.get()))
                    .map(ProcessHandle::pid).collect(Collectors.toSet());
            for (OSProcess process : OshiUtil.getOs().getProcesses()) {
                long pid = process.getProcessID();
                // 名单已停止或已更换：正在进行的这次检查不再结束进程
                if (config != current || !shouldEnd(config, process.getName(), process.getUserID(), pid == self.pid(), ownTree.contains(pid))) {
                    continue;
                }
                // false results when the process has already exited or cannot be ended, and then
                // no event is reported.
                boolean ended = ProcessHandle.of(pid).map(ProcessHandle::destroyForcibly).orElse(false);
                log.info("结束进程 {}({}) ret:{}", process.getName(), pid, ended);
                if (ended) {
                    // The event name and title depend on whether a blacklist or a whitelist ended
                    // the process.
                    boolean black = BLACK.equals(config.getType());
                    new EventMessage(black ? "SoftwareBlackList" : "SoftwareWhiteList", black ? "黑名单软件运行" : "非白名单软件运行",
                            StrUtil.format("已结束进程 {}(pid {})，用户 {}", process.getName(), pid, process.getUser()), IncidentLevelEnum.MIDDLE)
                            .report(mqttService, incidentRecallService);
                }
            }
        } catch (Exception e) {
            log.error("软件黑白名单执行失败", e);
        }
    }

    /**
     * 名单规则：黑名单结束名单内的进程（本进程除外）；白名单结束普通用户名单外的进程（本程序及其父子进程除外）
     *
     * @param self    是否本进程
     * @param ownTree 是否本程序的进程（本进程、父进程、子进程）
     */
    public static boolean shouldEnd(LocalConfigVo.SoftwareConfig config, String name, String userId, boolean self, boolean ownTree) {
        List<String> list = config.getSoftwareList();
        // The running process itself is never ended. An empty or null list also never ends
        // anything.
        if (self || list == null || list.isEmpty()) {
            return false;
        }
        // Matching ignores case, surrounding spaces and a trailing ".exe", so "Notepad.EXE "
        // matches "notepad".
        boolean listed = list.stream().anyMatch(s -> normalize(s).equals(normalize(name)));
        if (BLACK.equals(config.getType())) {
            // The blacklist ends any listed process, whatever its user, and even when it belongs
            // to this program's parents or children.
            return listed;
        }
        // The whitelist ends only unlisted processes that are outside this program's process tree
        // and are run by an ordinary user. Any type other than black or white ends nothing.
        return WHITE.equals(config.getType()) && !listed && !ownTree && isOrdinaryUser(userId);
    }

    private static String normalize(String name) {
        return StrUtil.removeSuffixIgnoreCase(StrUtil.trimToEmpty(name), ".exe").toLowerCase();
    }

    /**
     * 普通用户：Windows 为本机/域用户 SID（S-1-5-21-...），Linux 为 uid 1000 及以上（nobody 除外）
     */
    private static boolean isOrdinaryUser(String userId) {
        // Windows SIDs starting with S-1-5-21- count as ordinary. Other SIDs such as S-1-5-18 fail
        // parseLong and return false.
        if (StrUtil.startWith(userId, "S-1-5-21-")) {
            return true;
        }
        try {
            // A null or non-numeric id throws NumberFormatException, which gives false. Examples:
            // 1000 -> true, 999 -> false, 65534 -> false.
            long uid = Long.parseLong(userId);
            return uid >= 1000 && uid != 65534;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}

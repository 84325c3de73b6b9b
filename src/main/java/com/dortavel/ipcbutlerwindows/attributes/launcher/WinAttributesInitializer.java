/*
 * Windows startup hook that queues three background jobs on the appBootTasksExecutor pool and then
 * runs the inherited init. The jobs restart the bundled LibreHardwareMonitor executable, probe for
 * nvidia-smi and write graphics card info. Because the jobs are only submitted, super.init() can
 * run before any of them finishes, and the nvidia-smi flag in AttributeApplicationContext is set
 * later, if at all.
 */
package com.dortavel.ipcbutlerwindows.attributes.launcher;

import cn.hutool.core.collection.CollectionUtil;

import com.dortavel.ipcbutlercommon.common.utils.CommandExecutionUtil;
import com.dortavel.ipcbutlercommon.common.utils.ParseUrlUtil;
import com.dortavel.ipcbutlerframe.attributes.launcher.def.AttributesInitializer;
import com.dortavel.ipcbutlerframe.common.context.AttributeApplicationContext;
import com.dortavel.ipcbutlerwindows.utils.WinCmdCaptureUtil;

import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

@Component
public class WinAttributesInitializer extends AttributesInitializer {

    private static final Logger log = LoggerFactory.getLogger(WinAttributesInitializer.class);

    /**
     * This is the base folder passed to ParseUrlUtil.parseAbsolutePath together with the relative
     * exe path when the monitor executable is resolved.
     */
    String DEF_HARDWARE_MONITOR_EXE_PATH = System.getProperty("user.dir") + "/ipc-butler-frame";

    @Resource
    private ThreadPoolTaskExecutor appBootTasksExecutor;
    
    @Override
    public void init() {
        // 初始化硬件监控exe
        initLibreHardwareMonitor();
        checkHasNvidiaSmi();
        initGraphicsCardInfo();
        super.init();
    }
    
    private void initLibreHardwareMonitor() {
        try {
            // Only submission errors, such as a rejected task, are caught here; this catch does
            // not see exceptions thrown inside the task.
            appBootTasksExecutor.execute(this::startLibreHardwareMonitor);
        } catch (Exception e) {
            log.error("start hardware monitor exe error.", e);
        }
    }
    
    private void startLibreHardwareMonitor() {
        // Any running copy is killed first, so the launch below starts a fresh instance.
        boolean runningProcess = CommandExecutionUtil.isRunningProcess("LibreHardwareMonitor.exe");
        if (runningProcess) {
            CommandExecutionUtil.killAbnormalSoft("LibreHardwareMonitor.exe");
        }
        String hardwareMonitorExe = ParseUrlUtil.parseAbsolutePath(
                "/lib/windows/LibreHardwareMonitor/LibreHardwareMonitor.exe", DEF_HARDWARE_MONITOR_EXE_PATH);
        // The launch waits with a timeout of 10 in units set by CommandExecutionUtil, and its
        // output lines are only logged.
        List<String> result = CommandExecutionUtil.executeWinCommandWaitTimeout(
                ParseUrlUtil.formatPathForCmd(hardwareMonitorExe), 10L);
        log.info("start hardware monitor exe result: {}", result);
    }
    
    private void initGraphicsCardInfo() {
        try {
            appBootTasksExecutor.execute(WinCmdCaptureUtil::writeWinGraphicsCardInfo);
        } catch (Exception e) {
            log.error("init graphics card info error.", e);
        }
    }
    
    private void checkHasNvidiaSmi() {
        try {
            appBootTasksExecutor.execute(() -> {
                List<String> result = CommandExecutionUtil.executeWinCommand("nvidia-smi");
                // Any non-empty output counts as success. Empty output leaves the flag unchanged.
                if (CollectionUtil.isNotEmpty(result)) {
                    log.info("execute nvidia-smi is successful.");
                    AttributeApplicationContext.setHasNvidiaSmi(true);
                } else {
                    log.info("execute nvidia-smi is failed.");
                }
            });
        } catch (Exception e) {
            log.error("check has nvidia smi error.", e);
        }
    }

}

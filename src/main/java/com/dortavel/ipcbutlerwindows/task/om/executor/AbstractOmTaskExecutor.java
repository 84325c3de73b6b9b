/*
 * Shared base for maintenance task executors. schedulePeriodic registers the task in
 * ApplicationTaskContext and hands it to ScheduleService with a callback into run. Each firing
 * creates an execution record under a fresh progress key, runs each sub-task template's script in
 * order, and stamps the finish time. Scripts live under the issue file path from system settings,
 * in a folder named after the template code, and each script's exit code and combined output are
 * stored.
 */
package com.dortavel.ipcbutlerwindows.task.om.executor;

import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.CharsetUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import com.dortavel.ipcbutlercommon.context.ApplicationContext;
import com.dortavel.ipcbutlercommon.context.ApplicationTaskContext;
import com.dortavel.ipcbutlercommon.dto.OmTaskDto;
import com.dortavel.ipcbutlercommon.dto.OmTaskExecutionInfoDto;
import com.dortavel.ipcbutlercommon.dto.OmTaskScriptExecutionDto;
import com.dortavel.ipcbutlercommon.entity.enums.TaskStatus;
import com.dortavel.ipcbutlercommon.entity.om.OmTask;
import com.dortavel.ipcbutlercommon.entity.om.OmTemplate;
import com.dortavel.ipcbutlercommon.entity.om.SubOmTask;
import com.dortavel.ipcbutlercommon.quartz.schedule.ScheduleService;
import com.dortavel.ipcbutlercommon.service.ISysSettingService;
import com.dortavel.ipcbutlerwindows.service.IOmTaskService;
import com.dortavel.ipcbutlerwindows.task.om.OmTaskExecutor;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 运维任务执行器公共部分：登记任务、周期调度、执行脚本并记录执行信息
 */
public abstract class AbstractOmTaskExecutor implements OmTaskExecutor {

    private static final Logger log = LoggerFactory.getLogger(AbstractOmTaskExecutor.class);

    @Resource
    protected ScheduleService scheduleService;

    @Resource
    private IOmTaskService omTaskService;

    @Resource
    private ISysSettingService sysSettingService;

    /**
     * 登记任务到任务上下文
     */
    protected void register(OmTask omTask, boolean separate) {
        // The status is reset to NORMAL on every registration, even for a task that was paused
        // before.
        omTask.setStatus(TaskStatus.NORMAL);
        // The key depends on separate, so schedulePeriodic passes the same flag to both addTask
        // and changeTaskStatus so that both reach the same entry.
        ApplicationTaskContext.getInstance().addTask(omTask.getTaskKey(separate), omTask);
    }

    /**
     * 按任务cron周期执行，executeControl 为 false 时登记后暂停
     */
    protected void schedulePeriodic(String name, OmTask omTask, boolean separate) {
        register(omTask, separate);
        // The job name plus the task sn form the Quartz key, so scheduling the same name and sn
        // again replaces the earlier job. The callback casts the Task back to OmTask. The boolean
        // result is not checked, so a rejected cron shows only in the log.
        scheduleService.startCommonScheduleJob(name, omTask.getSn(), omTask.getTaskCron(), omTask, task -> run((OmTask) task));
        // Boolean.FALSE.equals treats null as enabled; only an explicit false pauses the job.
        if (Boolean.FALSE.equals(omTask.getExecuteControl())) {
            // Pausing keeps the job and trigger, so resumeScheduleJob with the same name and sn
            // can restart it.
            scheduleService.pauseScheduleJob(name, omTask.getSn());
            ApplicationTaskContext.getInstance().changeTaskStatus(omTask.getTaskKey(separate), TaskStatus.PAUSE);
        }
    }

    /**
     * 本次接收任务后是否已执行过
     */
    protected boolean hasRunSinceReception(String sn) {
        OmTaskDto omTaskDto = omTaskService.getOmTaskBySn(sn);
        // False when the task row or its reception time is missing. Otherwise, any execution
        // record that started at or after reception counts. For example, with reception at 1000, a
        // record that started at 1000 makes this true and one that started at 999 does not.
        return Objects.nonNull(omTaskDto) && Objects.nonNull(omTaskDto.getTaskReceptionTime())
                && omTaskService.getOmTaskExecutionInfoList(sn).stream()
                .anyMatch(info -> info.getStartExecuteTime() >= omTaskDto.getTaskReceptionTime());
    }

    /**
     * 执行一次任务：依次执行各子任务模板的脚本，记录执行信息与脚本输出
     */
    protected void run(OmTask omTask) {
        String sn = omTask.getSn();
        OmTaskDto omTaskDto = omTaskService.getOmTaskBySn(sn);
        // Links this run to the download records since reception as a comma-joined id list; for
        // example, ids 3 and 7 give 3,7. With no task row the list is empty.
        String downloadRecords = Objects.isNull(omTaskDto) ? "" : omTaskService
                .getSourceFileDownloadRecords(sn, omTaskDto.getTaskReceptionTime()).stream()
                .map(record -> String.valueOf(record.getId()))
                .collect(Collectors.joining(","));
        // A random UUID without dashes, shared by the execution row and every script row of this
        // run.
        String progressRecordKey = IdUtil.fastSimpleUUID();
        omTaskService.addOmTaskExecutionInfo(OmTaskExecutionInfoDto.builder()
                .sn(sn)
                .progressRecordKey(progressRecordKey)
                .startExecuteTime(System.currentTimeMillis())
                .sourceFileDownloadRecords(downloadRecords)
                .build());
        log.info("start om task {} execution {}.", sn, progressRecordKey);
        // Scripts run one after another on the Quartz worker thread. A failing script is caught
        // and recorded inside runScript, and the later sub-tasks still run.
        for (SubOmTask subTask : omTask.getSubTasks()) {
            runScript(sn, progressRecordKey, subTask.getOmTemplateMsg());
        }
        // The update carries only the progress key and the finish time.
        omTaskService.updateOmTaskExecutionInfo(OmTaskExecutionInfoDto.builder()
                .progressRecordKey(progressRecordKey)
                .finishExecuteTime(System.currentTimeMillis())
                .build());
    }

    /**
     * 在模板目录下执行模板脚本（Windows 用 cmd，其它系统用 bash），记录退出码与输出
     */
    private void runScript(String sn, String progressRecordKey, OmTemplate omTemplate) {
        String scriptFileName = omTemplate.getScriptFileName();
        // A template without a script is skipped and gets no script record.
        if (StrUtil.isBlank(scriptFileName)) {
            log.info("the template {} have no script.", omTemplate.getCode());
            return;
        }
        OmTaskScriptExecutionDto record = OmTaskScriptExecutionDto.builder()
                .sn(sn)
                .progressRecordKey(progressRecordKey)
                .templateCode(omTemplate.getCode())
                .scriptFileName(scriptFileName)
                .startExecuteTime(System.currentTimeMillis())
                .build();
        // The start row is written before the script runs. The update below finds it by
        // record.getId(), so this insert has to fill the id on this object.
        omTaskService.addOmTaskScriptExecutionDto(record);
        // Stays null when the script could not be started or waited on, so a null exit code in the
        // stored record marks that case.
        Integer exitCode = null;
        String output;
        try {
            // Both the template code and the script name go through childOf, so a value such as
            // ../x cannot reach outside the issue file folder.
            File dir = childOf(new File(sysSettingService.getSysSetting().getIssueFilePath()), omTemplate.getCode());
            File script = childOf(dir, scriptFileName);
            if (!script.isFile()) {
                throw new IllegalStateException("script not found: " + script);
            }
            // On Windows, cmd /c runs the script; elsewhere bash runs it, so the file needs no
            // execute bit. The working directory is the template folder, and stderr is merged into
            // stdout.
            Process process = new ProcessBuilder(ApplicationContext.isWindows()
                    ? Arrays.asList("cmd", "/c", script.getPath())
                    : Arrays.asList("bash", script.getPath()))
                    .directory(dir)
                    .redirectErrorStream(true)
                    .start();
            // Reads until the process closes its output, then collects the exit code. Reading
            // first keeps a full output pipe from stalling the script.
            output = IoUtil.read(process.getInputStream(), CharsetUtil.systemCharset());
            exitCode = process.waitFor();
        } catch (Exception e) {
            log.error("execute script {} of template {} error.", scriptFileName, omTemplate.getCode(), e);
            // On failure, the exception message becomes the stored output.
            output = e.getMessage();
        }
        log.info("om task {} script {} exit code: {}", sn, scriptFileName, exitCode);
        omTaskService.updateOmTaskScriptExecutionDto(OmTaskScriptExecutionDto.builder()
                .id(record.getId())
                .exitCode(exitCode)
                .executeOutput(output)
                .finishExecuteTime(System.currentTimeMillis())
                .build());
    }

    /**
     * 目录下的文件，名称不得离开该目录
     */
    private File childOf(File parent, String name) {
        // Both paths are made absolute and normalized before the comparison, so .. segments are
        // already resolved.
        Path base = parent.toPath().toAbsolutePath().normalize();
        Path child = base.resolve(name).normalize();
        // Rejects names that leave the directory; for example, base /data with ../etc resolves to
        // /etc. An absolute name resolves to itself and is rejected unless it lies under base. A
        // name that resolves to the directory itself, such as a single dot, is rejected too.
        if (!child.startsWith(base) || child.equals(base)) {
            throw new IllegalArgumentException("file name outside dir: " + name);
        }
        return child.toFile();
    }
}

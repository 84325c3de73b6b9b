/*
 * Handles operations-and-maintenance tasks pushed over MQTT RPC. handle acknowledges an
 * OM_TASK_START call, then handleOmTask decides whether to remove, modify or add the task. It
 * persists the change through IOmTaskService and drives ScheduleService jobs and the
 * ApplicationTaskContext singleton. Running tasks sit in that context grouped by serial number
 * (the message's bizRequestId), and jobs are named by a task or template code within that same
 * group. Adding downloads each sub-task's resource files into a per-template directory before an
 * executor from OmTaskExecutorFactory starts the task; removing deletes template directories that
 * no remaining task uses. At startup, stored task messages are parsed again to restart their
 * tasks.
 */
package com.dortavel.ipcbutlerwindows.task.om;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IORuntimeException;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpConfig;
import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.context.ApplicationTaskContext;
import com.dortavel.ipcbutlercommon.dto.OmTaskDownloadDetailRecordDto;
import com.dortavel.ipcbutlercommon.dto.OmTaskDto;
import com.dortavel.ipcbutlercommon.entity.Task;
import com.dortavel.ipcbutlercommon.entity.enums.TaskStatus;
import com.dortavel.ipcbutlercommon.entity.om.OmTask;
import com.dortavel.ipcbutlercommon.entity.om.OmTaskExecuteType;
import com.dortavel.ipcbutlercommon.entity.om.OmTaskSubExecuteType;
import com.dortavel.ipcbutlercommon.entity.om.OmTemplate;
import com.dortavel.ipcbutlercommon.entity.om.OperationalResource;
import com.dortavel.ipcbutlercommon.entity.om.SubOmTask;
import com.dortavel.ipcbutlercommon.incident.entity.enums.RemoteRpcTask;
import com.dortavel.ipcbutlercommon.incident.handle.RpcCommandHandler;
import com.dortavel.ipcbutlercommon.mqttservice.entity.data.MqttRpcDataMessage;
import com.dortavel.ipcbutlercommon.mqttservice.impl.MqttServiceImpl;
import com.dortavel.ipcbutlercommon.quartz.schedule.ScheduleService;
import com.dortavel.ipcbutlercommon.service.ISysSettingService;
import com.dortavel.ipcbutlerwindows.service.IOmTaskService;
import com.dortavel.ipcbutlerwindows.task.om.executor.OmTaskExecutorFactory;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Objects;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OmTaskHandler implements RpcCommandHandler {

    private static final Logger log = LoggerFactory.getLogger(OmTaskHandler.class);

    @Resource
    private ISysSettingService sysSettingService;

    @Autowired
    private OmTaskExecutorFactory omTaskExecutorFactory;

    @Autowired
    private ScheduleService scheduleService;

    @Autowired
    private IOmTaskService omTaskServiceImpl;

    /**
     * Runs after injection: each stored DTO's taskMsg JSON is turned back into the RPC message and
     * restarted through initOmTask. Resource files are not downloaded again on this path.
     */
    @PostConstruct
    protected void init() {
        List<OmTaskDto> allOmTask = omTaskServiceImpl.getAllOmTask();
        if (CollectionUtil.isEmpty(allOmTask)) {
            log.info("local have no om task.");
            return;
        }
        allOmTask
                .stream()
                .map(task -> JSONUtil.toBean(task.getTaskMsg(), MqttRpcDataMessage.class))
                .forEach(this::initOmTask);
    }

    /**
     * Uses the same parsing as handleOmTask: a message whose params are empty or not JSON yields
     * no task and is skipped.
     */
    private void initOmTask(MqttRpcDataMessage taskMsg) {
        String params = taskMsg.getParams();
        OmTask omTask = null;
        if (StrUtil.isNotEmpty(params) && JSONUtil.isJson(params)) {
            omTask = JSONUtil.toBean(params, OmTask.class);
            omTask.setSn(taskMsg.getBizRequestId());
            omTask.setTaskMsg(taskMsg);
        }
        if (Objects.isNull(omTask)) {
            return;
        }
        // Failures are caught per task, so one stored task that fails to start does not stop the
        // ones after it.
        try {
            //立即执行的一次性任务在初始化时不启动
            if (omTask.getExecuteType() == OmTaskExecuteType.ONCE && omTask.getSubExecuteType() == OmTaskSubExecuteType.IMMEDIATELY) {
                return;
            }
            omTaskExecutorFactory.create(omTask.getExecuteType()).execute(omTask);
        } catch (Exception e) {
            log.error("start init om task error.", e);
        }
    }

    @Override
    public void handle(int requestId, String bizId, MqttRpcDataMessage dataMessage, MqttServiceImpl mqttService) {
        // The check uses contains, not equals, on the method name; other methods are ignored
        // without a response.
        if (!dataMessage.getMethod().contains(RemoteRpcTask.OM_TASK_START.getMethod())) {
            return;
        }
        // 客户端回应
        mqttService.onDeviceRpcCommonResponse(true, requestId, bizId, dataMessage.getMethod());
        // 接收、更新、删除任务
        handleOmTask(dataMessage);
    }

    /**
     * 处理运维任务
     *
     * @param taskMsg 运维任务信息
     */
    private void handleOmTask(MqttRpcDataMessage taskMsg) {
        log.info("The client receives the operation and maintenance task:{}.", taskMsg);
        String params = taskMsg.getParams();
        OmTask omTask = null;
        // A task is built only from non-empty JSON params. Its sn comes from bizRequestId rather
        // than from params, and the raw message is kept on the task.
        if (StrUtil.isNotEmpty(params) && JSONUtil.isJson(params)) {
            omTask = JSONUtil.toBean(params, OmTask.class);
            omTask.setSn(taskMsg.getBizRequestId());
            omTask.setTaskMsg(taskMsg);
        }
        // 删除运维任务
        try {
            // Empty or unparsable params remove the task. A sn already known to the context or the
            // database modifies it. Anything else adds it. A failure in any branch is logged below
            // and not rethrown.
            if (isRemoveOmTask(params) || Objects.isNull(omTask)) {
                removeOmTask(taskMsg.getBizRequestId());
                omTaskServiceImpl.removeOmTask(taskMsg.getBizRequestId());
            } else if (Objects.nonNull(omTask) && isModifyOmTask(omTask)) {// 更新运维任务
                // Storage is updated before scheduling changes, so the stored record already
                // reflects the new message even if rescheduling fails.
                omTaskServiceImpl.updateOmTask(omTaskServiceImpl.parseOmTaskToDto(omTask));
                modifyOmTask(omTask);
            } else {// 增加运维任务
                // The record is stored first; if a download inside addOmTask throws, the stored
                // task stays but no executor is started for it.
                omTaskServiceImpl.addOmTask(omTaskServiceImpl.parseOmTaskToDto(omTask));
                addOmTask(omTask);
            }
        } catch (Exception e) {
            log.error("handle om task : {} error.", taskMsg, e);
        }
    }

    /**
     * 创建运维任务
     *
     * @param omTask 运维任务
     */
    private void addOmTask(OmTask omTask) {
        if (Objects.isNull(omTask)) {
            log.warn("Illegal task msg.");
            return;
        }
        // Downloads run synchronously before the executor starts. An exception from any download
        // propagates to handleOmTask and leaves the task unscheduled.
        downloadOmTaskResource(omTask);

        // 启动任务定时器。
        omTaskExecutorFactory.create(omTask.getExecuteType()).execute(omTask);
    }

    /**
     * 判断是否修改定时任务
     *
     * @param omTask 定时任务
     * @return 是否修改定时任务
     */
    private boolean isModifyOmTask(OmTask omTask) {
        // A task counts as existing if the context holds any entry in its sn group, or failing
        // that, if the database has a record for that sn.
        if (CollectionUtil.isNotEmpty(ApplicationTaskContext.getInstance().getAllTaskByGroup(omTask.getSn()))) {
            return true;
        }
        OmTaskDto localTask = omTaskServiceImpl.getOmTaskBySn(omTask.getSn());
        return Objects.nonNull(localTask);
    }

    /**
     * 修改定时任务
     *
     * @param omTask 定时任务
     */
    private void modifyOmTask(OmTask omTask) {
        OmTaskExecuteType executeType = omTask.getExecuteType();
        ApplicationTaskContext taskContext = ApplicationTaskContext.getInstance();
        List<Task> tasks = taskContext.getAllTaskByGroup(omTask.getSn());
        // A change of execute control on a periodic task is applied in place, compared against the
        // first context entry of the group. Every other change falls through to remove and re-add.
        if (CollectionUtil.isNotEmpty(tasks)) {
            OmTask task = (OmTask) tasks.get(0);
            if (executeType == OmTaskExecuteType.UNIFIED_PERIODIC &&
                    omTask.getExecuteControl() != task.getExecuteControl()) {
                // True resumes the job named by the task code in the sn group and false pauses it.
                // The context status changes only when the scheduler reports success.
                boolean result = omTask.getExecuteControl()
                        ? scheduleService.resumeScheduleJob(omTask.getCode(), omTask.getSn())
                        : scheduleService.pauseScheduleJob(omTask.getCode(), omTask.getSn());
                if (result) {
                    taskContext.changeTaskStatus(omTask.getTaskKey(false), omTask.getExecuteControl() ? TaskStatus.NORMAL : TaskStatus.PAUSE);
                }
                return;
            }
            if (executeType == OmTaskExecuteType.SEPARATE_PERIODIC &&
                    omTask.getExecuteControl() != task.getExecuteControl()) {
                List<SubOmTask> subTasks = omTask.getSubTasks();
                // Separate periodic tasks have one job per sub-task, named by that sub-task's
                // template code, with context keys of the form sn_code. For example, sn A1 with
                // template T7 gives the key A1_T7.
                subTasks.forEach(subTask -> {
                    boolean result = omTask.getExecuteControl()
                            ? scheduleService.resumeScheduleJob(subTask.getOmTemplateMsg().getCode(), omTask.getSn())
                            : scheduleService.pauseScheduleJob(subTask.getOmTemplateMsg().getCode(), omTask.getSn());
                    if (result) {
                        taskContext.changeTaskStatus(omTask.getSn() + "_" + subTask.getOmTemplateMsg().getCode(), omTask.getExecuteControl() ? TaskStatus.NORMAL : TaskStatus.PAUSE);
                    }
                });
                return;
            }

        }
        // This is a full rebuild. Removal may delete this task's own template folders once no
        // other context task uses them, and addOmTask then downloads any missing files again.
        removeOmTask(omTask.getSn());
        addOmTask(omTask);
    }

    /**
     * 判断是否需要移除任务
     *
     * @param params 任务详细信息
     * @return 是否移除任务
     */
    private boolean isRemoveOmTask(String params) {
        // Only empty or null params signal removal. Non-JSON params also end in removal, because
        // handleOmTask then has no task.
        return StrUtil.isEmpty(params);
    }

    /**
     * 移除定时任务
     *
     * @param taskSn 任务流水号
     */
    private void removeOmTask(String taskSn) {
        // Removes every context entry in the sn group. Nothing happens for an unknown sn; the
        // database record is removed separately by the caller.
        List<Task> tasks = ApplicationTaskContext.getInstance().getAllTaskByGroup(taskSn);
        if (CollectionUtil.isEmpty(tasks)) {
            return;
        }
        tasks.forEach(task -> doRemoveOmTask((OmTask) task));
    }

    private void doRemoveOmTask(OmTask omTask) {
        // 移除运维任务
        OmTaskExecuteType executeType = omTask.getExecuteType();
        ApplicationTaskContext taskContext = ApplicationTaskContext.getInstance();

        // ONCE has a job only when its sub-type is TIMED. UNIFIED_PERIODIC's job uses the task
        // code, and SEPARATE_PERIODIC's uses the first sub-task's template code. getTaskKey(true)
        // is used only in the separate case.
        switch (executeType) {
            case ONCE:
                if (omTask.getSubExecuteType() == OmTaskSubExecuteType.TIMED) {
                    scheduleService.deleteScheduleJob(omTask.getCode(), omTask.getSn());
                }
                taskContext.removeTask(omTask.getTaskKey(false));
                break;
            case UNIFIED_PERIODIC:
                scheduleService.deleteScheduleJob(omTask.getCode(), omTask.getSn());
                taskContext.removeTask(omTask.getTaskKey(false));
                break;
            case SEPARATE_PERIODIC:
                scheduleService.deleteScheduleJob(omTask.getSubTasks().get(0).getOmTemplateMsg().getCode(), omTask.getSn());
                taskContext.removeTask(omTask.getTaskKey(true));
                break;
            default:
                log.warn("unrecognized task type.");
                break;
        }
        // This runs after the context entry is gone, so isUsedTemplate no longer counts this
        // task's own templates as in use.
        deleteNoUsedTemplateResource(omTask);
    }

    /**
     * 下载文件
     */
    private void downloadOmTaskResource(OmTask omTask) {
        List<SubOmTask> subTasks = omTask.getSubTasks();
        if (CollectionUtil.isEmpty(subTasks)) {
            log.warn("the om task have no subTasks.");
            return;
        }
        // isDownloadFile records whether any sub-task has resources. The start time is written
        // once, before the first such sub-task, and the finish time is written only if at least
        // one was found.
        boolean isDownloadFile = false;
        Long startTaskDownloadTime = System.currentTimeMillis();
        for (SubOmTask subTask : subTasks) {
            OmTemplate omTemplate = subTask.getOmTemplateMsg();
            List<OperationalResource> voList = omTemplate.getVoList();
            if (CollectionUtil.isEmpty(voList)) {
                log.info("the subtask have no operational resource.");
                continue;
            }
            if (!isDownloadFile) {
                omTaskServiceImpl.updateOmTask(OmTaskDto.builder()
                        .sn(omTask.getSn())
                        .startDownloadTime(startTaskDownloadTime)
                        .build());
            }
            isDownloadFile = true;
            // templateDirPath throws IllegalArgumentException for a code outside the issue file
            // path, which stops the whole download.
            String destDirPath = templateDirPath(omTemplate.getCode());
            for (OperationalResource operationalResource : voList) {
                // Each file gets a record at progress 0 before it is downloaded, and that record
                // is set to 100 afterwards through the id held in recordDto. If the download
                // throws, the record stays at 0.
                OmTaskDownloadDetailRecordDto recordDto = OmTaskDownloadDetailRecordDto.builder()
                        .sn(omTask.getSn())
                        .fileName(operationalResource.getFileName())
                        .progress(0)
                        .fileDownloadStartTime(System.currentTimeMillis())
                        .build();
                omTaskServiceImpl.addOmTaskDownloadDetail(recordDto);
                downloadResourceFile(destDirPath, operationalResource);
                omTaskServiceImpl.updateOmTaskDownloadDetail(OmTaskDownloadDetailRecordDto.builder()
                        .id(recordDto.getId())
                        .progress(100)
                        .fileDownloadFinishTime(System.currentTimeMillis())
                        .build());
            }
        }
        Long finishTaskDownloadTime = System.currentTimeMillis();
        if (isDownloadFile) {
            omTaskServiceImpl.updateOmTask(OmTaskDto.builder()
                    .sn(omTask.getSn())
                    .finishDownloadTime(finishTaskDownloadTime)
                    .build());
        }
    }

    /**
     * 下载资源文件
     *
     * @param destDirPath 下载目录
     * @param operationalResource 运维资源
     */
    private void downloadResourceFile(String destDirPath, OperationalResource operationalResource) {
        File dir = new File(destDirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String fileName = operationalResource.getFileName();
        File file = FileUtil.file(dir, fileName);
        // Both paths are normalized, so names with .. segments are compared by where they really
        // point. For example, ../x.bin resolves beside the directory and is rejected, and .
        // resolves to the directory itself and is rejected as well.
        Path dirPath = dir.toPath().toAbsolutePath().normalize();
        Path filePath = file.toPath().toAbsolutePath().normalize();
        if (!filePath.startsWith(dirPath) || filePath.equals(dirPath)) {
            throw new IllegalArgumentException("resource file name outside download dir: " + fileName);
        }
        // An existing file is taken as already downloaded and its size is not checked again.
        if (file.exists()) {
            log.info("locally downloaded resources:{}", fileName);
            return;
        }
        String url = operationalResource.getUrl();
        // With EOF errors not ignored, a stream cut short is not treated as a normal end. The
        // request runs synchronously, and try-with-resources closes the response.
        try (HttpResponse rsp = HttpUtil.createGet(url).setConfig(HttpConfig.create().setIgnoreEOFError(false)).execute(false)) {
            if (rsp.isOk()) {
                rsp.writeBodyForFile(file, null);
                // 传输中断时文件不完整：删除，下次重新下载
                if (rsp.contentLength() >= 0 && file.length() != rsp.contentLength()) {
                    FileUtil.del(file);
                    throw new IORuntimeException("the download is incomplete : {}", url);
                }
            } else {
                // Any status outside the 2xx range raises an IORuntimeException naming the url.
                throw new IORuntimeException("the download url abnormal : {}", url);
            }
        }
    }

    /**
     * 删除不使用的模板资源
     */
    private void deleteNoUsedTemplateResource(OmTask omTask) {
        // A template directory is kept while any task left in the context still lists that
        // template; otherwise the whole directory is deleted. Delete or path-check failures are
        // only logged, so the remaining templates are still processed.
        List<SubOmTask> subTasks = omTask.getSubTasks();
        for (SubOmTask subTask : subTasks) {
            OmTemplate omTemplate = subTask.getOmTemplateMsg();
            if (this.isUsedTemplate(omTemplate.getCode())) {
                continue;
            }
            try {
                FileUtil.del(Paths.get(templateDirPath(omTemplate.getCode())));
            } catch (IORuntimeException | IllegalArgumentException e) {
                log.error("delete file error.", e);
            }
        }
    }

    /**
     * 获取模板资源目录
     */
    private String templateDirPath(String templateCode) {
        // The result is issueFilePath/templateCode. A code that normalizes outside the base, such
        // as ../other, or onto the base itself, such as ., is rejected, so the delete in
        // deleteNoUsedTemplateResource never targets the base or a sibling.
        String issueFilePath = sysSettingService.getSysSetting().getIssueFilePath();
        String dirPath = issueFilePath + File.separator + templateCode;
        Path base = Paths.get(issueFilePath + File.separator).toAbsolutePath().normalize();
        Path dir = Paths.get(dirPath).toAbsolutePath().normalize();
        if (!dir.startsWith(base) || dir.equals(base)) {
            throw new IllegalArgumentException("template code outside issue file path: " + templateCode);
        }
        return dirPath;
    }

    /**
     * 判断是否有使用模板的资源
     */
    private boolean isUsedTemplate(String templateCode) {
        // Scans every task in the context and casts each one to OmTask, so the context must hold
        // only OmTask entries.
        return ApplicationTaskContext.getInstance().getAllTask().stream()
                .anyMatch(task -> ((OmTask) task).getSubTasks().stream()
                        .anyMatch(subTask -> StrUtil.equals(subTask.getOmTemplateMsg().getCode(), templateCode)));
    }

    /**
     * 删除所有运维任务
     */
    public void deleteAllOmTask() {
        // Each built message carries only the sn, so handleOmTask takes its empty-params branch
        // for every stored task. That clears its jobs, context entries, unused template folders
        // and stored record.
        List<OmTaskDto> allOmTask = omTaskServiceImpl.getAllOmTask();
        if (CollUtil.isEmpty(allOmTask)) {
            return;
        }
        allOmTask.stream()
                .map(omTask -> MqttRpcDataMessage.builder().bizRequestId(omTask.getSn()).build())
                .forEach(this::handleOmTask);
    }

}

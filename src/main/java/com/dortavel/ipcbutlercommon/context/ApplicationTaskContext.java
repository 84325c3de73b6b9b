/*
 * Singleton holding the shared runtime state of collection: raw collected data, the latest
 * attribute contents, a fan rotation map, and registered tasks by key. setJtopInfoCache derives
 * per-disk temperatures from the SMART JSON kept in ApplicationContext and stores them under
 * diskTemp in the collected data. Tasks are looked up by key to change their status, or filtered
 * by sn to get a group.
 */
package com.dortavel.ipcbutlercommon.context;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.attributes.entity.FacilityAttrContent;
import com.dortavel.ipcbutlercommon.entity.Task;
import com.dortavel.ipcbutlercommon.entity.enums.TaskStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * 任务上下文（单例）：采集数据缓存、风扇转动记录、定时任务登记（按任务流水号分组）
 */
public class ApplicationTaskContext {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final ApplicationTaskContext INSTANCE = new ApplicationTaskContext();

    /**
     * 每30秒采集的数据，键为 CollectItems 的 itemName；另有 diskTemp（硬盘名 -> 温度）
     */
    private final Map<String, Object> cacheData = new ConcurrentHashMap<>();

    /**
     * 最新的属性内容，键为 FacilityAttributes 的 itemName（值可能为 null）
     */
    private Map<String, FacilityAttrContent> cacheNewData = Collections.synchronizedMap(new LinkedHashMap<>());

    /**
     * Replaceable through its setter, whereas cacheData and tasks are final.
     */
    private Map<String, Boolean> fanHasRotatedMap = new ConcurrentHashMap<>();

    /**
     * Tasks by key; adding a task under an existing key replaces the older task.
     */
    private final Map<String, Task> tasks = new ConcurrentHashMap<>();

    private ApplicationTaskContext() {
    }

    public static ApplicationTaskContext getInstance() {
        return INSTANCE;
    }

    public Map<String, Object> getCacheData() {
        return cacheData;
    }

    public void setCacheData(Map<String, Object> data) {
        // Merges instead of replacing, so keys absent from data, such as diskTemp, survive.
        // Passing the cache itself is skipped, since that would merge the map into itself.
        // ConcurrentHashMap rejects null values, so data must not contain any.
        if (data != cacheData) {
            cacheData.putAll(data);
        }
    }

    public Map<String, FacilityAttrContent> getCacheNewData() {
        return cacheNewData;
    }

    public void setCacheNewData(Map<String, FacilityAttrContent> data) {
        // Replaces the whole map reference rather than merging, so keys missing from data are gone
        // afterwards.
        this.cacheNewData = data;
    }

    /**
     * 把 SMART 读到的各硬盘温度放入缓存（diskTemp：硬盘名 -> 温度）
     */
    public void setJtopInfoCache() {
        Map<String, Integer> diskTemps = new LinkedHashMap<>();
        Map<String, String> smartInfos = ApplicationContext.getDiskSmartInfos();
        // If the SMART map is null, diskTemp is still written, as an empty map.
        if (smartInfos != null) {
            smartInfos.forEach((disk, info) -> {
                // Each info string is parsed as JSON, and disks whose JSON has no diskTemp key are
                // left out. For example, {"sda": "{\"diskTemp\":41}", "sdb": "{}"} gives diskTemp
                // {sda=41}.
                JSONObject smart = JSONUtil.parseObj(info);
                if (smart.containsKey("diskTemp")) {
                    diskTemps.put(disk, smart.getInt("diskTemp"));
                }
            });
        }
        // Written on every call, replacing the previous temperatures as a whole.
        cacheData.put("diskTemp", diskTemps);
    }

    public Map<String, Boolean> getFanHasRotatedMap() {
        return fanHasRotatedMap;
    }

    public void setFanHasRotatedMap(Map<String, Boolean> fanHasRotatedMap) {
        this.fanHasRotatedMap = fanHasRotatedMap;
    }

    public void addTask(String taskKey, Task task) {
        tasks.put(taskKey, task);
    }

    public void removeTask(String taskKey) {
        tasks.remove(taskKey);
    }

    /**
     * @param sn 任务流水号（分组）
     * @return 该组的所有任务
     */
    public List<Task> getAllTaskByGroup(String sn) {
        // Scans every task. Objects.equals lets a null sn match the tasks that have no sn.
        return tasks.values().stream().filter(task -> Objects.equals(task.getSn(), sn)).collect(Collectors.toList());
    }

    public List<Task> getAllTask() {
        // A snapshot copy, so callers can iterate over it while tasks are added or removed.
        return new ArrayList<>(tasks.values());
    }

    public void changeTaskStatus(String taskKey, TaskStatus status) {
        // An unknown key is ignored without error.
        Task task = tasks.get(taskKey);
        if (task != null) {
            task.setStatus(status);
        }
    }
}

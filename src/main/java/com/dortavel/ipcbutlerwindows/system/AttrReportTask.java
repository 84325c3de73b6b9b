/*
 * Starts the device attribute collection and reporting jobs once the Spring application is ready,
 * and keeps the latest results in memory for other components. Three scheduled jobs run on the
 * system scheduler: a raw collection every 30 seconds that fills cacheData, a specifications
 * upload every 12 hours, and a usage upload every 30 seconds. Both uploads build and format
 * attributes, store them through cacheToDb, and publish an MQTT message only if registration info
 * with a secret key exists. cacheToDb also derives fan state for the "boardFan" item, using a "has
 * ever rotated" map kept in ApplicationTaskContext and a "FanHasRotatedHistory" record in the
 * database. Device listeners and the Windows hardware monitor are started on the boot executor.
 */
package com.dortavel.ipcbutlerwindows.system;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.lang.UUID;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.attributes.entity.CollectItems;
import com.dortavel.ipcbutlercommon.attributes.entity.DriverInfo;
import com.dortavel.ipcbutlercommon.attributes.entity.FacilityAttrContent;
import com.dortavel.ipcbutlercommon.attributes.entity.FacilityAttrDetail;
import com.dortavel.ipcbutlercommon.attributes.entity.FacilityAttributes;
import com.dortavel.ipcbutlercommon.attributes.utils.DiskSmartUtil;
import com.dortavel.ipcbutlercommon.attributes.utils.FacilityAttrInfoBuildUtil;
import com.dortavel.ipcbutlercommon.attributes.utils.FormatAttributesUtil;
import com.dortavel.ipcbutlercommon.common.CommandExecutionUtil;
import com.dortavel.ipcbutlercommon.common.ParseUrlUtil;
import com.dortavel.ipcbutlercommon.context.ApplicationContext;
import com.dortavel.ipcbutlercommon.context.ApplicationTaskContext;
import com.dortavel.ipcbutlercommon.entity.FacilityAttr;
import com.dortavel.ipcbutlercommon.incident.job.monitor.MonitorHardDiskChangesJob;
import com.dortavel.ipcbutlercommon.incident.utils.UdevListener;
import com.dortavel.ipcbutlercommon.incident.utils.WinHdmiListener;
import com.dortavel.ipcbutlercommon.mqttservice.MqttService;
import com.dortavel.ipcbutlercommon.mqttservice.entity.MqttStandardMessage;
import com.dortavel.ipcbutlercommon.mqttservice.utils.JsonTools;
import com.dortavel.ipcbutlercommon.service.IFacilityRegisterInfoService;
import com.dortavel.ipcbutlercommon.service.IIncidentRecallService;
import com.dortavel.ipcbutlercommon.service.IStrategyService;
import com.dortavel.ipcbutlercommon.vo.register.FacilityRegisterInfo;
import com.dortavel.ipcbutlerwindows.config.AppConfig;
import com.dortavel.ipcbutlerwindows.entity.vo.HistoryFacilityAttrVo;
import com.dortavel.ipcbutlerwindows.service.IFacilityAttrMonitorService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

/**
 * Runs its startup work on ApplicationReadyEvent, so every scheduled job starts only after the
 * whole context, including the injected services below, is available.
 */
@Component
public class AttrReportTask implements ApplicationListener<ApplicationReadyEvent> {
    private static final Logger log = LoggerFactory.getLogger(AttrReportTask.class);


    /**
     * Base directory passed to ParseUrlUtil.parseAbsolutePath when locating the bundled hardware
     * monitor executable. It is read from the working directory when the bean is created.
     */
    String DEF_HARDWARE_MONITOR_EXE_PATH = System.getProperty("user.dir") + "/ipc-butler-common";
    @Resource
    private TaskScheduler appSystemTasksExecutor;
    @Resource
    private ThreadPoolTaskExecutor appBootTasksExecutor;
    @Resource
    private IFacilityAttrMonitorService facilityAttrMonitorService;
    /**
     * Raw output of controlProgramTask. Each run merges into it with putAll, so a key missing from
     * a later run keeps its older value instead of being removed. As a ConcurrentHashMap it
     * rejects null values, so a null in the built data makes that run's putAll throw, and the
     * error is logged.
     */
    private Map<String, Object> cacheData = new ConcurrentHashMap<>();

    /**
     * Latest formatted attribute per identifier, in insertion order. It is seeded with null values
     * by initCacheAttributesData and written by cacheToDb, checkFanStop and storageCpuFanAttr.
     * Each single call is synchronized by the wrapper.
     */
    private Map<String, FacilityAttrContent> cacheAttributesData = Collections.synchronizedMap(new LinkedHashMap<>());

    /**
     * For each identifier, the createTime of the last cacheToDb run that wrote it.
     */
    private Map<String, Long> cacheAttrTimeRecord = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Start time of the most recent usage run. It is set before collection begins, so it advances
     * even when that run later fails.
     */
    private Long collectionTime;

    @Resource
    private IIncidentRecallService incidentRecallService;
    @Resource
    private MqttService mqttService;
    @Resource
    private IFacilityRegisterInfoService facilityRegisterInfoService;

    @Resource
    private IStrategyService strategyService;

    @Autowired
    private MonitorHardDiskChangesJob monitorHardDiskChangesJob;

    /**
     * Counts controlProgramTask runs so that the full collected map is logged only on every 20th
     * run, about once every ten minutes at the 30-second period.
     */
    private AtomicInteger reportCount = new AtomicInteger(0);

    private Boolean hasFanRotated = false;

    @Autowired
    private AppConfig appConfig;

    @Override
    public void onApplicationEvent(ApplicationReadyEvent event) {
        if (ApplicationContext.isWindows()) {
            try {
                // Windows only. It runs on the boot executor, so killing and launching the monitor
                // process, with its wait, does not block the event thread.
                appBootTasksExecutor.execute(this::startLibreHardwareMonitor);
            } catch (Exception e) {
                log.error("start hardware monitor exe error.", e);
            }
        }
        // init smart disk info
        try {
            // Loads the SMART disk info once at startup. sendAttributesUsage reloads it on every
            // run.
            Map<String, String> diskInfoFromSmart = DiskSmartUtil.getDiskInfoFromSmart();
            ApplicationContext.setDiskSmartInfos(diskInfoFromSmart);
        } catch (Exception e) {
            log.error("get diskInfoFromSmart error.", e);
        }
        try {
            // Spring's scheduleAtFixedRate with only a period starts the first run as soon as
            // possible and then repeats every 30 seconds.
            appSystemTasksExecutor.scheduleAtFixedRate(this::controlProgramTask, Duration.ofSeconds(30));
        } catch (Exception e) {
            log.error("control program task error.", e);
        }
        try {
            // init JTop Cache Data
            initCacheAttributesData();
            ApplicationTaskContext.getInstance().setJtopInfoCache();
        } catch (Exception e) {
            log.error("start init AttributesCacheData error.", e);
        }
        try {
            // The first run is immediate, and later runs follow every 12 hours.
            appSystemTasksExecutor.scheduleAtFixedRate(this::sendAttributesSpecifications, Duration.ofHours(12));
        } catch (Exception e) {
            log.error("start send attributes specifications task error.", e);
        }
        try {
            // Shares the 30-second period of controlProgramTask but is scheduled independently, so
            // the two jobs are not ordered relative to each other.
            appSystemTasksExecutor.scheduleAtFixedRate(this::sendAttributesUsage, Duration.ofSeconds(30));
        } catch (Exception e) {
            log.error("start send attributes usage task error.", e);
        }
        // On non-Windows systems USB and HDMI events come from udev listeners. On Windows only the
        // HDMI listener is started, and it also receives the strategy service.
        if (!ApplicationContext.isWindows()) {
            try {
                appBootTasksExecutor.execute(() -> UdevListener.startUsbListener(mqttService, incidentRecallService));
            } catch (Exception e) {
                log.error("start USB Listener error.", e);
            }
            try {
                appBootTasksExecutor.execute(() -> UdevListener.startHdmiListener(mqttService, incidentRecallService));
            } catch (Exception e) {
                log.error("start Hdmi Listener error.", e);
            }
        } else {
            try {
                appBootTasksExecutor.execute(() -> WinHdmiListener.startHdmiListener(mqttService, incidentRecallService, strategyService));
            } catch (Exception e) {
                log.error("start win Hdmi Listener error.", e);
            }
        }
        try {
            // monitor hard disk hardware
            appBootTasksExecutor.execute(() -> monitorHardDiskChangesJob.startDiskHardwareListener());
        } catch (Exception e) {
            log.error("start Disk Hardware Listener error.", e);
        }
    }


    /**
     * Puts a null value under the item name of each listed attribute. A reader of
     * cacheAttributesData therefore sees these keys with null contents until a collection run
     * replaces them.
     */
    private void initCacheAttributesData() {
        List<FacilityAttributes> facilityAttributes = Arrays.asList(
                FacilityAttributes.OPERATING_SYSTEM_INFO,
                FacilityAttributes.OPERATING_SYSTEM_VERSION,
                FacilityAttributes.CPU_NAME,
                FacilityAttributes.CPU_BASE_SPEED,
                FacilityAttributes.CPU_DRIVER,
                FacilityAttributes.CPU_FREQUENCY,
                FacilityAttributes.CPU_TEMP,
                FacilityAttributes.CPU_LOAD,
                FacilityAttributes.BOARD_TYPE,
                FacilityAttributes.BOARD_VERSION,
                FacilityAttributes.BOARD_DRIVER_INFO,
                FacilityAttributes.BOARD_FAN,
                FacilityAttributes.BOARD_TEMP,
                FacilityAttributes.MEMORY_CAP,
                FacilityAttributes.MEMORY_OCCUPY_RATE,
                FacilityAttributes.MEMORY_AVAILABLE,
                FacilityAttributes.GPU_NAME,
                FacilityAttributes.GPU_DRIVER_VERSION,
                FacilityAttributes.GPU_DRIVER_PROVIDER,
                FacilityAttributes.GPU_DRIVER_DESC,
                FacilityAttributes.GPU_RAM_TOTAL,
                FacilityAttributes.GPU_RAM_DEDICATED,
                FacilityAttributes.GPU_RAM_SHARE,
                FacilityAttributes.GPU_RUNNING_NAME,
                FacilityAttributes.GPU_TEMPERATURE,
                FacilityAttributes.GPU_FREQUENCY,
                FacilityAttributes.GPU_RAM_TOTAL_USED,
                FacilityAttributes.GPU_RAM_TOTAL_USED_RATE,
                FacilityAttributes.GPU_RAM_DEDICATED_USED,
                FacilityAttributes.GPU_RAM_DEDICATED_USED_RATE,
                FacilityAttributes.GPU_RAM_SHARE_USED,
                FacilityAttributes.GPU_RAM_SHARE_USED_RATE,
                FacilityAttributes.GPU_RAM_LOAD,
                FacilityAttributes.NETWORK_MODEL_NAME,
                FacilityAttributes.NETWORK_CLASSIFICATION,
                FacilityAttributes.NETWORK_MAC,
                FacilityAttributes.NETWORK_DRIVER,
                FacilityAttributes.NETWORK_SPEED,
                FacilityAttributes.NETWORK_DHCP_ENABLED,
                FacilityAttributes.NETWORK_IPV4_ADDRESS,
                FacilityAttributes.NETWORK_SUBNET_MASK,
                FacilityAttributes.NETWORK_GATEWAY,
                FacilityAttributes.NETWORK_REAL_TIME_RATE_SEND,
                FacilityAttributes.NETWORK_REAL_TIME_RATE_RECV,
                FacilityAttributes.NETWORK_LINK_STATUS,
                FacilityAttributes.NETWORK_WIFI_SIGNAL,
                FacilityAttributes.CAMERA_DRIVERS,
                FacilityAttributes.DISK_MODEL,
                FacilityAttributes.DISK_SN,
                FacilityAttributes.DISK_CAP,
                FacilityAttributes.DISK_TYPE,
                FacilityAttributes.DISK_PROTOCOL,
                FacilityAttributes.DISK_PARTITIONS,
                FacilityAttributes.DISK_TOTAL_USAGE,
                FacilityAttributes.DISK_TOTAL_USAGE_PERCENTAGE,
                FacilityAttributes.DISK_MOST_USED_PARTITION,
                FacilityAttributes.DISK_PARTITION_DETAILS,
                FacilityAttributes.DISK_TOTAL_READ_BYTES,
                FacilityAttributes.DISK_TOTAL_WRITE_BYTES

        );
        // The synchronized LinkedHashMap accepts null values, which the ConcurrentHashMap used for
        // cacheData would reject.
        facilityAttributes.forEach(attr -> {
            cacheAttributesData.put(attr.getItemName(), null);
        });
    }

    /**
     * start application local service
     */
    private void startLibreHardwareMonitor() {
        // Any already running monitor process is killed first, so the launch below starts a fresh
        // process.
        boolean runningProcess = CommandExecutionUtil.isRunningProcess("LibreHardwareMonitor.exe");
        if (runningProcess) {
            CommandExecutionUtil.killAbnormalSoft("LibreHardwareMonitor.exe");
        }
        // start LibreHardwareMonitor.exe
        String hardwareMonitorExe = ParseUrlUtil.parseAbsolutePath("/lib/windows/LibreHardwareMonitor/LibreHardwareMonitor.exe", DEF_HARDWARE_MONITOR_EXE_PATH);
        // Runs the executable with a wait timeout value of 10 and logs the returned output lines.
        List<String> result = CommandExecutionUtil.executeWinCommandWaitTimeout(ParseUrlUtil.formatPathForCmd(hardwareMonitorExe), 10);
        log.info("start hardware monitor exe result: {}", result);

    }

    /**
     * Builds the raw attribute map and, when device filters are configured, narrows the PnP driver
     * list. It then merges the map into cacheData and hands that map to ApplicationTaskContext.
     * Any exception is logged, and the cache is left as it was.
     */
    protected void controlProgramTask() {
        try {
            // build data
            Map<String, Object> data = FacilityAttrInfoBuildUtil.buildFacilityAttrData();

            // Filtering applies when either configured list is non-empty. Both lists must be
            // non-null, because calling isEmpty on null would throw, and the error would be
            // logged.
            if (!appConfig.getDeviceClass().isEmpty() || !appConfig.getDeviceName().isEmpty()) {
                String key = CollectItems.PnPDrivers.getItemName();

                // Unchecked cast: the value under the PnP drivers key must be a List of
                // DriverInfo. If that key is missing, driverInfos is null, the stream call throws,
                // and this run's cache update is skipped.
                List<DriverInfo> driverInfos = (List<DriverInfo>) data.get(key);
                List<DriverInfo> classFilter = new ArrayList<>();
                List<DriverInfo> nameFilter = new ArrayList<>();

                if (!appConfig.getDeviceClass().isEmpty()) {
                    // Device class needs an exact, case-sensitive match with one configured class.
                    classFilter = driverInfos.stream().filter(inf -> appConfig.getDeviceClass().stream().anyMatch(cf -> cf.equals(inf.getDeviceClass()))).collect(Collectors.toList());
                }
                if (!appConfig.getDeviceName().isEmpty()) {
                    // Device name needs only to contain a configured entry. For example, the entry
                    // "Camera" keeps a driver named "USB Camera". A driver with a null device name
                    // makes this throw.
                    nameFilter = driverInfos.stream().filter(inf -> appConfig.getDeviceName().stream().anyMatch(nf -> inf.getDeviceName().contains(nf))).collect(Collectors.toList());
                }
                // Takes the union of both filters. A driver matched by both is the same object, so
                // distinct keeps it once. Clearing friendlyName changes the DriverInfo objects
                // that came from data.
                List<DriverInfo> filterDrivers = Stream.concat(classFilter.stream(), nameFilter.stream()).map(r -> {
                    r.setFriendlyName(null);
                    return r;
                }).distinct().collect(Collectors.toList());
                // The filtered list is stored as a JSON string. When filtering applies, this key
                // holds a String in cacheData; otherwise it holds the original list.
                data.replace(key, JSONUtil.toJsonStr(filterDrivers));
            }

            cacheData.putAll(data);
            // set cache data
            ApplicationTaskContext.getInstance().setCacheData(cacheData);

            // For example, runs 1 to 19 log only the success line. Run 20 logs the whole map and
            // resets the counter to 0, so run 40 logs it again.
            int count = reportCount.addAndGet(1);
            if (count == 20) {
                log.info("采集数据，上报属性: mapData:{}", data);
                reportCount.set(0);
            }
            log.info("采集数据成功。");
        } catch (Exception e) {
            log.error("采集数据异常", e);
        }
    }

    /**
     * Serializes the map to JSON, parses it back with JsonTools into key-value entries, and sends
     * them as a device attribute update.
     */
    private void sendAttrs(Map<String, Object> data) {

        // send MQTT
        mqttService.onDeviceAttributesUpdate(JsonTools.getKvEntries(JsonTools.fromString(JSONUtil.toJsonStr(data))));
    }


    /**
     * 12H 触发一次
     */
    public void sendAttributesSpecifications() {
        try {
            FacilityRegisterInfo facilityRegisterInfo = facilityRegisterInfoService.getFacilityRegisterInfo();
            // One timestamp is used for both the stored records and the message's createTime, so
            // the two can be matched.
            long createTime = System.currentTimeMillis();
            // build attribute content data
            Map<String, Object> data = FacilityAttrInfoBuildUtil.buildFacilityAttributesSpecifications();
            Map<String, FacilityAttrContent> attributesData = FormatAttributesUtil.formatSpecificationsAttributes(data);

            // cache attribute data to local(db/cache)
            cacheToDb(attributesData, createTime);

            // check contrl message.
            if (isAbnormalRegisterInfo(facilityRegisterInfo)) {
                return;
            }
            // build data for MQTT
            MqttStandardMessage mqttStandardMessage = MqttStandardMessage.builder()
                    .functionItem("specifications")
                    .subFunctionItem("")
                    .createTime(createTime)
                    .sign("")
                    .ID(UUID.randomUUID().toString())
                    .data(attributesData.entrySet().stream()
                            .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().getAttrData())))
                    .dataDetails(attributesData.entrySet().stream()
                            .collect(Collectors.toMap(Map.Entry::getKey, entry -> {
                                // Collectors.toMap rejects null values, so null contents or null
                                // details become an empty string. The data map built just above
                                // has no such mapping, so there a null attrData makes the whole
                                // upload fail and the error is logged.
                                if (Objects.isNull(entry.getValue())) {
                                    return "";
                                }
                                if (Objects.isNull(entry.getValue().getAttrDetails())) {
                                    return "";
                                }
                                return entry.getValue().getAttrDetails();
                            })))
                    .build();
            // The false argument keeps null fields of the message in the JSON, and the true
            // argument keeps keys ordered.
            JSONObject message = JSONUtil.parseObj(mqttStandardMessage, false, true);
            // The message goes through JSON text and JsonTools to become key-value entries. It is
            // uploaded together with the registration info that was checked above.
            mqttService.uploadDeviceAttributes(JsonTools.getKvEntries(JsonTools.fromString(JSONUtil.toJsonStr(message))), facilityRegisterInfo);
        } catch (Exception e) {
            log.error("sendAttributesSpecifications error.", e);
        }

    }

    /**
     * Runs every 30 seconds. It refreshes the SMART and jtop caches, collects usage attributes,
     * and copies the network running item into the LRU cache. It then formats and stores
     * everything through cacheToDb, and uploads a "usage" message only when registration passes.
     */
    private void sendAttributesUsage() {
        try {
            FacilityRegisterInfo facilityRegisterInfo = facilityRegisterInfoService.getFacilityRegisterInfo();

            long createTime = System.currentTimeMillis();
            collectionTime = createTime;

            // Uses its own try block, so a SMART read failure is logged and the usage collection
            // still runs with the previously stored disk info.
            try {
                // init smart disk info
                Map<String, String> diskInfoFromSmart = DiskSmartUtil.getDiskInfoFromSmart();
                ApplicationContext.setDiskSmartInfos(diskInfoFromSmart);
                log.info("the disk info from smart: {}", diskInfoFromSmart);
                // set cache data to task context
                ApplicationTaskContext.getInstance().setJtopInfoCache();
            } catch (Exception e) {
                log.error("get diskInfoFromSmart error.", e);
            }

            // build data
            Map<String, Object> data = FacilityAttrInfoBuildUtil.buildFacilityAttributesUsage();
            // Only the NETWORK_RUNNING item, matched ignoring case, goes to the LRU cache. Its raw
            // value is stored as a JSON string, or as an empty string when it is null.
            data.forEach((k, v) -> {
                if (StrUtil.equalsIgnoreCase(k, FacilityAttributes.NETWORK_RUNNING.getItemName())) {
                    ApplicationContext.getLruCache().put(k, FacilityAttr.builder().attrName(FacilityAttributes.getCollectItemByIdentifier(k).getItemDesc()).attrIdentifier(k).upsertTime(createTime).attrData(Objects.isNull(v) ? "" : JSONUtil.toJsonStr(v)).build());
                }
            });
            Map<String, FacilityAttrContent> attributesData = FormatAttributesUtil.formatRunningAttributes(data);

            // cache attribute data to local
            cacheToDb(attributesData, createTime);

            // check contrl message.
            if (isAbnormalRegisterInfo(facilityRegisterInfo)) {
                return;
            }

            // build data for upload
            MqttStandardMessage mqttStandardMessage = MqttStandardMessage.builder()
                    .functionItem("usage")
                    .subFunctionItem("")
                    .createTime(createTime)
                    .sign("")
                    .ID(UUID.randomUUID().toString())
                    .data(attributesData.entrySet().stream()
                            .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().getAttrData())))
                    .dataDetails(attributesData.entrySet().stream()
                            .collect(Collectors.toMap(Map.Entry::getKey, entry -> {
                                if (Objects.isNull(entry.getValue())) {
                                    return "";
                                }
                                if (Objects.isNull(entry.getValue().getAttrDetails())) {
                                    return "";
                                }
                                return entry.getValue().getAttrDetails();
                            })))
                    .build();
            JSONObject message = JSONUtil.parseObj(mqttStandardMessage, false, true);
            mqttService.uploadDeviceAttributes(JsonTools.getKvEntries(JsonTools.fromString(JSONUtil.toJsonStr(message))), facilityRegisterInfo);

        } catch (Exception e) {
            log.error("sendAttributesUsage error.", e);
        }
    }

    /**
     * Returns true, meaning skip the upload, when the info is null or its secret key is null or
     * empty. A key that is only whitespace passes. The warning text mentions usage even when the
     * caller is the specifications upload.
     */
    private boolean isAbnormalRegisterInfo(FacilityRegisterInfo facilityRegisterInfo) {
        if (Objects.isNull(facilityRegisterInfo)) {
            log.warn("the register info is empty, do not send attributes usage.");
            return true;
        }
        if (StrUtil.isEmpty(facilityRegisterInfo.getSecretKey())) {
            log.warn("register info is abnormal, do not send attributes usage.");
            return true;
        }
        return false;
    }

    /**
     * Reads FanHasRotatedHistory records from the last 24 hours, counted back from now. It takes
     * the valueDetail of the first returned record as a JSON array and copies the "value" object
     * of that array's first element into the caller's map. It returns false when no record or no
     * detail element exists.
     */
    private boolean initFanHasRotatedMapFromHistory(Map<String, Boolean> fanHasRotatedMap) {
        List<HistoryFacilityAttrVo> historyFacilityAttrs = facilityAttrMonitorService
                .getHistoryFacilityAttrs("FanHasRotatedHistory",
                        DateUtil.offsetDay(DateUtil.date(), -1).getTime(),
                        DateUtil.date().getTime());
        if (historyFacilityAttrs.size() > 0) {
            JSONArray details = JSONUtil.parseArray(historyFacilityAttrs.get(0).getValueDetail());
            if (!details.isEmpty()) {
                JSONObject historyHasRotated = details.getJSONObject(0).getJSONObject("value");
                fanHasRotatedMap.putAll(historyHasRotated.toBean(Map.class));
                log.debug("history hasFanRotated: {}", fanHasRotatedMap);
                return true;
            }
        }
        return false;
    }

    /**
     * 更新风扇转动集合。
     *
     * @param boardFan   待更新风扇数据
     * @param localTime 时间戳
     * @return FanHasRotatedMap
     */
    private Map<String, Boolean> updateFanHasRotatedMap(Map<String, Integer> boardFan, long localTime) {
        ApplicationTaskContext taskContext = ApplicationTaskContext.getInstance();
        Map<String, Boolean> fanHasRotatedMap = taskContext.getFanHasRotatedMap();
        if (fanHasRotatedMap == null || fanHasRotatedMap.isEmpty()) {
            // 内存中重启丢失
            boolean fromHistory = initFanHasRotatedMapFromHistory(fanHasRotatedMap);
            if (!fromHistory) {
                // 数据库中重启丢失
                boardFan.entrySet().stream().forEach(entry -> {
                    final String fanName = entry.getKey();
                    final Integer fanSpeed = entry.getValue();
                    // Seeding counts any positive speed as rotated. A null speed would throw when
                    // it is unboxed.
                    if (fanSpeed > 0) {
                        fanHasRotatedMap.put(fanName, true);
                    } else {
                        fanHasRotatedMap.put(fanName, false);
                    }
                });
            }
            // Written back even when nothing could be loaded, so the context holds the seeded or
            // restored map from now on.
            taskContext.setFanHasRotatedMap(fanHasRotatedMap);
            log.debug("initFanHasRotatedMapFromHistory init hasFanRotated: {}", fanHasRotatedMap);
        } else {
            // 风扇转动集合有效情况
            AtomicBoolean update = new AtomicBoolean(false);
            boardFan.entrySet().stream().forEach(entry -> {
                final String fanName = entry.getKey();
                final Integer fanSpeed = entry.getValue();
                if (fanHasRotatedMap.containsKey(fanName)) {
                    // A fan that has rotated stays true when its speed later drops to 0. That
                    // lasting true flag is what lets checkFanStop report the fan as stopped.
                    if (!fanHasRotatedMap.get(fanName) && fanSpeed > 0) {
                        fanHasRotatedMap.put(fanName, true);
                        update.set(true);
                    }
                } else {
                    // A fan seen for the first time always marks the map as changed, whatever its
                    // speed.
                    if (fanSpeed > 0) {
                        fanHasRotatedMap.put(fanName, true);
                    } else {
                        fanHasRotatedMap.put(fanName, false);
                    }
                    update.set(true);
                }
            });
            // The map is written back to the context only after a change. The history record below
            // is written on every call either way.
            if (update.get()) {
                taskContext.setFanHasRotatedMap(fanHasRotatedMap);
                log.debug("\nupdateFanHasRotatedMap hasFanRotated: {}", fanHasRotatedMap);
            }
        }
        // With no fans known, no history record is written.
        if (CollectionUtil.isEmpty(fanHasRotatedMap)) {
            return fanHasRotatedMap;
        }
        FacilityAttr fanHasRotatedHistory = FacilityAttr.builder()
                .attrName("风扇转过")
                .attrIdentifier("FanHasRotatedHistory")
                .upsertTime(localTime)
                .attrData(String.valueOf(fanHasRotatedMap.values().stream().findAny().get()))
                .attrDetails(JSONUtil.toJsonStr(FormatAttributesUtil.createFacilityAttrContentList(fanHasRotatedMap)))
                .build();
        // This record is what initFanHasRotatedMapFromHistory reads back after a restart.
        facilityAttrMonitorService.addFacilityAttr(fanHasRotatedHistory);
        return fanHasRotatedMap;
    }

    /**
     * cache attribute to local(lru map / db)
     *
     * @param data above attribute content data
     */
    private void cacheToDb(Map<String, FacilityAttrContent> data, long localTime) {
        cacheAttributesData.putAll(data);
        // cache to db
        data.forEach((k, v) -> {
            cacheAttrTimeRecord.put(k, localTime);
            FacilityAttr facilityAttr = FacilityAttr.builder()
                    .attrName(FacilityAttributes.getCollectItemByIdentifier(k).getItemDesc())
                    .attrIdentifier(k)
                    .upsertTime(localTime)
                    .attrData(Objects.isNull(v) ? "" : String.valueOf(v.getAttrData()))
                    .attrDetails(Objects.isNull(v) ? "" : JSONUtil.toJsonStr(v.getAttrDetails()))
                    .build();

            // upsert
            facilityAttrMonitorService.addFacilityAttr(facilityAttr);


            // The boardFan entry must have non-null contents with a non-null details list, or this
            // throws and the caller's catch ends the run.
            if (k.equals("boardFan")) {
                // fan statics status.
                List<FacilityAttrDetail> detailList = v.getAttrDetails();
                if (detailList.isEmpty()) {
                    log.warn("boardFan detail is empty.");
                } else {
                    detailList.forEach(detail -> {

                        Map<String, Integer> boardFan = Collections.emptyMap();
                        Object detailValue = detail.getValue();
                        // Only Map values are read as fan speeds. Anything else leaves an empty
                        // map, so checkFanStop reports every known fan as no longer reported.
                        if (detailValue instanceof Map) {
                            boardFan = (Map<String, Integer>) detailValue;
                        }
                        // -> Map<风扇名,风扇是否转动>
                        Map<String, Boolean> fanHasRotatedMap = updateFanHasRotatedMap(boardFan, localTime);
                        // set fanStop
                        checkFanStop(boardFan, fanHasRotatedMap, cacheAttributesData);
                        // set boardFan(CPU)
                        buildCPUFan(localTime, boardFan, fanHasRotatedMap);
                    });
                }
            }
        });

        // Runs after all entries, so the published cache includes the fanStop and CPUFan entries
        // written during the loop.
        ApplicationTaskContext.getInstance().setCacheNewData(cacheAttributesData);
    }

    /**
     * Chooses which fan counts as the CPU fan: "boardFan(CPU)" first, then "boardFan1". The speed
     * defaults to 0 when the chosen fan is known but missing from this reading. For example, with
     * only boardFan1 known and a reading of {boardFan1: 800}, CPUFan is 800. If neither fan is
     * known, nothing is stored and the previous CPUFan cache entry stays.
     */
    private void buildCPUFan(long localTime, Map<String, Integer> boardFan, Map<String, Boolean> fanHasRotatedMap) {
        String cpuFan = "boardFan(CPU)";
        String noCpuFan = "boardFan1";
        Integer cpuFanSpeed = 0;
        if (fanHasRotatedMap.containsKey(cpuFan)) {
            if (boardFan.containsKey(cpuFan)) {
                cpuFanSpeed = boardFan.get(cpuFan);
            }
            // The stored flag is unboxed to boolean, so a null value for this fan would throw.
            FacilityAttr cpuFanAttr = storageCpuFanAttr(localTime, cpuFanSpeed, fanHasRotatedMap.get(cpuFan));
            log.debug("build boardFan(CPU) attr -{}", cpuFanAttr);
            return;
        }
        if (fanHasRotatedMap.containsKey(noCpuFan)) {
            if (boardFan.containsKey(noCpuFan)) {
                cpuFanSpeed = boardFan.get(noCpuFan);
            }
            FacilityAttr cpuFanAttr = storageCpuFanAttr(localTime, cpuFanSpeed, fanHasRotatedMap.get(noCpuFan));
            log.debug("build boardFan1 attr -{}", cpuFanAttr);
            return;
        }
        log.warn("buildCPUFan attr no value,fanHasRotatedMap keys: {}", fanHasRotatedMap.keySet());
    }

    /**
     * 存储CPUFan (boardFan(CPU) 或 boardFan1)字段
     *
     * @param localTime      采集时间
     * @param cpuFanSpeed    风扇转速
     * @param hasFanRotated 风扇经过启动状态
     */
    private FacilityAttr storageCpuFanAttr(long localTime, Integer cpuFanSpeed, boolean hasFanRotated) {
        FacilityAttr cpuFanAttr = FacilityAttr.builder()
                .attrName("CPU 风扇转速")
                .attrIdentifier("CPUFan")
                .upsertTime(localTime)
                .attrData(String.valueOf(cpuFanSpeed))
                .attrDetails(JSONUtil.toJsonStr(new ArrayList<FacilityAttrDetail>() {{
                    add(FacilityAttrDetail.builder().value(new
                            HashMap<String, Boolean>() {{
                                put("hasFanRotated", hasFanRotated);
                            }}).build());
                }}))
                .build();
        // Stored in the database as well as the in-memory cache, unlike fanStop, which is written
        // to the cache only.
        facilityAttrMonitorService.addFacilityAttr(cpuFanAttr);
        cacheAttributesData.put("CPUFan", FacilityAttrContent.builder()
                .attrData(cpuFanAttr.getAttrData())
                .attrDetails(JSONUtil.toList(cpuFanAttr.getAttrDetails(), FacilityAttrDetail.class))
                .build());
        return cpuFanAttr;
    }

    /**
     * 检查风扇是否停转
     *
     * @param boardFan          转速数据
     * @param fanHasRotatedMap 转动集合
     * @return 停转的风扇名称
     */
    private static Set<String> checkFanStop(Map<String, Integer> boardFan, Map<String, Boolean> fanHasRotatedMap, Map<String, FacilityAttrContent> cacheAttributesData) {
        AtomicBoolean fanStopFlag = new AtomicBoolean(false);
        Set<String> fanStopNames = new HashSet<>();
        boardFan.entrySet().stream().forEach(entry -> {
            final String fanName = entry.getKey();
            final Integer fanSpeed = entry.getValue();
            // Boolean.TRUE.equals treats a missing fan or a null flag as not rotated. The
            // comparison with 0 unboxes the Integer, so values are compared rather than
            // references.
            if (Boolean.TRUE.equals(fanHasRotatedMap.get(fanName)) && fanSpeed == 0) {
                log.debug("after boot FanStopped: {}", entry.getKey());
                fanStopFlag.set(true);
                fanStopNames.add(entry.getKey());
            }
        });
        // The missing-fan check also covers fans whose flag is false.
        List<String> noExistsFanNames = fanHasRotatedMap.keySet().stream().filter(fanName -> !boardFan.containsKey(fanName)).collect(Collectors.toList());
        if (noExistsFanNames.size() > 0) {
            log.debug("stop capture fans: {}", noExistsFanNames);
            fanStopFlag.set(true);
            fanStopNames.addAll(noExistsFanNames);
        }
        // Written on every call, so a false result replaces an earlier true one in the cache. It
        // is not stored in the database here.
        cacheAttributesData.put("fanStop", FacilityAttrContent.builder().attrData(fanStopFlag.get()).attrDetails(FormatAttributesUtil.createFacilityAttrContentList(new HashMap<String, Set<String>>() {{
            put("fanStopNames", fanStopNames);
        }})).build());
        return fanStopNames;
    }

    /**
     * Returns the live map rather than a copy, so callers see later merges.
     */
    public Map<String, Object> getCacheData() {
        return cacheData;
    }

    /**
     * Returns the live synchronized map, which contains nulls for seeded keys that have not been
     * collected yet.
     */
    public Map<String, FacilityAttrContent> getCacheAttributesData() {
        return cacheAttributesData;
    }

    /**
     * Returns the live map of the last write time per identifier.
     */
    public Map<String, Long> getCacheAttrTimeRecord() {
        return cacheAttrTimeRecord;
    }

    /**
     * Null until the first usage run sets it.
     */
    public Long getCollectionTime() {
        return collectionTime;
    }
}

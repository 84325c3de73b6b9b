/*
 * Samples the machine through OSHI and helper utilities and packs the readings into maps keyed by
 * attribute key strings. buildFacilityAttrData fills the cache map keyed by CollectItems; the
 * specification and usage builders fill ordered maps keyed by FacilityAttributes, where
 * multi-device values go through records to become a FacilityAttrContent summary plus per-device
 * details. Entries go through put, which drops null or blank values, so absent hardware leaves its
 * key out. The usage builder waits about a second for the CPU load sample and another for the
 * network rate window.
 */
package com.dortavel.ipcbutlercommon.attributes.utils;

import cn.hutool.core.io.unit.DataSizeUtil;
import cn.hutool.core.net.Ipv4Util;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;
import cn.hutool.system.oshi.OshiUtil;

import com.dortavel.ipcbutlercommon.attributes.entity.CollectItems;
import com.dortavel.ipcbutlercommon.attributes.entity.DriverInfo;
import com.dortavel.ipcbutlercommon.attributes.entity.FacilityAttrContent;
import com.dortavel.ipcbutlercommon.attributes.entity.FacilityAttrDetail;
import com.dortavel.ipcbutlercommon.attributes.entity.FacilityAttributes;
import com.dortavel.ipcbutlercommon.context.ApplicationContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import oshi.hardware.Baseboard;
import oshi.hardware.CentralProcessor;
import oshi.hardware.GlobalMemory;
import oshi.hardware.GraphicsCard;
import oshi.hardware.HWDiskStore;
import oshi.hardware.NetworkIF;
import oshi.software.os.OSFileStore;
import oshi.software.os.OperatingSystem;

/**
 * 组装采集数据：缓存项（30秒）、规格属性（12小时）、运行属性（30秒）。机器没有的属性不放入
 */
public class FacilityAttrInfoBuildUtil {

    /**
     * Binary gigabyte, 1,073,741,824 bytes, used to turn byte counts into the GB values of
     * available memory and total disk usage.
     */
    private static final double GB = 1024D * 1024 * 1024;

    /**
     * Binary megabyte, 1,048,576 bytes; cast to long where whole megabytes are wanted, so
     * 5,767,168 bytes becomes 5.
     */
    private static final double MB = 1024D * 1024;

    private FacilityAttrInfoBuildUtil() {
    }

    /**
     * CPU负载%（1秒采样）
     */
    public static Double getCpuLoad() {
        // OSHI measures load across a one-second wait, so this call blocks about a second; the 0
        // to 1 fraction is scaled and rounded half-up to two places, 0.45678 becoming 45.68.
        return NumberUtil.round(OshiUtil.getProcessor().getSystemCpuLoad(1000) * 100, 2).doubleValue();
    }

    public static Integer getCpuTemp() {
        return IntegratedOshiUtil.getCpuTemp();
    }

    public static double getMemoryOccupyRate() {
        GlobalMemory memory = OshiUtil.getMemory();
        // Used share is total minus available over total; 16 GB total with 4 GB available gives
        // 75.0.
        return NumberUtil.round((memory.getTotal() - memory.getAvailable()) * 100D / memory.getTotal(), 2).doubleValue();
    }

    public static String getMemoryCap() {
        return formatSize(OshiUtil.getMemory().getTotal());
    }

    /**
     * 各分区容量 {"C盘": "100 GB"}（Linux 为挂载点，如 {"/盘": "250 GB"}）
     */
    public static String getDiskCap() {
        Map<String, String> diskCap = new LinkedHashMap<>();
        // Each partition is keyed by partitionName, so mount C:\ becomes C盘, with its size text
        // from formatSize.
        IntegratedOshiUtil.getPartitionFileStores().forEach((mount, fs) -> diskCap.put(partitionName(mount), formatSize(fs.getTotalSpace())));
        return JSONUtil.toJsonStr(diskCap);
    }

    /**
     * 各分区使用率 {"C盘": "35.5%"}
     */
    public static String getDiskFree() {
        Map<String, String> diskUsage = new LinkedHashMap<>();
        // The value is the helper's usage percent with a percent sign appended.
        IntegratedOshiUtil.getPartitionFileStores().forEach((mount, fs) -> diskUsage.put(partitionName(mount), IntegratedOshiUtil.getUsagePercent(fs) + "%"));
        return JSONUtil.toJsonStr(diskUsage);
    }

    /**
     * 缓存项（键为 CollectItems 的 itemName）
     */
    public static Map<String, Object> buildFacilityAttrData() {
        // Unordered HashMap, unlike the ordered maps of the attribute builders; CPU frequency and
        // temperature are added only when the hardware reports them, the rest always.
        Map<String, Object> data = new HashMap<>();
        data.put(CollectItems.CPU_LOAD.getItemName(), getCpuLoad());
        Double cpuFrequency = IntegratedOshiUtil.getCpuFrequency();
        if (cpuFrequency != null) {
            data.put(CollectItems.CPU_FREQUENCY.getItemName(), cpuFrequency);
        }
        Integer cpuTemp = getCpuTemp();
        if (cpuTemp != null) {
            data.put(CollectItems.CPU_TEMP.getItemName(), cpuTemp);
        }
        data.put(CollectItems.MEMORY_OCCUPY_RATE.getItemName(), getMemoryOccupyRate());
        data.put(CollectItems.MEMORY_CAP.getItemName(), getMemoryCap());
        data.put(CollectItems.DISK_CAP.getItemName(), getDiskCap());
        data.put(CollectItems.DISK_FREE.getItemName(), getDiskFree());
        // Stores the driver list object as returned, not a JSON string.
        data.put(CollectItems.PnPDrivers.getItemName(), IntegratedOshiUtil.getPnPDrivers());
        return data;
    }

    /**
     * 规格属性
     */
    public static Map<String, Object> buildFacilityAttributesSpecifications() {
        // The insertion order of the puts below fixes the key order of the result.
        Map<String, Object> data = new LinkedHashMap<>();
        OperatingSystem os = OshiUtil.getOs();
        // Combines vendor, family and bitness, giving text of the form vendor family (64位).
        put(data, FacilityAttributes.OPERATING_SYSTEM_INFO, os.getManufacturer() + " " + os.getFamily() + " (" + os.getBitness() + "位)");
        put(data, FacilityAttributes.OPERATING_SYSTEM_VERSION, os.getVersionInfo().toString());
        CentralProcessor cpu = OshiUtil.getProcessor();
        Map<String, Object> cores = new LinkedHashMap<>();
        // Core counts become the details of CPU_NAME, whose summary is the processor's name.
        cores.put("核心数", cpu.getPhysicalProcessorCount());
        cores.put("逻辑处理器数", cpu.getLogicalProcessorCount());
        put(data, FacilityAttributes.CPU_NAME, FacilityAttrContent.builder().attrData(cpu.getProcessorIdentifier().getName())
                .attrDetails(FormatAttributesUtil.createFacilityAttrContentList(cores)).build());
        put(data, FacilityAttributes.CPU_BASE_SPEED, IntegratedOshiUtil.getCpuBaseSpeed());
        // The driver list is fetched once and filtered by class or name for the CPU, board,
        // network and camera entries.
        List<DriverInfo> drivers = IntegratedOshiUtil.getPnPDrivers();
        put(data, FacilityAttributes.CPU_DRIVER, joinDrivers(drivers, driver -> "PROCESSOR".equalsIgnoreCase(driver.getDeviceClass())));
        Baseboard board = OshiUtil.getSystem().getBaseboard();
        // Manufacturer and model pass through known and nulls are dropped before joining; if both
        // are dropped the empty text is skipped by put.
        put(data, FacilityAttributes.BOARD_TYPE, Arrays.asList(IntegratedOshiUtil.known(board.getManufacturer()), IntegratedOshiUtil.known(board.getModel()))
                .stream().filter(Objects::nonNull).collect(Collectors.joining(" ")));
        put(data, FacilityAttributes.BOARD_VERSION, IntegratedOshiUtil.known(board.getVersion()));
        put(data, FacilityAttributes.BOARD_DRIVER_INFO, joinDrivers(drivers, driver -> StrUtil.containsIgnoreCase(driver.getDeviceName(), "smbus")));
        put(data, FacilityAttributes.MEMORY_CAP, getMemoryCap());

        List<GraphicsCard> cards = IntegratedOshiUtil.getGraphicsCards();
        // With no reducer, records joins the card names with commas as the summary and keeps one
        // detail per card.
        put(data, FacilityAttributes.GPU_NAME, records(cards, GraphicsCard::getName, GraphicsCard::getName, null));
        put(data, FacilityAttributes.GPU_DRIVER_VERSION, records(cards, GraphicsCard::getName, card -> IntegratedOshiUtil.known(card.getVersionInfo()), null));
        put(data, FacilityAttributes.GPU_DRIVER_PROVIDER, records(cards, GraphicsCard::getName, card -> IntegratedOshiUtil.known(card.getVendor()), null));
        // VRAM is turned into whole megabytes and a zero size yields null, dropping that card; the
        // summary sums the rest, so cards of 4096 and 2048 MB give 6144.0.
        put(data, FacilityAttributes.GPU_RAM_TOTAL, records(cards, GraphicsCard::getName, card -> card.getVRam() > 0 ? card.getVRam() / (long) MB : null, FacilityAttrInfoBuildUtil::sum));

        List<NetworkIF> nets = IntegratedOshiUtil.getNetworkIFs();
        put(data, FacilityAttributes.NETWORK_MODEL_NAME, records(nets, NetworkIF::getName, NetworkIF::getDisplayName, null));
        put(data, FacilityAttributes.NETWORK_CLASSIFICATION, records(nets, NetworkIF::getName, net -> IntegratedOshiUtil.isWireless(net) ? "无线" : "有线", null));
        put(data, FacilityAttributes.NETWORK_MAC, records(nets, NetworkIF::getName, NetworkIF::getMacaddr, null));
        put(data, FacilityAttributes.NETWORK_DRIVER, records(nets, NetworkIF::getName, net -> IntegratedOshiUtil.getNetworkDriver(net, drivers), null));
        // Bits per second divided by 1,000,000 give Mbps, so a 1 Gbps link reports 1000; an
        // unknown speed of 0 is dropped, and the summary is the fastest link.
        put(data, FacilityAttributes.NETWORK_SPEED, records(nets, NetworkIF::getName, net -> net.getSpeed() > 0 ? net.getSpeed() / 1_000_000 : null, Math::max));
        put(data, FacilityAttributes.NETWORK_IPV4_ADDRESS, records(nets, NetworkIF::getName, net -> String.join(" ", net.getIPv4addr()), null));
        put(data, FacilityAttributes.NETWORK_SUBNET_MASK, records(nets, NetworkIF::getName, net -> Arrays.stream(net.getSubnetMasks())
                .filter(bits -> bits > 0 && bits <= 32).map(bits -> Ipv4Util.getMaskByMaskBit(bits)).collect(Collectors.joining(" ")), null));
        put(data, FacilityAttributes.NETWORK_GATEWAY, IntegratedOshiUtil.known(os.getNetworkParams().getIpv4DefaultGateway()));
        put(data, FacilityAttributes.CAMERA_DRIVERS, joinDrivers(drivers, driver -> StrUtil.equalsAnyIgnoreCase(driver.getDeviceClass(), "Camera", "Image")));

        List<HWDiskStore> disks = IntegratedOshiUtil.getDiskStores();
        Map<String, List<String>> partitions = IntegratedOshiUtil.getDiskStoresPartitionDetail();
        // Without cached SMART data an empty map is used, so disk type and protocol are simply
        // omitted.
        Map<String, String> smartInfos = ApplicationContext.getDiskSmartInfos() == null ? Collections.emptyMap() : ApplicationContext.getDiskSmartInfos();
        put(data, FacilityAttributes.DISK_MODEL, records(disks, HWDiskStore::getName, disk -> IntegratedOshiUtil.known(disk.getModel()), null));
        put(data, FacilityAttributes.DISK_SN, records(disks, HWDiskStore::getName, disk -> IntegratedOshiUtil.known(disk.getSerial()), null));
        put(data, FacilityAttributes.DISK_CAP, records(disks, HWDiskStore::getName, disk -> formatSize(disk.getSize()), null));
        // Looked up by disk name, which must match the names DiskSmartUtil used as keys.
        put(data, FacilityAttributes.DISK_TYPE, records(disks, HWDiskStore::getName, disk -> smartValue(smartInfos, disk, "diskType"), null));
        put(data, FacilityAttributes.DISK_PROTOCOL, records(disks, HWDiskStore::getName, disk -> smartValue(smartInfos, disk, "diskProtocol"), null));
        // A disk with no listed partitions gets an empty join and therefore no detail.
        put(data, FacilityAttributes.DISK_PARTITIONS, records(disks, HWDiskStore::getName,
                disk -> String.join(" ", partitions.getOrDefault(disk.getName(), Collections.emptyList())), null));
        return data;
    }

    /**
     * 运行属性
     */
    public static Map<String, Object> buildFacilityAttributesUsage() {
        Map<String, Object> data = new LinkedHashMap<>();
        // Missing frequency or temperature readings are null and skipped by put.
        put(data, FacilityAttributes.CPU_FREQUENCY, IntegratedOshiUtil.getCpuFrequency());
        put(data, FacilityAttributes.CPU_TEMP, getCpuTemp());
        put(data, FacilityAttributes.CPU_LOAD, getCpuLoad());
        Map<String, Integer> fans = IntegratedOshiUtil.getFanSpeeds();
        if (!fans.isEmpty()) {
            // The summary is the fastest fan in RPM, with one detail per fan.
            put(data, FacilityAttributes.BOARD_FAN, FacilityAttrContent.builder().attrData(Collections.max(fans.values()))
                    .attrDetails(FormatAttributesUtil.createFacilityAttrContentList(fans)).build());
        }
        put(data, FacilityAttributes.BOARD_TEMP, IntegratedOshiUtil.getBoardTemp());
        GlobalMemory memory = OshiUtil.getMemory();
        Map<String, String> memoryUsage = new LinkedHashMap<>();
        memoryUsage.put("已用", formatSize(memory.getTotal() - memory.getAvailable()));
        memoryUsage.put("可用", formatSize(memory.getAvailable()));
        put(data, FacilityAttributes.MEMORY_OCCUPY_RATE, FacilityAttrContent.builder().attrData(getMemoryOccupyRate())
                .attrDetails(FormatAttributesUtil.createFacilityAttrContentList(memoryUsage)).build());
        // Available bytes over GB, rounded to two places: 4,294,967,296 bytes gives 4.0.
        put(data, FacilityAttributes.MEMORY_AVAILABLE, NumberUtil.round(memory.getAvailable() / GB, 2).doubleValue());

        List<Map<String, String>> gpus = IntegratedOshiUtil.getNvidiaGpuUsage();
        // GPU readings arrive as string maps; number turns each into a Double or null, and null
        // drops that GPU from the item.
        Function<Map<String, String>, String> gpuName = gpu -> gpu.get("name");
        put(data, FacilityAttributes.GPU_TEMPERATURE, records(gpus, gpuName, gpu -> number(gpu.get("temperature")), Math::max));
        put(data, FacilityAttributes.GPU_FREQUENCY, records(gpus, gpuName, gpu -> number(gpu.get("clock")), Math::max));
        put(data, FacilityAttributes.GPU_RAM_TOTAL_USED, records(gpus, gpuName, gpu -> number(gpu.get("memoryUsed")), FacilityAttrInfoBuildUtil::sum));
        // Percent used is used over total times 100, so 2048 of 8192 gives 25.0; a non-numeric
        // field on either side drops the GPU.
        put(data, FacilityAttributes.GPU_RAM_TOTAL_USED_RATE, records(gpus, gpuName, gpu -> number(gpu.get("memoryUsed")) == null || number(gpu.get("memoryTotal")) == null
                ? null : NumberUtil.round(number(gpu.get("memoryUsed")) * 100 / number(gpu.get("memoryTotal")), 2).doubleValue(), Math::max));
        put(data, FacilityAttributes.GPU_RAM_LOAD, records(gpus, gpuName, gpu -> number(gpu.get("memoryLoad")), Math::max));

        // Blocks about a second while measuring network rates.
        buildNetworkUsage(data);

        Map<String, OSFileStore> stores = IntegratedOshiUtil.getPartitionFileStores();
        if (!stores.isEmpty()) {
            long used = stores.values().stream().mapToLong(IntegratedOshiUtil::getUsedSpace).sum();
            // Base is used plus usable space across partitions; 60 GB used and 40 GB usable give
            // 60.0 percent, and a zero base yields null so the percentage is left out.
            long base = used + stores.values().stream().mapToLong(OSFileStore::getUsableSpace).sum();
            put(data, FacilityAttributes.DISK_TOTAL_USAGE, NumberUtil.round(used / GB, 2).doubleValue());
            put(data, FacilityAttributes.DISK_TOTAL_USAGE_PERCENTAGE, base > 0 ? NumberUtil.round(used * 100D / base, 2).doubleValue() : null);
            // Picks the partition with the highest usage percent; its raw mount key, not the 盘
            // form, becomes the most-used name.
            Map.Entry<String, OSFileStore> mostUsed = Collections.max(stores.entrySet(),
                    (a, b) -> Double.compare(IntegratedOshiUtil.getUsagePercent(a.getValue()), IntegratedOshiUtil.getUsagePercent(b.getValue())));
            put(data, FacilityAttributes.DISK_MOST_USED_PARTITION, mostUsed.getKey());
            // The summary is that partition's percent; the details map each mount to its total,
            // used and percent.
            put(data, FacilityAttributes.DISK_PARTITION_DETAILS, FacilityAttrContent.builder()
                    .attrData(IntegratedOshiUtil.getUsagePercent(mostUsed.getValue()))
                    .attrDetails(stores.entrySet().stream().map(entry -> {
                        Map<String, Object> partition = new LinkedHashMap<>();
                        partition.put("总量", formatSize(entry.getValue().getTotalSpace()));
                        partition.put("已用", formatSize(IntegratedOshiUtil.getUsedSpace(entry.getValue())));
                        partition.put("使用率", IntegratedOshiUtil.getUsagePercent(entry.getValue()));
                        return FacilityAttrDetail.builder().recordId(entry.getKey()).value(partition).build();
                    }).collect(Collectors.toList()))
                    .build());
        }
        List<HWDiskStore> disks = IntegratedOshiUtil.getDiskStores();
        if (!disks.isEmpty()) {
            // Summed byte counters of all disks are divided into whole megabytes, truncating any
            // remainder.
            put(data, FacilityAttributes.DISK_TOTAL_READ_BYTES, disks.stream().mapToLong(HWDiskStore::getReadBytes).sum() / (long) MB);
            put(data, FacilityAttributes.DISK_TOTAL_WRITE_BYTES, disks.stream().mapToLong(HWDiskStore::getWriteBytes).sum() / (long) MB);
        }
        return data;
    }

    /**
     * 网卡运行数据：1秒内的收发速率（KB/s）、连接状态、无线信号
     */
    private static void buildNetworkUsage(Map<String, Object> data) {
        List<NetworkIF> nets = IntegratedOshiUtil.getNetworkIFs();
        if (nets.isEmpty()) {
            return;
        }
        // Counters and timestamp are snapshotted per adapter name before the wait; a repeated name
        // keeps its first snapshot.
        Map<String, long[]> before = nets.stream().collect(Collectors.toMap(NetworkIF::getName,
                net -> new long[]{net.getBytesSent(), net.getBytesRecv(), net.getTimeStamp()}, (a, b) -> a));
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and carries on, so the window may be shorter; the rate
            // uses measured timestamps, not the nominal second.
            Thread.currentThread().interrupt();
        }
        Map<String, Double> send = new HashMap<>();
        Map<String, Double> recv = new HashMap<>();
        nets.forEach(net -> {
            // Refreshes this adapter's counters in place; without it the deltas against the
            // snapshot would read zero.
            net.updateAttributes();
            long[] old = before.get(net.getName());
            // Elapsed time is floored at 1 ms so the division cannot be by zero; 2,048,000 bytes
            // sent over 1000 ms gives 2000.0 KB/s.
            double seconds = Math.max(net.getTimeStamp() - old[2], 1) / 1000D;
            send.put(net.getName(), NumberUtil.round((net.getBytesSent() - old[0]) / 1024D / seconds, 2).doubleValue());
            recv.put(net.getName(), NumberUtil.round((net.getBytesRecv() - old[1]) / 1024D / seconds, 2).doubleValue());
        });
        Function<NetworkIF, String> linkStatus = net -> net.getIfOperStatus() == NetworkIF.IfOperStatus.UP ? "UP" : "DOWN";
        // The summaries add all adapters' rates together.
        put(data, FacilityAttributes.NETWORK_REAL_TIME_RATE_SEND, records(nets, NetworkIF::getName, net -> send.get(net.getName()), FacilityAttrInfoBuildUtil::sum));
        put(data, FacilityAttributes.NETWORK_REAL_TIME_RATE_RECV, records(nets, NetworkIF::getName, net -> recv.get(net.getName()), FacilityAttrInfoBuildUtil::sum));
        put(data, FacilityAttributes.NETWORK_LINK_STATUS, records(nets, NetworkIF::getName, linkStatus::apply, null));
        put(data, FacilityAttributes.NETWORK_WIFI_SIGNAL, records(nets, NetworkIF::getName, IntegratedOshiUtil::getWifiSignal, null));
        Map<String, Object> running = new LinkedHashMap<>();
        nets.forEach(net -> {
            Map<String, Object> status = new LinkedHashMap<>();
            status.put("连接状态", linkStatus.apply(net));
            status.put("IPv4地址", String.join(" ", net.getIPv4addr()));
            status.put("发送速率", send.get(net.getName()));
            status.put("接收速率", recv.get(net.getName()));
            running.put(net.getName(), status);
        });
        // Details come from records per adapter; the summary is then replaced with the JSON text
        // of the whole status map.
        FacilityAttrContent networkRunning = records(nets, NetworkIF::getName, net -> running.get(net.getName()), null);
        if (Objects.nonNull(networkRunning)) {
            networkRunning.setAttrData(JSONUtil.toJsonStr(running));
            put(data, FacilityAttributes.NETWORK_RUNNING, networkRunning);
        }
    }

    /**
     * 每条记录一条明细；概要值：reducer 为空时连接各值，否则为各数值的合并（最大值/合计）。没有值返回 null
     */
    private static <T> FacilityAttrContent records(List<T> items, Function<T, String> recordId, Function<T, Object> value,
                                                   BinaryOperator<Double> reducer) {
        // Null or blank values give no detail, and with no details the whole item is null, so put
        // leaves it out.
        List<FacilityAttrDetail> details = new ArrayList<>();
        for (T item : items) {
            Object itemValue = value.apply(item);
            if (Objects.nonNull(itemValue) && StrUtil.isNotBlank(String.valueOf(itemValue))) {
                details.add(FacilityAttrDetail.builder().recordId(recordId.apply(item)).value(itemValue).build());
            }
        }
        if (details.isEmpty()) {
            return null;
        }
        // Numeric reduction reparses each value's text as a Double, so values must be numeric;
        // speeds 1000 and 100 under Math::max give 1000.0.
        Object attrData = reducer == null
                ? details.stream().map(detail -> String.valueOf(detail.getValue())).collect(Collectors.joining(", "))
                : details.stream().map(detail -> Double.valueOf(String.valueOf(detail.getValue()))).reduce(reducer).orElse(null);
        return FacilityAttrContent.builder().attrData(attrData).attrDetails(details).build();
    }

    private static Double sum(Double a, Double b) {
        // Rounds after each addition, so a long sum is rounded at every step.
        return NumberUtil.round(a + b, 2).doubleValue();
    }

    private static void put(Map<String, Object> data, FacilityAttributes attr, Object value) {
        // Null, or text that is blank once converted, is not stored, which keeps absent hardware
        // out of the map.
        if (Objects.nonNull(value) && StrUtil.isNotBlank(String.valueOf(value))) {
            data.put(attr.getItemName(), value);
        }
    }

    private static String joinDrivers(List<DriverInfo> drivers, Predicate<DriverInfo> filter) {
        // Keeps each matching driver's non-blank name once, in list order, joined by comma and
        // space.
        return drivers.stream().filter(filter).map(DriverInfo::getDeviceName).filter(StrUtil::isNotBlank).distinct().collect(Collectors.joining(", "));
    }

    private static String smartValue(Map<String, String> smartInfos, HWDiskStore disk, String key) {
        String info = smartInfos.get(disk.getName());
        // No entry, or one that is not a JSON object, gives null.
        return JSONUtil.isTypeJSONObject(info) ? JSONUtil.parseObj(info).getStr(key) : null;
    }

    private static Double number(String value) {
        // Anything NumberUtil.isNumber rejects gives null instead of an exception.
        return NumberUtil.isNumber(value) ? Double.valueOf(value) : null;
    }

    /**
     * 分区名：去掉 windows 盘符后的 :\ 再加“盘”
     */
    private static String partitionName(String mount) {
        // Only the :\ suffix is removed, so C:\ gives C盘 while / gives /盘 and /data gives /data盘.
        return StrUtil.replace(mount, ":\\", "") + "盘";
    }

    /**
     * 如 "23.5 GB"（不带千位分隔符，便于 DataSizeUtil.parse 解析）
     */
    private static String formatSize(long size) {
        // Removes the thousands separators DataSizeUtil may add, so 1,023 MB becomes 1023 MB.
        return StrUtil.removeAll(DataSizeUtil.format(size), ',');
    }
}

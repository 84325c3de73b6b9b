/*
 * Catalogs device attributes by key string, display name, unit and FacilityAttrDataType.
 * FacilityAttrInfoBuildUtil uses these keys for the specification and usage maps it builds, and
 * the data type picks trend or pie charts through FacilityAttrDataType's sets. Several keys, such
 * as cpuLoad and memoryCap, equal CollectItems keys, so cached and reported values share a name.
 * Lookup by key falls back to UNDEFINED rather than null.
 */
package com.dortavel.ipcbutlercommon.attributes.entity;

import static com.dortavel.ipcbutlercommon.attributes.entity.FacilityAttrDataType.DOUBLE;
import static com.dortavel.ipcbutlercommon.attributes.entity.FacilityAttrDataType.JSON;
import static com.dortavel.ipcbutlercommon.attributes.entity.FacilityAttrDataType.LONG;
import static com.dortavel.ipcbutlercommon.attributes.entity.FacilityAttrDataType.STRING;

import lombok.Getter;

/**
 * 设备属性：标识符(itemName)、名称(itemDesc)、单位、数据类型
 */
@Getter
public enum FacilityAttributes {
    OPERATING_SYSTEM_INFO("operatingSystemInfo", "操作系统", "", STRING),
    OPERATING_SYSTEM_VERSION("operatingSystemVersion", "操作系统版本", "", STRING),
    CPU_NAME("cpuName", "CPU名称", "", STRING),
    CPU_BASE_SPEED("cpuBaseSpeed", "CPU基准速度", "GHz", DOUBLE),
    CPU_DRIVER("cpuDriver", "CPU驱动", "", STRING),
    CPU_FREQUENCY("cpuFrequency", "CPU频率", "GHz", DOUBLE),
    /**
     * Whole degrees, since the usage builder stores the Integer from
     * IntegratedOshiUtil.getCpuTemp.
     */
    CPU_TEMP("cpuTemp", "CPU温度", "℃", LONG),
    CPU_LOAD("cpuLoad", "CPU负载", "%", DOUBLE),
    BOARD_TYPE("boardType", "主板型号", "", STRING),
    BOARD_VERSION("boardVersion", "主板版本", "", STRING),
    BOARD_DRIVER_INFO("boardDriverInfo", "主板驱动", "", STRING),
    BOARD_FAN("boardFan", "主板风扇转速", "RPM", LONG),
    BOARD_TEMP("boardTemp", "主板温度", "℃", DOUBLE),
    MEMORY_CAP("memoryCap", "内存总量", "", STRING),
    MEMORY_OCCUPY_RATE("memoryOccupyRate", "内存占用率", "%", DOUBLE),
    MEMORY_AVAILABLE("memoryAvailable", "可用内存", "GB", DOUBLE),
    GPU_NAME("gpuName", "GPU名称", "", STRING),
    GPU_DRIVER_VERSION("gpuDriverVersion", "GPU驱动版本", "", STRING),
    GPU_DRIVER_PROVIDER("gpuDriverProvider", "GPU驱动提供商", "", STRING),
    GPU_DRIVER_DESC("gpuDriverDesc", "GPU驱动描述", "", STRING),
    /**
     * Reported in whole megabytes: the builder divides VRAM bytes by 1,048,576 with integer
     * division, and its summary sums all cards.
     */
    GPU_RAM_TOTAL("gpuRamTotal", "GPU显存总量", "MB", LONG),
    GPU_RAM_DEDICATED("gpuRamDedicated", "GPU专用显存", "MB", LONG),
    GPU_RAM_SHARE("gpuRamShare", "GPU共享显存", "MB", LONG),
    GPU_RUNNING_NAME("gpuRunningName", "GPU运行名称", "", STRING),
    GPU_TEMPERATURE("gpuTemperature", "GPU温度", "℃", LONG),
    GPU_FREQUENCY("gpuFrequency", "GPU频率", "MHz", LONG),
    GPU_RAM_TOTAL_USED("gpuRamTotalUsed", "GPU显存已用", "MB", LONG),
    GPU_RAM_TOTAL_USED_RATE("gpuRamTotalUsedRate", "GPU显存使用率", "%", DOUBLE),
    GPU_RAM_DEDICATED_USED("gpuRamDedicatedUsed", "GPU专用显存已用", "MB", LONG),
    GPU_RAM_DEDICATED_USED_RATE("gpuRamDedicatedUsedRate", "GPU专用显存使用率", "%", DOUBLE),
    GPU_RAM_SHARE_USED("gpuRamShareUsed", "GPU共享显存已用", "MB", LONG),
    GPU_RAM_SHARE_USED_RATE("gpuRamShareUsedRate", "GPU共享显存使用率", "%", DOUBLE),
    GPU_RAM_LOAD("gpuRamLoad", "GPU显存负载", "%", DOUBLE),
    NETWORK_MODEL_NAME("networkModelName", "网卡型号", "", STRING),
    NETWORK_CLASSIFICATION("networkClassification", "网卡类型", "", STRING),
    NETWORK_MAC("networkMac", "网卡MAC地址", "", STRING),
    NETWORK_DRIVER("networkDriver", "网卡驱动", "", STRING),
    /**
     * Megabits per second from the adapter's bit rate divided by 1,000,000, so 1,000,000,000
     * becomes 1000; the summary is the fastest adapter.
     */
    NETWORK_SPEED("networkSpeed", "网卡速率", "Mbps", LONG),
    NETWORK_DHCP_ENABLED("networkDhcpEnabled", "DHCP", "", STRING),
    NETWORK_IPV4_ADDRESS("networkIpv4Address", "IPv4地址", "", STRING),
    NETWORK_SUBNET_MASK("networkSubnetMask", "子网掩码", "", STRING),
    NETWORK_GATEWAY("networkGateway", "默认网关", "", STRING),
    NETWORK_REAL_TIME_RATE_SEND("networkRealTimeRateSend", "实时发送速率", "KB/s", DOUBLE),
    NETWORK_REAL_TIME_RATE_RECV("networkRealTimeRateRecv", "实时接收速率", "KB/s", DOUBLE),
    NETWORK_LINK_STATUS("networkLinkStatus", "网络连接状态", "", STRING),
    NETWORK_WIFI_SIGNAL("networkWifiSignal", "WiFi信号", "", STRING),
    /**
     * JSON type because its summary is the JSON text of every adapter's status map, with one
     * detail per adapter.
     */
    NETWORK_RUNNING("networkRunning", "网络运行状态", "", JSON),
    CAMERA_DRIVERS("cameraDrivers", "摄像头驱动", "", STRING),
    DISK_MODEL("diskModel", "硬盘型号", "", STRING),
    DISK_SN("diskSn", "硬盘序列号", "", STRING),
    DISK_CAP("diskCap", "硬盘容量", "", STRING),
    DISK_TYPE("diskType", "硬盘类型", "", STRING),
    DISK_PROTOCOL("diskProtocol", "硬盘协议", "", STRING),
    DISK_PARTITIONS("diskPartitions", "硬盘分区", "", STRING),
    DISK_TOTAL_USAGE("diskTotalUsage", "硬盘已用总量", "GB", DOUBLE),
    DISK_TOTAL_USAGE_PERCENTAGE("diskTotalUsagePercentage", "硬盘总使用率", "%", DOUBLE),
    DISK_MOST_USED_PARTITION("diskMostUsedPartition", "使用率最高的分区", "", STRING),
    /**
     * Summary is the usage percent of the fullest partition, which is why the unit is % and the
     * type DOUBLE; the details hold per-partition maps of total, used and percent.
     */
    DISK_PARTITION_DETAILS("diskPartitionDetails", "分区详情", "%", DOUBLE),
    /**
     * Cumulative reads of all disks, summed and cut down to whole megabytes.
     */
    DISK_TOTAL_READ_BYTES("diskTotalReadBytes", "硬盘读取总量", "MB", LONG),
    DISK_TOTAL_WRITE_BYTES("diskTotalWriteBytes", "硬盘写入总量", "MB", LONG),
    /**
     * Fallback for unknown keys; its empty key and JSON type mark a value with no catalog entry.
     */
    UNDEFINED("", "", "", JSON);

    private final String itemName;
    private final String itemDesc;
    private final String dataUnit;
    private final FacilityAttrDataType dataType;

    FacilityAttributes(String itemName, String itemDesc, String dataUnit, FacilityAttrDataType dataType) {
        this.itemName = itemName;
        this.itemDesc = itemDesc;
        this.dataUnit = dataUnit;
        this.dataType = dataType;
    }

    /**
     * Returns the first constant whose key equals the identifier exactly; UNDEFINED itself is
     * skipped so an empty identifier cannot match its blank key, and null or unknown identifiers
     * return UNDEFINED, never null.
     */
    public static FacilityAttributes getCollectItemByIdentifier(String identifier) {
        for (FacilityAttributes attr : values()) {
            if (attr != UNDEFINED && attr.itemName.equals(identifier)) {
                return attr;
            }
        }
        return UNDEFINED;
    }
}

/*
 * Reads hardware facts through OSHI. Where OSHI has no value, it falls back to Linux sysfs and
 * procfs files or to external commands (PowerShell, nvidia-smi, netsh), and turns a missing value
 * into null, an empty collection or an omitted entry. Every method is static and keeps no state,
 * so each call queries the machine again. The partition methods build on each other:
 * getDiskStoresPartitionDetail maps disks to mount points, getPartitionFileStores picks the file
 * stores for those mount points, and getUsedSpace and getUsagePercent compute figures from a
 * store. On Windows, getNetworkDriver searches the list that getPnPDrivers builds.
 */
package com.dortavel.ipcbutlercommon.attributes.utils;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.system.oshi.OshiUtil;

import com.dortavel.ipcbutlercommon.attributes.entity.DriverInfo;
import com.dortavel.ipcbutlercommon.common.CommandExecutionUtil;
import com.dortavel.ipcbutlercommon.context.ApplicationContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import oshi.hardware.CentralProcessor;
import oshi.hardware.GraphicsCard;
import oshi.hardware.HWDiskStore;
import oshi.hardware.HWPartition;
import oshi.hardware.NetworkIF;
import oshi.software.os.OSFileStore;

/**
 * 基于 OSHI 的硬件信息读取（Windows、Linux 相同），机器没有的值返回 null/空
 */
public class IntegratedOshiUtil {

    private static final Logger log = LoggerFactory.getLogger(IntegratedOshiUtil.class);

    /**
     * known() compares against this after trimming and ignoring case, so " Unknown " is also
     * treated as missing.
     */
    private static final String UNKNOWN = "unknown";

    /**
     * One output line per signed driver that has a device class, with class, name, friendly name
     * and version joined by '|'. getPnPDrivers keeps only lines that split into exactly four
     * parts, so a '|' inside any field drops that driver.
     */
    private static final String PNP_DRIVER_PS = "Get-CimInstance Win32_PnPSignedDriver | Where-Object { $_.DeviceClass } | "
            + "ForEach-Object { $_.DeviceClass + '|' + $_.DeviceName + '|' + $_.FriendlyName + '|' + $_.DriverVersion }";

    /**
     * Keys are the first two hex digits (the base class) of a sysfs PCI class value. Any base
     * class not listed here is reported as "PCI".
     */
    private static final Map<String, String> PCI_CLASSES = Map.of("01", "HDC", "02", "NET", "03", "DISPLAY",
            "04", "MEDIA", "06", "SYSTEM", "0c", "USB");

    private IntegratedOshiUtil() {
    }

    /**
     * @return 未知值（空白或 unknown）转为 null
     */
    public static String known(String value) {
        // Null, blank and "unknown" in any case, with surrounding spaces, give null. Any other
        // value comes back trimmed, e.g. "  Intel  " -> "Intel".
        return StrUtil.isBlank(value) || StrUtil.equalsIgnoreCase(StrUtil.trim(value), UNKNOWN) ? null : StrUtil.trim(value);
    }

    /**
     * CPU 当前频率（GHz），取不到当前频率时用最大频率/标称频率，都没有返回 null
     */
    public static Double getCpuFrequency() {
        CentralProcessor processor = OshiUtil.getProcessor();
        // Only positive per-core readings are averaged, so cores reporting 0 or -1 do not pull the
        // mean down. Example: {3.2e9, 0, 2.8e9} -> 3.0e9. With no positive reading, orElse(0)
        // routes to the base speed.
        double freq = Arrays.stream(processor.getCurrentFreq()).filter(f -> f > 0).average().orElse(0);
        if (freq <= 0) {
            return getCpuBaseSpeed();
        }
        // Converts Hz to GHz rounded to two decimals, e.g. 2_456_000_000 -> 2.46.
        return NumberUtil.round(freq / 1_000_000_000D, 2).doubleValue();
    }

    /**
     * CPU 基准速度（GHz），没有返回 null
     */
    public static Double getCpuBaseSpeed() {
        CentralProcessor processor = OshiUtil.getProcessor();
        // The vendor-advertised frequency is preferred and the maximum frequency is used when it
        // is not positive. Null results only when both are zero or negative.
        long freq = processor.getProcessorIdentifier().getVendorFreq();
        if (freq <= 0) {
            freq = processor.getMaxFreq();
        }
        return freq > 0 ? NumberUtil.round(freq / 1_000_000_000D, 2).doubleValue() : null;
    }

    /**
     * CPU 温度（℃），没有传感器返回 null
     */
    public static Integer getCpuTemp() {
        double temp = OshiUtil.getSensors().getCpuTemperature();
        // Readings outside the open range 0 to 150 count as no sensor: 0.0 -> null, while 47.6 ->
        // 48.
        return temp > 0 && temp < 150 ? (int) Math.round(temp) : null;
    }

    /**
     * 风扇转速：boardFan1..n -> RPM，没有风扇传感器时为空
     */
    public static Map<String, Integer> getFanSpeeds() {
        // Keys are numbered from 1 in sensor order, e.g. {1200, 900} -> boardFan1=1200,
        // boardFan2=900. An empty array gives an empty map.
        int[] speeds = OshiUtil.getSensors().getFanSpeeds();
        Map<String, Integer> fans = new LinkedHashMap<>();
        for (int index = 0; index < speeds.length; index++) {
            fans.put("boardFan" + (index + 1), speeds[index]);
        }
        return fans;
    }

    /**
     * 主板温度（Linux ACPI 温区），没有返回 null
     */
    public static Double getBoardTemp() {
        // The listing runs on every OS, but Windows returns null before any zone is read. A
        // missing thermal directory also gives null.
        File[] zones = new File("/sys/class/thermal").listFiles((dir, name) -> name.startsWith("thermal_zone"));
        if (ApplicationContext.isWindows() || zones == null) {
            return null;
        }
        for (File zone : zones) {
            // Only zones whose type is exactly "acpitz" are used, and the first one with a
            // positive reading wins.
            if ("acpitz".equals(readLine(new File(zone, "type")))) {
                // The temp file holds millidegrees. A missing or non-numeric value gives null, and
                // the loop moves on to the next zone.
                Double milli = NumberUtil.isNumber(readLine(new File(zone, "temp"))) ? Double.valueOf(readLine(new File(zone, "temp"))) : null;
                if (milli != null && milli > 0) {
                    // Example: 45500 -> 45.5 °C, rounded to one decimal.
                    return NumberUtil.round(milli / 1000, 1).doubleValue();
                }
            }
        }
        return null;
    }

    /**
     * 物理硬盘 -> 其已挂载分区（Windows 如 C:\，Linux 为挂载点，整盘作文件系统时为该挂载点），没有挂载分区的硬盘不列出
     */
    public static Map<String, List<String>> getDiskStoresPartitionDetail() {
        // Local file stores only. They are used twice: to find whole-disk volumes and to confirm
        // that a mount point is really mounted.
        List<OSFileStore> fileStores = OshiUtil.getOs().getFileSystem().getFileStores(true);
        Map<String, List<String>> detail = new LinkedHashMap<>();
        for (HWDiskStore disk : OshiUtil.getHardware().getDiskStores()) {
            List<String> mounts = new ArrayList<>();
            // Mount points that the disk's partitions report.
            disk.getPartitions().stream().map(HWPartition::getMountPoint).filter(StrUtil::isNotBlank).forEach(mounts::add);
            // Adds file stores whose volume is the disk itself, which covers a disk formatted with
            // no partition table.
            fileStores.stream().filter(fs -> StrUtil.equals(fs.getVolume(), disk.getName())).map(OSFileStore::getMount).forEach(mounts::add);
            // Duplicates are removed, and any point that no file store mounts is dropped. A disk
            // left with nothing is not added to the map.
            List<String> mounted = mounts.stream().distinct()
                    .filter(mount -> fileStores.stream().anyMatch(fs -> StrUtil.equals(fs.getMount(), mount)))
                    .collect(Collectors.toList());
            if (!mounted.isEmpty()) {
                detail.put(disk.getName(), mounted);
            }
        }
        return detail;
    }

    /**
     * 硬盘分区的文件系统：挂载点 -> 文件系统
     */
    public static Map<String, OSFileStore> getPartitionFileStores() {
        // All mount points of all physical disks, flattened into one list.
        List<String> mounts = getDiskStoresPartitionDetail().values().stream().flatMap(List::stream).collect(Collectors.toList());
        Map<String, OSFileStore> stores = new LinkedHashMap<>();
        // Stores with zero total size are skipped. putIfAbsent keeps the first store when several
        // share a mount point.
        OshiUtil.getOs().getFileSystem().getFileStores(true).stream()
                .filter(fs -> mounts.contains(fs.getMount()) && fs.getTotalSpace() > 0)
                .forEach(fs -> stores.putIfAbsent(fs.getMount(), fs));
        return stores;
    }

    /**
     * 分区已用字节（总量 - 空闲）
     */
    public static long getUsedSpace(OSFileStore fs) {
        // Used bytes, which include any space reserved for the system, since free counts reserved
        // space and usable does not.
        return fs.getTotalSpace() - fs.getFreeSpace();
    }

    /**
     * 分区使用率%（与 df 相同：已用 / (已用 + 可用)）
     */
    public static double getUsagePercent(OSFileStore fs) {
        long used = getUsedSpace(fs);
        // The denominator is used + usable, not total. Example: total 100, free 20, usable 15 ->
        // used 80, base 95, 84.21%. A base of zero or less returns 0.
        long base = used + fs.getUsableSpace();
        return base <= 0 ? 0D : NumberUtil.round(used * 100D / base, 2).doubleValue();
    }

    public static List<HWDiskStore> getDiskStores() {
        // Disks whose reported size is zero or less are left out.
        return OshiUtil.getHardware().getDiskStores().stream().filter(disk -> disk.getSize() > 0).collect(Collectors.toList());
    }

    /**
     * 显卡（名称未知的不算）
     */
    public static List<GraphicsCard> getGraphicsCards() {
        // Cards whose name is blank or "unknown" are dropped.
        return OshiUtil.getHardware().getGraphicsCards().stream().filter(card -> known(card.getName()) != null).collect(Collectors.toList());
    }

    /**
     * NVIDIA 显卡运行数据（nvidia-smi）：每卡 name,temperature,clock,memoryUsed,memoryTotal,memoryLoad；没有则为空
     */
    public static List<Map<String, String>> getNvidiaGpuUsage() {
        // The order matches the fields in --query-gpu, so each CSV column maps to the key at the
        // same index.
        String[] keys = {"name", "temperature", "clock", "memoryUsed", "memoryTotal", "memoryLoad"};
        return CommandExecutionUtil.executeCommand(5, "nvidia-smi",
                        "--query-gpu=name,temperature.gpu,clocks.gr,memory.used,memory.total,utilization.memory",
                        "--format=csv,noheader,nounits").stream()
                .map(line -> StrUtil.splitTrim(line, ","))
                .filter(parts -> parts.size() == keys.length && NumberUtil.isNumber(parts.get(1)))
                .map(parts -> {
                    Map<String, String> gpu = new LinkedHashMap<>();
                    for (int index = 0; index < keys.length; index++) {
                        gpu.put(keys[index], parts.get(index));
                    }
                    return gpu;
                }).collect(Collectors.toList());
    }

    /**
     * 物理网卡
     */
    public static List<NetworkIF> getNetworkIFs() {
        // false asks OSHI to leave out local interfaces. Adapters whose MAC address is blank or
        // "unknown" are also removed.
        return OshiUtil.getHardware().getNetworkIFs(false).stream()
                .filter(net -> known(net.getMacaddr()) != null)
                .collect(Collectors.toList());
    }

    /**
     * 网卡驱动：Linux 取 sysfs 中绑定的驱动，Windows 取同名即插即用设备的驱动版本
     */
    public static String getNetworkDriver(NetworkIF net, List<DriverInfo> drivers) {
        if (ApplicationContext.isWindows()) {
            // On Windows the match is a NET-class driver whose device name equals the adapter's
            // display name exactly. The first match's version is returned, or null if none
            // matches.
            return drivers.stream().filter(driver -> "NET".equalsIgnoreCase(driver.getDeviceClass())
                            && StrUtil.equals(driver.getDeviceName(), net.getDisplayName()))
                    .map(DriverInfo::getDriverVersion).findFirst().orElse(null);
        }
        // On Linux the result is the name the device's driver symlink resolves to, or null when
        // the device has no bound driver.
        return driverName(new File("/sys/class/net/" + net.getName() + "/device"));
    }

    /**
     * 是否无线网卡
     */
    public static boolean isWireless(NetworkIF net) {
        // ifType 71 is the IANA type for IEEE 802.11. On Linux a wireless subdirectory under the
        // interface marks a wireless adapter.
        return ApplicationContext.isWindows() ? net.getIfType() == 71 : new File("/sys/class/net/" + net.getName() + "/wireless").exists();
    }

    /**
     * 无线信号：Linux 取 /proc/net/wireless 的链路质量，Windows 取 netsh 的信号；非无线返回 null
     */
    public static String getWifiSignal(NetworkIF net) {
        if (!isWireless(net)) {
            return null;
        }
        if (!ApplicationContext.isWindows()) {
            // Example /proc/net/wireless line: "wlan0: 0000   54.  -56. ...". The text after the
            // colon splits into parts[0]="0000" and parts[1]="54.", giving "54/70". Null results
            // when the file or the interface line is missing.
            return FileUtil.exist("/proc/net/wireless") ? FileUtil.readUtf8Lines("/proc/net/wireless").stream()
                    .filter(line -> StrUtil.trim(line).startsWith(net.getName() + ":"))
                    .map(line -> StrUtil.splitTrim(StrUtil.subAfter(line, ":", false), " "))
                    .filter(parts -> parts.size() > 1)
                    .map(parts -> StrUtil.removeSuffix(parts.get(1), ".") + "/70")
                    .findFirst().orElse(null) : null;
        }
        // netsh prints one block per interface. inBlock records whether the latest
        // physical-address line contained this adapter's MAC, so the first Signal line after it
        // belongs to this adapter. English and Chinese labels are both matched.
        boolean inBlock = false;
        for (String line : CommandExecutionUtil.executeWinCommandWaitTimeout("netsh wlan show interfaces", 3)) {
            if (StrUtil.containsAnyIgnoreCase(line, "Physical address", "物理地址")) {
                inBlock = StrUtil.containsIgnoreCase(line, net.getMacaddr());
            } else if (inBlock && StrUtil.containsAnyIgnoreCase(line, "Signal", "信号")) {
                return StrUtil.trim(StrUtil.subAfter(line, ":", false));
            }
        }
        return null;
    }

    /**
     * 即插即用设备驱动：Windows 取 Win32_PnPSignedDriver，Linux 取 /sys/bus/pci 与 /sys/bus/usb 下绑定了驱动的设备
     */
    public static List<DriverInfo> getPnPDrivers() {
        List<DriverInfo> drivers = new ArrayList<>();
        if (ApplicationContext.isWindows()) {
            // Column values that are blank or "unknown" become null for friendly name and version.
            // Device class and name are kept as printed.
            for (String line : CommandExecutionUtil.executeCommand(60, "powershell", "-NoProfile", "-Command", PNP_DRIVER_PS)) {
                List<String> parts = StrUtil.split(line, '|');
                if (parts.size() == 4) {
                    drivers.add(DriverInfo.builder().deviceClass(parts.get(0)).deviceName(parts.get(1)).friendlyName(known(parts.get(2)))
                            .driverVersion(known(parts.get(3))).build());
                }
            }
            // distinct uses the equals that Lombok @Data generates, so rows with all four fields
            // equal collapse into one.
            return drivers.stream().distinct().collect(Collectors.toList());
        }
        // PCI devices are listed only when they have a bound driver and a class value of at least
        // two hex digits after "0x". deviceName holds the driver name, and friendlyName is the
        // slot plus vendor and device ids, e.g. "0000:00:1f.6 [abcd:1234]".
        for (File device : listFiles("/sys/bus/pci/devices")) {
            String driver = driverName(device);
            String pciClass = StrUtil.removePrefix(readLine(new File(device, "class")), "0x");
            if (driver != null && pciClass != null && pciClass.length() >= 2) {
                drivers.add(DriverInfo.builder().deviceClass(PCI_CLASSES.getOrDefault(pciClass.substring(0, 2), "PCI"))
                        .deviceName(driver)
                        .friendlyName(device.getName() + " [" + StrUtil.removePrefix(readLine(new File(device, "vendor")), "0x")
                                + ":" + StrUtil.removePrefix(readLine(new File(device, "device")), "0x") + "]")
                        .build());
            }
        }
        // Every USB entry with a product file is listed. The manufacturer file, when present,
        // becomes the friendly name.
        for (File device : listFiles("/sys/bus/usb/devices")) {
            String product = readLine(new File(device, "product"));
            if (product == null) {
                continue;
            }
            // 接口类别 0e 为视频设备（摄像头）
            boolean camera = Arrays.stream(listFiles(device.getPath()))
                    .anyMatch(sub -> "0e".equals(readLine(new File(sub, "bInterfaceClass"))));
            drivers.add(DriverInfo.builder().deviceClass(camera ? "Camera" : "USB").deviceName(product)
                    .friendlyName(readLine(new File(device, "manufacturer"))).build());
        }
        return drivers;
    }

    /**
     * Resolves the driver symlink and returns its last path component. Null results when the link
     * is absent or cannot be resolved.
     */
    private static String driverName(File device) {
        File driver = new File(device, "driver");
        try {
            return driver.exists() ? driver.getCanonicalFile().getName() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static File[] listFiles(String path) {
        // listFiles gives null when the path is missing or is not a directory. The empty array
        // lets callers loop without a check.
        File[] files = new File(path).listFiles();
        return files == null ? new File[0] : files;
    }

    private static String readLine(File file) {
        try {
            // Reads the whole file as UTF-8 and trims it. Blank content, a path that is not a
            // regular file, or any read error gives null, and errors are logged at debug level
            // only.
            return file.isFile() ? StrUtil.trimToNull(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : null;
        } catch (Exception e) {
            log.debug("read {} error: {}", file, e.getMessage());
            return null;
        }
    }
}

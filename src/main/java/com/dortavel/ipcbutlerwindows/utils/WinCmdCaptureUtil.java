/*
 * Collects hardware and network attributes on a Windows host by running console commands (wmic,
 * ver, systeminfo, netsh, dxdiag) and parsing their text or XML output. The command-based
 * collectors run through CommandExecutionUtil with a short timeout, split lines on runs of
 * whitespace or on colons, and wrap results in FacilityAttrContent: attrData holds a summary and
 * attrDetails holds per-device FacilityAttrDetail entries. The graphics methods share one XML file
 * under the application path, so writeWinGraphicsCardInfo has to run before
 * getWinGraphicsCardInfo, which otherwise returns an empty list. Label matching accepts both
 * English and Chinese text. Several methods return null, an empty string or the UNKNOWN marker
 * instead of throwing.
 */
package com.dortavel.ipcbutlerwindows.utils;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.XmlUtil;

import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;
import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrDetail;
import com.dortavel.ipcbutlercommon.common.entity.attr.board.BoardDriverInfo;
import com.dortavel.ipcbutlercommon.common.entity.attr.cpu.CpuDriver;
import com.dortavel.ipcbutlercommon.common.entity.wmi.DriverInfo;
import com.dortavel.ipcbutlercommon.common.utils.CommandExecutionUtil;
import com.dortavel.ipcbutlercommon.common.utils.DataDealUtils;
import com.dortavel.ipcbutlercommon.common.utils.OshiUtils;
import com.dortavel.ipcbutlercommon.common.utils.WaitUtil;
import com.dortavel.ipcbutlercommon.context.ApplicationContext;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import oshi.hardware.NetworkIF;

/**
 * @description: Windows 命令采集 工具类
 */
public class WinCmdCaptureUtil {


    private static final Logger log = LoggerFactory.getLogger(WinCmdCaptureUtil.class);

    private static final String CPU_INFO = "wmic path Win32_Processor get MaxClockSpeed,DeviceID,name";
    /**
     * Any output line containing one of these words, compared case-insensitively, is treated as
     * the wmic header row and dropped by the CPU parsers.
     */
    private static final String[] CPU_INFO_HEADER = new String[]{"MaxClockSpeed", "DeviceID", "name"};
    /**
     * Returned by the OS and BIOS version readers when the command output is missing or cannot be
     * parsed.
     */
    private static final String UNKNOWN = "unknown";

    private static final String EMPTY_STRING = "";
    private static final String VER = "ver";

    private static final String SYSTEMINFO = "systeminfo";
    private static final String BOARD_DRIVER_VERSION = "wmic path Win32_PnPSignedDriver where \"DeviceName like '%SMBus%'\" get Description,DriverProviderName,DriverVersion";

    private static final String NETSH_WLAN_SHOW_INTERFACES = "netsh wlan show interfaces";

    /**
     * The trailing spaces let the quoted output path be appended directly to form the full dxdiag
     * command.
     */
    private static final String WIN_DX_DIAG_OUT_XML = "dxdiag /dontskip /whql:off /x  ";

    /**
     * Built once at class load from the application path; writeWinGraphicsCardInfo writes this
     * file and getWinGraphicsCardInfo reads it back.
     */
    private static final String GPU_XML_FILE_PATH = ApplicationContext.getAppPath() + File.separator + "graphicsInfo-" + ".xml";

    public static final String WMIC_CSPRODUCT_GET_UUID = "wmic csproduct get UUID";

    private static final String NETSH_MBN_SHOW_INTERFACES = "netsh mbn show interfaces";

    /**
     * Returns null when no data rows come back; otherwise attrData joins all CPU names with ", "
     * and attrDetails keys each name by its DeviceID.
     */
    public static FacilityAttrContent getCpuName() {
        List<String> infos = CommandExecutionUtil.executeWinCommandWaitTimeout(CPU_INFO, 3L);
        StringBuilder attrData = new StringBuilder();
        List<FacilityAttrDetail> cpuNames = infos.stream()
                .filter(info -> StrUtil.isNotEmpty(info) && !StrUtil.containsAnyIgnoreCase(info, CPU_INFO_HEADER))
                .map(info -> {
                    // Columns are split on runs of two or more spaces so that single spaces inside
                    // a CPU name stay intact; index 0 is read as DeviceID, index 1 as
                    // MaxClockSpeed and index 2 as Name.
                    String[] parts = info.split("\\s{2,}");
                    //DeviceID
                    String cpuId = parts[0];
                    //Name
                    String cpuName = StrUtil.trim(parts[2]);
                    // The builder is appended from inside the map lambda, so the summary keeps row
                    // order because the stream is sequential.
                    attrData.append(cpuName).append(", ");
                    return FacilityAttrDetail.builder()
                            .recordId(cpuId)
                            .value(cpuName)
                            .build();
                })
                .collect(Collectors.toList());
        log.debug("cpuNames: {}", cpuNames);
        if (CollectionUtil.isEmpty(cpuNames)) {
            return null;
        }
        // The empty check above guarantees at least one trailing ", " exists, so removing the last
        // two characters gives, for two rows A and B, the text "A, B".
        return FacilityAttrContent.builder()
                .attrData(attrData.delete(attrData.length() - 2, attrData.length()).toString())
                .attrDetails(cpuNames)
                .build();
    }

    /**
     * Runs the wmic query once and walks its rows twice: once for per-CPU details and once for the
     * largest speed used as attrData.
     */
    public static FacilityAttrContent getCpuBaseSpeed() {
        List<String> infos = CommandExecutionUtil.executeWinCommandWaitTimeout(CPU_INFO, 3L);
        List<FacilityAttrDetail> cpuBaseSpeeds = infos.stream()
                .filter(info -> StrUtil.isNotEmpty(info) && !StrUtil.containsAnyIgnoreCase(info, CPU_INFO_HEADER))
                .map(info -> {
                    // MaxClockSpeed is divided by 1000 and rounded half-up to two decimals, so
                    // 2904 becomes 2.90; a non-numeric column throws NumberFormatException out of
                    // this method.
                    String[] parts = info.split("\\s{2,}");
                    //DeviceID
                    String cpuId = parts[0];
                    //MaxClockSpeed
                    double cpuBaseSpeed = new BigDecimal(Long.parseLong(parts[1]))
                            .divide(new BigDecimal(1000), 2, RoundingMode.HALF_UP)
                            .doubleValue();

                    // A speed of zero is reported as the text OFF, so the detail value can be
                    // either a String or a Double.
                    return FacilityAttrDetail.builder()
                            .recordId(cpuId)
                            .value(cpuBaseSpeed == 0 ? "OFF" : cpuBaseSpeed)
                            .build();
                })
                .collect(Collectors.toList());

        // Takes the highest speed across all CPUs, e.g. rows 2904 and 3600 give 3.6; with no data
        // rows the summary falls back to 0.0.
        Double attrData = infos.stream()
                .filter(info -> StrUtil.isNotEmpty(info) && !StrUtil.containsAnyIgnoreCase(info, CPU_INFO_HEADER))
                .map(info -> {
                    String[] parts = info.split("\\s{2,}");
                    //MaxClockSpeed
                    return new BigDecimal(Long.parseLong(parts[1]))
                            .divide(new BigDecimal(1000), 2, RoundingMode.HALF_UP)
                            .doubleValue();
                })
                .max(Double::compare)
                .orElse(0.0);

        log.debug("cpuBaseSpeeds: {}", cpuBaseSpeeds);
        return FacilityAttrContent.builder()
                .attrData(attrData)
                .attrDetails(cpuBaseSpeeds)
                .build();
    }

    /**
     * Pairs each CPU row with driver records from Win32PnPSignedDriver.getDriverInfo("PROCESSOR")
     * by comparing trimmed friendly names against the trimmed CPU name.
     */
    public static FacilityAttrContent getCpuDriver() {
        List<DriverInfo> cpuDriverInfos = Win32PnPSignedDriver.getDriverInfo("PROCESSOR");
        List<String> infos = CommandExecutionUtil.executeWinCommandWaitTimeout(CPU_INFO, 3L);
        StringBuilder attrData = new StringBuilder();
        List<FacilityAttrDetail> attrDetails = infos.stream()
                .filter(info -> StrUtil.isNotEmpty(info) && !StrUtil.containsAnyIgnoreCase(info, CPU_INFO_HEADER))
                .map(info -> {
                    String[] parts = info.split("\\s{2,}");
                    //DeviceID
                    String cpuId = parts[0];
                    //Name
                    String cpuName = StrUtil.trim(parts[2]);
                    // Only the first matching driver is used, so several CPUs with the same name
                    // all report that one driver.
                    Optional<DriverInfo> driverInfoOptional = cpuDriverInfos.stream()
                            .filter(driver -> StrUtil.equals(StrUtil.trim(driver.getFriendlyName()), cpuName))
                            .findFirst();
                    if (driverInfoOptional.isPresent()) {
                        DriverInfo cpuDriverInfo = driverInfoOptional.get();
                        attrData.append(cpuDriverInfo.getDriverVersion()).append(", ");
                        return FacilityAttrDetail.builder().recordId(cpuId)
                                .value(CpuDriver.builder()
                                        .cpuDriverVersion(cpuDriverInfo.getDriverVersion())
                                        .cpuDriverDesc(cpuDriverInfo.getDeviceName())
                                        .cpuDriverProvider(cpuDriverInfo.getDriverProviderName())
                                        .build())
                                .build();
                    }
                    // CPUs without a matching driver yield null here and are dropped by the next
                    // filter, so attrDetails can be shorter than the number of CPUs or empty.
                    return null;
                })
                .filter(ObjectUtil::isNotNull)
                .collect(Collectors.toList());

        // 没有匹配到任何驱动时不截取末尾分隔符
        return FacilityAttrContent.builder()
                .attrData(attrData.length() < 2 ? attrData.toString()
                        : attrData.delete(attrData.length() - 2, attrData.length()).toString())
                .attrDetails(attrDetails)
                .build();
    }

    /**
     * attrData is a build string or UNKNOWN; attrDetails is left unset.
     */
    public static FacilityAttrContent buildWinOsVersion() {
        return FacilityAttrContent.builder()
                .attrData(getWinOsVersion())
                .build();
    }

    private static String getWinOsVersion() {
        List<String> infos = CommandExecutionUtil.executeWinCommandWaitTimeout(VER, 3L);
        // At least two lines are needed because the version is read from the second line of ver
        // output.
        if (CollectionUtil.isEmpty(infos) || infos.size() < 2) {
            return UNKNOWN;
        }
        try {
            // 取第二行按空白拆分后的第四段作为内部版本号
            String line = infos.get(1);
            // For a second line whose whitespace-separated tokens are A B [X 10.0.19045.3803], the
            // fourth token with its bracket removed gives 10.0.19045.3803; a shorter line throws
            // and is logged as UNKNOWN.
            String[] versionParts = line.split("\\s+");
            String buildNumber = versionParts[3].trim().replace("]", "");
            return buildNumber;
        } catch (Exception e) {
            log.error("获取操作系统内部版本号报错：", e);
            return UNKNOWN;
        }
    }

    public static FacilityAttrContent buildBiosVersion() {
        return FacilityAttrContent.builder()
                .attrData(getWinBiosVersion())
                .build();
    }

    /**
     * Scans systeminfo output for the first line labelled with the English or Chinese BIOS version
     * caption; a missing line or any exception yields UNKNOWN.
     */
    private static String getWinBiosVersion() {
        try {
            List<String> infos = CommandExecutionUtil.executeWinCommandWaitTimeout(SYSTEMINFO, 3L);
            Optional<String> optional = infos.stream().filter(s -> StrUtil.containsAnyIgnoreCase(s, "BIOS 版本", "BIOS Version"))
                    .findFirst();
            if (!optional.isPresent()) {
                return UNKNOWN;
            }
            String str = optional.get();
            //BIOS 版本: <版本信息>
            String[] split = str.split(":");
            // Only the text between the first and second colon is returned, trimmed.
            return split[1].trim();
        } catch (Exception e) {
            log.error("获取主板BIOS版本报错：", e);
            return UNKNOWN;
        }
    }

    /**
     * Uses the untimed command variant and returns the first trimmed line that is neither blank
     * nor the UUID header, or null when there is no such line.
     */
    public static String getBiosSerialNumber() {
        List<String> biosSerialNumberList = CommandExecutionUtil.executeWinCommand(WMIC_CSPRODUCT_GET_UUID);
        if (CollUtil.isEmpty(biosSerialNumberList)) {
            return null;
        }
        List<String> filteredList = biosSerialNumberList.stream()
                .map(String::trim)  // 去除前后的空白字符
                .filter(s -> !s.isEmpty() && !"UUID".equals(s))  // 过滤空行和"UUID"
                .collect(Collectors.toList());
        if (CollUtil.isEmpty(filteredList)) {
            return null;
        }
        return filteredList.get(0);
    }


    /**
     * Returns null when the driver row can't be read; otherwise attrData is the version and the
     * single detail carries the whole BoardDriverInfo.
     */
    public static FacilityAttrContent buildBoardDriverVersion() {
        BoardDriverInfo boardDriverInfo = getWinBoardDriverVersion();
        if (boardDriverInfo == null) {
            return null;
        }
        return FacilityAttrContent.builder()
                .attrData(boardDriverInfo.getBoardDriverVersion())
                .attrDetails(Collections.singletonList(FacilityAttrDetail.builder().value(boardDriverInfo).build()))
                .build();
    }

    private static BoardDriverInfo getWinBoardDriverVersion() {
        try {
//Description                            DriverProviderName  DriverVersion
//SMBus                                  Intel               10.27.34.01
            List<String> infos = CommandExecutionUtil.executeWinCommandWaitTimeout(BOARD_DRIVER_VERSION, 3L);
            // The third output line is taken as the data row; output with fewer lines throws,
            // which the catch turns into null.
            String originalString = infos.get(2);
            String[] parts = originalString.split("\\s{2,}");
            // A row that splits into fewer than three columns (description, provider, version) is
            // treated as no driver.
            if (parts.length < 3) {
                return null;
            }
            return BoardDriverInfo.builder()
                    .boardDriverVersion(parts[2])
                    .boardDriverDesc(parts[0])
                    .boardDriverProvider(parts[1])
                    .build();
        } catch (Exception e) {
            log.error("获取主板驱动版本信息报错：", e);
            return null;
        }
    }

    /**
     * Returns "ssid:signal" for the wireless interface whose block mentions this adapter's MAC
     * address, or an empty string when the command gives nothing or no block matches.
     */
    public static String getWinNetworkWifiSignal(NetworkIF net) {
        List<String> list = CommandExecutionUtil.executeWinCommandWaitTimeout(NETSH_WLAN_SHOW_INTERFACES, 2L);
        if (CollUtil.isEmpty(list)) {
            return EMPTY_STRING;
        }
        // 按“名称/Name”行把每个无线接口拆成一组，再按网卡物理地址找到对应接口，取其 SSID 和信号
        List<List<String>> wifiList = CommandExecutionUtil.splitList(list.stream().filter(
                        s -> (!StrUtil.containsAnyIgnoreCase(s, "系统上有", "interfaces on the system") && StrUtil.isNotBlank(s))
                )
                .collect(Collectors.toList()), "\\s*(名称|Name)\\s*:\\s*");
        for (int i = 0; i < wifiList.size(); i++) {
            List<String> wifi = wifiList.get(i);
            // The MAC is matched as a case-insensitive substring of any line in the block, so the
            // format from OSHI has to appear as-is in the netsh text.
            if (wifi.stream().anyMatch(s -> StrUtil.containsAnyIgnoreCase(s, net.getMacaddr()))) {
                String signalLine = wifi.stream().filter(s -> StrUtil.containsAnyIgnoreCase(s, "信号", "Signal")).findFirst()
                        .orElse("");
                String ssidLine = wifi.stream().filter(s -> StrUtil.containsAnyIgnoreCase(s, "SSID")).findFirst().orElse("");
                String wifiSignal = "";
                String wifiSsid = "";
                if (StrUtil.isNotBlank(signalLine)) {
                    // Only text after the first colon and before any second colon is kept; the
                    // first line in the block containing SSID is used, whichever SSID-named line
                    // that is.
                    wifiSignal = signalLine.split(":")[1].trim();
                }
                if (StrUtil.isNotBlank(ssidLine)) {
                    wifiSsid = ssidLine.split(":")[1].trim();
                }
                // Either part can be empty, e.g. a block with a signal but no SSID line gives
                // ":80%".
                return wifiSsid + ":" + wifiSignal;
            }
        }
        return EMPTY_STRING;
    }


    /**
     * Measures throughput by reading the counter, sleeping one second, then reading the counter of
     * the same adapter found again by MAC; the rate itself comes from DataDealUtils.calculateRate.
     */
    public static Double getBytesRecvOrSend(NetworkIF net, boolean recv) {
        long bytesOld = recv ? net.getBytesRecv() : net.getBytesSent();
        long currentTimeMillisOld = System.currentTimeMillis();
        try {
            // The calling thread blocks for a full second on every call; an interrupt is rethrown
            // as an unchecked RuntimeException.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // The adapter list is fetched again and matched by MAC, case-insensitively, to get a newer
        // counter value than the one held by the passed-in object.
        List<NetworkIF> networkIFs = OshiUtils.getPhysicalNetwork();
        NetworkIF netNew = networkIFs.stream()
                .filter(networkIF -> StrUtil.equalsIgnoreCase(networkIF.getMacaddr(), net.getMacaddr())).findFirst().orElse(null);
        //如果中间网卡取消了, 则netNew为空,重新开启也是一个新的.
        long bytesNew;
        if (ObjectUtil.isNull(netNew)) {
            // An adapter that disappeared during the wait is given a zero byte count for the
            // second sample.
            bytesNew = 0;
        } else {
            bytesNew = recv ? netNew.getBytesRecv() : netNew.getBytesSent();
        }
        long currentTimeMillisNew = System.currentTimeMillis();
        // Elapsed time comes from the two wall-clock readings, so it is at least the one second
        // slept.
        return DataDealUtils.calculateRate(bytesOld, bytesNew, currentTimeMillisOld, currentTimeMillisNew);
    }


    // 提取目标值的方法
    public static String extractValue(String input) {
        // 检查输入是否包含"Physical Address"或"物理地址"
        if (input.contains("Physical Address") || input.contains("物理地址")) {
            //Physical Address. . . . . . . . . : XX-XX-XX-XX-XX-XX
            String[] parts = input.split(":");
            // The value after the first colon is used; for a physical address, dashes become
            // colons, so AA-BB-CC-DD-EE-FF becomes AA:BB:CC:DD:EE:FF, while the DHCP branch
            // returns its value only trimmed.
            if (parts.length > 1) {
                return parts[1].trim().replace("-", ":"); // 返回提取的值
            }
        }
        // 检查输入是否包含"DHCP Enabled"或"DHCP 已启用"
        else if (input.contains("DHCP 已启用") || input.contains("DHCP Enabled")) {
            //DHCP Enabled. . . . . . . . . . . : Yes
            String[] parts = input.split(":");
            if (parts.length > 1) {
                return parts[1].trim(); // 返回提取的值
            }
        }
        // Also reached when a matching label has no colon after it.
        return null; // 如果都不匹配，则返回null
    }

    /**
     * 获取windows显卡信息
     */
    public static List<Map<String, String>> getWinGraphicsCardInfo() {

        // Reads the file written by writeWinGraphicsCardInfo; when it does not exist an empty list
        // is returned without running dxdiag.
        File xmlFile = FileUtil.file(GPU_XML_FILE_PATH);
        List<Map<String, String>> graphicsCardsList = new ArrayList<>();
        if (xmlFile.exists()) {
            Document docResult = XmlUtil.readXML(xmlFile);
            // Each child of the DisplayDevices element is handed to buildGraphicsCardsList, which
            // decides whether it becomes a card entry.
            Node graphicsCards = XmlUtil.getNodeByXPath("//DxDiag/DisplayDevices", docResult);
            NodeList childNodes = graphicsCards.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++) {
                Node node = childNodes.item(i);
                buildGraphicsCardsList(graphicsCardsList, node);
            }
            log.debug("dxdiag 解析显卡 信息:{} ", graphicsCardsList);

        }
        return graphicsCardsList;
    }

    /**
     * Converts one display device node to a map and appends it to the list only when its ChipType
     * is present and not Unknown; other nodes add nothing.
     */
    public static void buildGraphicsCardsList(List<Map<String, String>> graphicsCardsList, Node node) {
        Map<String, Object> displayDevice = XmlUtil.xmlToMap(node);
        String cardName = (String) displayDevice.get("CardName");
        String chipType = (String) displayDevice.get("ChipType"); // chipType 为 Unknown 说明可能为虚拟显卡
        // 根据chipType判断是否为虚拟显卡
        log.debug("获取到的 显示设备信息: {}，chipType：{}", cardName, chipType);
        Map<String, String> graphicsCard = new HashMap<>();
        if (chipType != null && !"Unknown".equals(chipType)) {
            graphicsCard.put("gpuDeviceName", cardName);
            // The card name fills both the device name and the driver description keys, and every
            // value is stored as a String.
            graphicsCard.put("gpuDriverDescription", cardName);
            graphicsCard.put("gpuDeviceKey", (String) displayDevice.get("DeviceKey"));
            graphicsCard.put("gpuDriverProviderName", (String) displayDevice.get("Manufacturer"));
            graphicsCard.put("gpuDriverVersion", (String) displayDevice.get("DriverVersion"));

            // 分别处理sharedRamMB和videoRamMB的解析

            graphicsCard.put("gpuShareRamMB", parseGpuMemory(displayDevice, "SharedMemory"));
            // Each memory figure goes through parseGpuMemory, so "1024 MB" is stored as "1024".
            graphicsCard.put("gpuVideoRamMB", parseGpuMemory(displayDevice, "DisplayMemory"));
            graphicsCard.put("gpuDedicatedRamMB", parseGpuMemory(displayDevice, "DedicatedMemory"));

            graphicsCardsList.add(graphicsCard);
        }

    }

    private static String parseGpuMemory(Map<String, Object> displayDevice, String memoryType) {
        try {
            // Removes the MB suffix and surrounding whitespace; the result stays a String and is
            // not converted to a number.
            return StrUtil.toString(displayDevice.get(memoryType))
                    .replace("MB", "")
                    .trim();
        } catch (NumberFormatException e) {
            log.error("parse gpu memory  error, memoryType: {}, value: {}", memoryType, displayDevice.get(memoryType));
            return "0";
        }
    }


    /**
     * 通过 dxdiag 将windows显卡相关信息写入XML文件
     */
    public static void writeWinGraphicsCardInfo() {
        // Any previous output is deleted first, with a one-second pause, so a file that exists
        // afterwards comes from this run.
        File xmlFile = FileUtil.file(GPU_XML_FILE_PATH);
        if (xmlFile.exists()) {
            FileUtil.del(xmlFile);
            WaitUtil.waitMilli(1000);
        }
        int timeoutSeconds = 15;
        // 执行命令，将dxdiag的输出保存到XML文件中
        try {
            // The output path is wrapped in quotes so that spaces in the application path stay
            // part of one argument.
            CommandExecutionUtil.executeWinCommandWaitTimeout(WIN_DX_DIAG_OUT_XML + "\"" + GPU_XML_FILE_PATH + "\"", timeoutSeconds);
            if (!xmlFile.exists()) {
                // If the file is still missing after the command returns, the thread sleeps
                // another 15 seconds and then returns without checking again.
                Thread.sleep(timeoutSeconds * 1000);
            }
        } catch (Exception e) {
            // 捕获并记录异常，这里使用了log.error记录错误信息
            log.error("执行命令 [{}] 出错 {}", WIN_DX_DIAG_OUT_XML + GPU_XML_FILE_PATH, e.getMessage());
        }

    }

    /**
     * Returns null when netsh gives no output; otherwise a list, possibly empty, with one
     * "name:signal" entry for each interface that reports a signal.
     */
    public static List<FacilityAttrDetail> getNetworkMobileSignals() {
        List<String> infos = CommandExecutionUtil.executeWinCommandWaitTimeout(NETSH_MBN_SHOW_INTERFACES, 2L);
        if (CollUtil.isEmpty(infos)) {
            log.warn("Failed to obtain mobile network signal.");
            return null;
        }
        // 解析移动信息获取网络以及信号
        // 每个移动宽带接口以“名称/Name”行开头，取其名称和信号
        List<Map<String, String>> mobileInfos = parseMobileInfo(infos);
        List<FacilityAttrDetail> networkList = new ArrayList<>();
        for (int i = 0; i < mobileInfos.size(); i++) {
            Map<String, String> mobileInfo = mobileInfos.get(i);
            // English keys are tried first and Chinese keys are used when the English value is
            // blank.
            String name = mobileInfo.get("Name");
            if (StrUtil.isBlank(name)) {
                name = mobileInfo.get("名称");
            }
            String mobileSignal = mobileInfo.get("Signal");
            if (StrUtil.isBlank(mobileSignal)) {
                mobileSignal = mobileInfo.get("信号");
            }
            if (StrUtil.isNotBlank(mobileSignal)) {
                // The record id uses the group index, so ids skip numbers when a group without a
                // signal is left out.
                networkList.add(FacilityAttrDetail.builder()
                        .recordId("network" + i)
                        .value(name + ":" + mobileSignal)
                        .build());
            }
        }
        return networkList;

    }

    /**
     * Turns each group from splitGroup into a key-to-value map built from its "key : value" lines.
     */
    private static List<Map<String, String>> parseMobileInfo(List<String> infos) {
        List<Map<String, String>> mobileInfoList = new ArrayList<>();
        List<List<String>> mobileInfos = splitGroup(infos);
        for (List<String> mobileInfo : mobileInfos) {
            Map<String, String> mobileInfoMap = new HashMap<>();
            for (String line : mobileInfo) {
                // Skip lines that don't contain the ':' separator
                String[] parts = line.split(":", 2);
                // Splitting at the first colon only keeps values that contain colons whole; a key
                // that repeats in one group keeps its last value.
                if (parts.length > 1) {
                    String key = parts[0].trim();
                    String value = parts[1].trim();
                    mobileInfoMap.put(key, value);
                }
            }
            mobileInfoList.add(mobileInfoMap);
        }
        return mobileInfoList;
    }

    // 拆分组的方法
    private static List<List<String>> splitGroup(List<String> inputList) {
        // Starts a new group at each line whose trimmed text begins with Name or the Chinese name
        // label; lines before the first such line form their own leading group.
        List<List<String>> result = new ArrayList<>();
        List<String> currentGroup = new ArrayList<>();
        // 遍历输入列表中的每个元素
        for (String line : inputList) {
            // 检查当前行是否以"Name"或"名称"开头
            if (line.trim().startsWith("Name") || line.trim().startsWith("名称")) {
                // 如果当前组不为空，则将其添加到结果列表中
                if (!currentGroup.isEmpty()) {
                    // A copy is stored because currentGroup is cleared and reused for the next
                    // group.
                    result.add(new ArrayList<>(currentGroup));
                }
                // 清空当前组，准备开始新的组
                currentGroup.clear();
            }
            // 将当前行添加到当前组中
            currentGroup.add(line);
        }
        // 处理最后一个组，如果它不为空
        if (!currentGroup.isEmpty()) {
            // The last group is added without copying since nothing clears it afterwards.
            result.add(currentGroup);
        }
        // 返回分组后的结果
        return result;
    }


}

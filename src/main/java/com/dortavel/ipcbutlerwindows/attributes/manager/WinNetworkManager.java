/*
 * Collects per-adapter network attributes on Windows from the physical adapters returned by
 * OshiUtils.getPhysicalNetwork(), and merges in driver data, a custom name-to-type mapping and
 * parsed "ipconfig /all" output. Each attribute method walks the adapters in list order and builds
 * one FacilityAttrDetail per adapter. It also builds an aggregate attrData, which is either a ",
 * "-joined string or a maximum across adapters. Record ids are either the adapter MAC or the
 * NETWORK item name followed by the adapter's position. Most methods log a warning and return null
 * when no physical adapter is found.
 */
package com.dortavel.ipcbutlerwindows.attributes.manager;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.text.StrBuilder;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.setting.Setting;
import cn.hutool.system.oshi.OshiUtil;

import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;
import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrDetail;
import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttributes;
import com.dortavel.ipcbutlercommon.common.entity.attr.network.NetworkDriver;
import com.dortavel.ipcbutlercommon.common.utils.CommandExecutionUtil;
import com.dortavel.ipcbutlercommon.common.utils.OshiUtils;
import com.dortavel.ipcbutlercommon.context.ApplicationContext;
import com.dortavel.ipcbutlerframe.attributes.manager.def.NetworkManager;
import com.dortavel.ipcbutlerwindows.utils.Win32PnPSignedDriver;
import com.dortavel.ipcbutlerwindows.utils.WinCmdCaptureUtil;
import com.google.common.util.concurrent.AtomicDouble;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

import oshi.hardware.NetworkIF;
import oshi.software.os.NetworkParams;

@Component
@Slf4j
public class WinNetworkManager extends NetworkManager {
    /**
     * Captures everything between an outer pair of square brackets, the form produced by
     * Arrays.toString.
     */
    private static final Pattern IP_V4_PATTERN = Pattern.compile("^\\[(.*)\\]$");

    /**
     * Matches a bracketed run of digits such as "[24]", used on the Arrays.toString form of the
     * subnet prefix lengths.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("\\[(\\d+)\\]");


    @Override
    public FacilityAttrContent getNetworkModelName() {
        // One detail per physical adapter, keyed by MAC address, with the adapter display name as
        // its value.
        var physicalNetwork = OshiUtils.getPhysicalNetwork();
        if (CollUtil.isEmpty(physicalNetwork)) {
            log.warn("获取的物理网卡数量为0");
            return null;
        }

        // Every display name is followed by ", ", so trimming the last two characters below leaves
        // a plain joined list; the empty-list return above guarantees the buffer has at least that
        // suffix.
        var attrData = new StringBuilder();
        var attrDetails = physicalNetwork.stream().map(nwIF -> {
            String macAddr = nwIF.getMacaddr();
            String modelName = nwIF.getDisplayName();
            attrData.append(modelName).append(", ");
            return FacilityAttrDetail.builder().recordId(macAddr).value(modelName).build();
        }).collect(Collectors.toList());

        return FacilityAttrContent.builder()
                .attrData(attrData.delete(attrData.length() - 2, attrData.length()))
                .attrDetails(attrDetails)
                .build();
    }

    @Override
    public FacilityAttrContent getNetworkClassification() {
        var physicalNetwork = OshiUtils.getPhysicalNetwork();
        if (CollUtil.isEmpty(physicalNetwork)) {
            log.warn("获取的物理网卡数量为0");
            return null;
        }
        // The file is read again on each call; its "net" group maps a substring of an adapter
        // display name to a network type label.
        final var setting = new Setting("custom.setting");
        final var netTypeMapping = setting.getMap("net");

        var attrData = new StringBuilder();
        var attrDetails = physicalNetwork.stream().map(nwIF -> {
            String macAddr = nwIF.getMacaddr();
            String modelName = nwIF.getDisplayName();
            // The first mapping whose key occurs in the display name wins, so the map's iteration
            // order decides overlaps; with no match the type is the empty string, which still
            // lands in attrData.
            var netType = netTypeMapping.entrySet().stream()
                    .filter(typeMapping -> StrUtil.contains(modelName, typeMapping.getKey()))
                    .map(Map.Entry::getValue).findFirst().orElse("");

            attrData.append(netType).append(", ");

            return FacilityAttrDetail.builder().recordId(macAddr).value(netType).build();
        }).collect(Collectors.toList());

        return FacilityAttrContent.builder()
                .attrData(attrData.delete(attrData.length() - 2, attrData.length()))
                .attrDetails(attrDetails)
                .build();
    }

    @Override
    public FacilityAttrContent getNetworkMac() {
        // There is no empty check here: with no adapters the joined string is simply empty rather
        // than the result being null.
        var physicalNetwork = OshiUtils.getPhysicalNetwork();

        return FacilityAttrContent.builder().attrData(physicalNetwork.stream()
                .map(NetworkIF::getMacaddr).collect(Collectors.joining(", "))).build();
    }


    @Override
    public FacilityAttrContent getNetworkDriver() {
        var physicalNetwork = OshiUtils.getPhysicalNetwork();
        // Driver records of the "NET" class, matched to adapters below by an exact device-name to
        // display-name comparison.
        var driverInfos = Win32PnPSignedDriver.getDriverInfo("NET");

        var attrData = new StringBuilder();
        var attrDetails = physicalNetwork.stream().map(nwIF -> {
                    String macAddr = nwIF.getMacaddr();
                    String modelName = nwIF.getDisplayName();

                    var nwIFDriver = driverInfos.stream()
                            .filter(driver -> StrUtil.equals(driver.getDeviceName(), modelName))
                            .findFirst().orElse(null);

                    // Adapters with no matching driver produce null and are filtered out, so the
                    // detail list may hold fewer entries than there are adapters.
                    if (Objects.nonNull(nwIFDriver)) {
                        attrData.append(nwIFDriver.getDriverVersion()).append(", ");

                        return FacilityAttrDetail.builder().recordId(macAddr)
                                .value(NetworkDriver.builder().networkDriverVersion(nwIFDriver.getDriverVersion())
                                        .networkDriverDesc(nwIFDriver.getDeviceName())
                                        .networkDriverProviderName(nwIFDriver.getDriverProviderName())
                                        .build()).build();
                    }
                    return null;
                }).filter(ObjectUtil::isNotNull)
                .collect(Collectors.toList());

        // The trailing ", " is trimmed only when at least one driver matched, because only then
        // was anything appended.
        if (CollectionUtil.isNotEmpty(attrDetails)) {
            return FacilityAttrContent.builder()
                    .attrData(attrData.delete(attrData.length() - 2, attrData.length()))
                    .attrDetails(attrDetails)
                    .build();
        }
        return null;
    }

    @Override
    public FacilityAttrContent getNetworkSpeed() {
        List<NetworkIF> networkIFs = OshiUtils.getPhysicalNetwork();
        if (CollUtil.isEmpty(networkIFs)) {
            log.warn("获取的物理网卡数量为0");
            return null;
        }

        // The counters are atomics because lambdas can only capture effectively final variables;
        // the stream is sequential, so the index follows list order.
        AtomicInteger index = new AtomicInteger(0);
        AtomicInteger attrData = new AtomicInteger(0);
        var attrDetails = networkIFs.stream().map(net -> {
            String networkName = StrBuilder.create(FacilityAttributes.NETWORK.getItemName(),
                    StrUtil.toString(index.get())).toString();
            // OSHI reports speed in bits per second, so dividing by 1,000,000 gives whole Mbps;
            // for example 1,000,000,000 becomes 1000.
            int networkSpeed = (int) (net.getSpeed() / 1000000);

            // attrData ends as the highest speed among all adapters, not a sum; with speeds 100
            // and 1000 it is 1000.
            attrData.set(Math.max(attrData.get(), networkSpeed));
            index.addAndGet(1);
            return FacilityAttrDetail.builder()
                    .recordId(networkName)
                    .value(networkSpeed)
                    .build();
        }).collect(Collectors.toList());

        return FacilityAttrContent.builder().attrData(attrData.get()).attrDetails(attrDetails)
                .build();
    }


    @Override
    public FacilityAttrContent getNetworkDhcpEnabled() {
        List<NetworkIF> networkIFs = OshiUtils.getPhysicalNetwork();
        if (CollUtil.isEmpty(networkIFs)) {
            log.warn("获取的物理网卡数量为0");
            return null;
        }

        AtomicInteger index = new AtomicInteger(0);
        var attrData = new StringBuilder();
        var attrDetails = networkIFs.stream().map(net -> {
            String networkName = StrBuilder.create(FacilityAttributes.NETWORK.getItemName(),
                            StrUtil.toString(index.get())).toString();

            // Each adapter call re-runs the ipconfig parsing, so the command is executed once per
            // adapter.
            String winIpDhcpIsEnabled = getWinIpDhcpIsEnabled(net);
            attrData.append(winIpDhcpIsEnabled).append(", ");
            index.addAndGet(1);
            return FacilityAttrDetail.builder().recordId(networkName).value(winIpDhcpIsEnabled).build();
        }).collect(Collectors.toList());

        return FacilityAttrContent.builder().attrData(attrData.delete(attrData.length() - 2, attrData.length()))
                .attrDetails(attrDetails)
                .build();
    }


    /**
     * Looks up the adapter's MAC case-insensitively among the parsed ipconfig addresses and maps a
     * "是" or "Yes" DHCP value to "DHCP" and any other value to "手动". It returns "unknown" when no
     * address matches, which also covers non-Windows hosts and a failed or empty command result.
     */
    private static String getWinIpDhcpIsEnabled(NetworkIF net) {
        Map<String, String> resultMap = getIpDhcpIsEnabledMap();
        for (var key : resultMap.keySet()) {
            if (StrUtil.equalsIgnoreCase(key, net.getMacaddr())) {
                return StrUtil.equalsAnyIgnoreCase(resultMap.get(key), "是", "Yes") ? "DHCP" : "手动";
            }
        }
        return "unknown";
    }


    /**
     * Parses "ipconfig /all" output into a map of physical address to DHCP-enabled value,
     * relying on each address line being followed by its DHCP line.
     */
    private static Map<String, String> getIpDhcpIsEnabledMap() {
        // On non-Windows hosts no command runs and the map ends up empty.
        List<String> executed = ApplicationContext.isWindows() ?
                CommandExecutionUtil.executeWinCommandWaitTimeout("ipconfig /all", 3L)
                : Collections.emptyList();

        // Only address and DHCP lines survive the filter, in output order, and each is reduced to
        // its value part.
        List<String> list = executed.stream()
                .filter(s -> StrUtil.containsAnyIgnoreCase(s, "DHCP Enabled", "DHCP 已启用", "Physical Address", "物理地址"))
                .map(WinCmdCaptureUtil::extractValue)
                .collect(Collectors.toList());

        // Even positions are keys and the following odd positions their values; for example [A,
        // Yes, B, No] gives range 0..3, indices 0 and 2, and so {A=Yes, B=No}. A trailing unpaired
        // entry is dropped, an empty or one-element list yields an empty map, and a repeated
        // address keeps its first value.
        return IntStream.range(0,
                        list.size() - 1)
                .filter(i -> i % 2 == 0)
                .boxed()
                .collect(Collectors.toMap(i -> list.get(i),
                        i -> list.get(i + 1),
                        (v1, v2) -> v1,
                        LinkedHashMap::new));
    }


    @Override
    public FacilityAttrContent getNetworkIpv4Address() {
        List<NetworkIF> networkIFs = OshiUtils.getPhysicalNetwork();
        if (CollUtil.isEmpty(networkIFs)) {
            log.warn("获取的物理网卡数量为0");
            return null;
        }

        AtomicInteger index = new AtomicInteger(0);
        var attrData = new StringBuilder();
        var attrDetails = networkIFs.stream().map(net -> {
            String networkName = StrBuilder.create(FacilityAttributes.NETWORK.getItemName(),
                            StrUtil.toString(index.get())).toString();

            String networkIpv4Address = extractIpAddress(Arrays.toString(net.getIPv4addr()));
            attrData.append(networkIpv4Address).append(", ");
            index.addAndGet(1);
            return FacilityAttrDetail.builder().recordId(networkName).value(networkIpv4Address).build();
        }).collect(Collectors.toList());

        return FacilityAttrContent.builder().attrData(attrData.delete(attrData.length() - 2, attrData.length()))
                .attrDetails(attrDetails)
                .build();
    }

    /**
     * Strips the surrounding brackets. An empty array ("[]") gives the empty string, and input
     * without brackets, such as the "null" that Arrays.toString returns for a null array, gives
     * null.
     */
    private String extractIpAddress(String ipAddressString) {
        Matcher matcher = IP_V4_PATTERN.matcher(ipAddressString);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    @Override
    public FacilityAttrContent getNetworkSubnetMask() {
        List<NetworkIF> networkIFs = OshiUtils.getPhysicalNetwork();
        if (CollUtil.isEmpty(networkIFs)) {
            log.warn("获取的物理网卡数量为0");
            return null;
        }

        AtomicInteger index = new AtomicInteger(0);
        var attrData = new StringBuilder();
        var attrDetails = networkIFs.stream().map(net -> {
            String networkName = StrBuilder.create(FacilityAttributes.NETWORK.getItemName(),
                            StrUtil.toString(index.get())).toString();
            // The prefix lengths are turned into text like "[24]", reduced to 24 and then passed
            // to convertToDecimal.
            var networkSubnetMask = CommandExecutionUtil.convertToDecimal(extractSubnetMaskLength(Arrays.toString(net.getSubnetMasks())));
            attrData.append(networkSubnetMask).append(", ");
            index.addAndGet(1);
            return FacilityAttrDetail.builder().recordId(networkName).value(networkSubnetMask).build();
        }).collect(Collectors.toList());

        return FacilityAttrContent.builder().attrData(attrData.delete(attrData.length() - 2, attrData.length()))
                .attrDetails(attrDetails)
                .build();

    }

    /**
     * Returns the prefix length only when exactly one value is present: "[24]" yields 24, while
     * "[24, 16]" or "[]" yields -1.
     */
    private int extractSubnetMaskLength(String input) {
        Matcher matcher = NUMBER_PATTERN.matcher(input);
        if (matcher.find()) {
            return Integer.parseInt(matcher.group(1));
        }
        return -1;
    }

    @Override
    public FacilityAttrContent getNetworkGateway() {
        List<NetworkIF> networkIFs = OshiUtils.getPhysicalNetwork();
        if (CollUtil.isEmpty(networkIFs)) {
            log.warn("获取的物理网卡数量为0");
            return null;
        }


        // The default gateway is a host-wide OS setting, so every adapter below reports the same
        // value.
        NetworkParams networkParams = OshiUtil.getOs().getNetworkParams();
        AtomicInteger index = new AtomicInteger(0);
        var attrData = new StringBuilder();
        var attrDetails = networkIFs.stream().map(net -> {
            String networkName = StrBuilder.create(FacilityAttributes.NETWORK.getItemName(),
                            StrUtil.toString(index.get())).toString();

            String ipv4DefaultGateway = networkParams.getIpv4DefaultGateway();
            attrData.append(ipv4DefaultGateway).append(", ");
            index.addAndGet(1);
            return FacilityAttrDetail.builder().recordId(networkName).value(ipv4DefaultGateway).build();
        }).collect(Collectors.toList());

        return FacilityAttrContent.builder().attrData(attrData.delete(attrData.length() - 2, attrData.length()))
                .attrDetails(attrDetails)
                .build();
    }

    @Override
    public FacilityAttrContent getNetworkRealTimeRateSend() {
        List<NetworkIF> networkIFs = OshiUtils.getPhysicalNetwork();
        if (CollUtil.isEmpty(networkIFs)) {
            log.warn("获取的物理网卡数量为0");
            return null;
        }

        AtomicInteger index = new AtomicInteger(0);
        AtomicDouble attrData = new AtomicDouble(0);
        var attrDetails = networkIFs.stream().map(net -> {
            String networkName = StrBuilder.create(FacilityAttributes.NETWORK.getItemName(),
                            StrUtil.toString(index.get())).toString();

            // The false flag selects the send direction; the matching receive method passes true.
            Double networkRealTimeRateSend = WinCmdCaptureUtil.getBytesRecvOrSend(net, false);
            // As with speed, attrData keeps the largest rate seen across adapters, starting from
            // 0.
            attrData.set(Math.max(attrData.get(), networkRealTimeRateSend));
            index.addAndGet(1);
            return FacilityAttrDetail.builder().recordId(networkName).value(networkRealTimeRateSend).build();
        }).collect(Collectors.toList());
        return FacilityAttrContent.builder().attrData(attrData.get()).attrDetails(attrDetails).build();
    }


    @Override
    public FacilityAttrContent getNetworkRealTimeRateRecv() {
        List<NetworkIF> networkIFs = OshiUtils.getPhysicalNetwork();
        if (CollUtil.isEmpty(networkIFs)) {
            log.warn("获取的物理网卡数量为0");
            return null;
        }

        AtomicInteger index = new AtomicInteger(0);
        AtomicDouble attrData = new AtomicDouble(0);
        var attrDetails = networkIFs.stream().map(net -> {
            String networkName = StrBuilder.create(FacilityAttributes.NETWORK.getItemName(),
                            StrUtil.toString(index.get())).toString();

            Double networkRealTimeRateRecv = WinCmdCaptureUtil.getBytesRecvOrSend(net, true);
            attrData.set(Math.max(attrData.get(), networkRealTimeRateRecv));

            index.addAndGet(1);
            return FacilityAttrDetail.builder().recordId(networkName).value(networkRealTimeRateRecv).build();
        }).collect(Collectors.toList());
        return FacilityAttrContent.builder().attrData(attrData.get()).attrDetails(attrDetails).build();
    }


    @Override
    public FacilityAttrContent getNetworkLinkStatus() {
        List<NetworkIF> networkIFs = OshiUtils.getPhysicalNetwork();
        if (CollUtil.isEmpty(networkIFs)) {
            log.warn("获取的物理网卡数量为0");
            return null;
        }

        AtomicInteger index = new AtomicInteger(0);
        var attrData = new StringBuilder();
        var attrDetails = networkIFs.stream().map(net -> {
            String networkName = StrBuilder.create(FacilityAttributes.NETWORK.getItemName(),
                    StrUtil.toString(index.get())).toString();

            // Any status whose name contains "UP" counts as UP, and every other OSHI status,
            // including UNKNOWN or DORMANT, is reported as DOWN.
            var networkLinkStatus = StrUtil.contains(net.getIfOperStatus().toString(), "UP") ? "UP" : "DOWN";
            attrData.append(networkLinkStatus).append(", ");
            index.addAndGet(1);
            return FacilityAttrDetail.builder().recordId(networkName).value(networkLinkStatus).build();
        }).collect(Collectors.toList());
        return FacilityAttrContent.builder().attrData(attrData.delete(attrData.length() - 2, attrData.length())).attrDetails(attrDetails).build();
    }


    @Override
    public FacilityAttrContent getNetworkWifiSignal() {
        List<NetworkIF> networkIFs = OshiUtils.getPhysicalNetwork();
        if (CollUtil.isEmpty(networkIFs)) {
            log.warn("获取的物理网卡数量为0");
            return null;
        }

        AtomicInteger index = new AtomicInteger(0);
        var attrData = new StringBuilder();
        var attrDetails = networkIFs.stream().map(net -> {
            String networkName = StrBuilder.create(FacilityAttributes.NETWORK.getItemName(),
                    StrUtil.toString(index.get())).toString();

            String winNetworkWifiSignal = WinCmdCaptureUtil.getWinNetworkWifiSignal(net);
            // The index advances even for skipped adapters, so record names keep each adapter's
            // list position; if the second of three adapters has no signal, the names end in 0 and
            // 2.
            index.addAndGet(1);

            // Blank results and a bare ":" are treated as having no signal and are dropped.
            if (StrUtil.isNotBlank(winNetworkWifiSignal)
                    && !StrUtil.equals(winNetworkWifiSignal, ":")) {

                attrData.append(winNetworkWifiSignal).append(", ");
                return FacilityAttrDetail.builder().recordId(networkName).value(winNetworkWifiSignal).build();
            }
            return null;
        }).filter(Objects::nonNull)
                .collect(Collectors.toList());

        // Null is returned when no adapter reported a signal; otherwise attrData is converted to a
        // String here, unlike in the other methods.
        if (CollectionUtil.isNotEmpty(attrDetails)) {
            return FacilityAttrContent.builder().attrData(attrData.delete(attrData.length() - 2, attrData.length()).toString()).attrDetails(attrDetails).build();
        }
        return null;
    }

    @Override
    public FacilityAttrContent getNetworkMobileSignal() {
        List<FacilityAttrDetail> networks = Collections.emptyList();
        if (CollectionUtil.isEmpty(networks)) {
            return null;
        }

        return FacilityAttrContent.builder().attrData(networks.stream().map(detail -> (String) detail.getValue())
                .filter(ObjectUtil::isNotNull).collect(Collectors.joining(", "))).attrDetails(networks).build();
    }


}

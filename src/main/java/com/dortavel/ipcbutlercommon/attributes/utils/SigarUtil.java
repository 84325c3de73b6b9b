/*
 * Maps each network interface from IntegratedOshiUtil into a Network view holding name, display
 * name, MAC address, IPv4 and IPv6 lists, an UP/DOWN status and a speed.
 */
package com.dortavel.ipcbutlercommon.attributes.utils;

import com.dortavel.ipcbutlercommon.vo.hardware.InterfaceStatusVo;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import oshi.hardware.NetworkIF;

/**
 * 网络接口信息（原 Sigar 实现，arm64 无 Sigar 本地库，改由 OSHI 读取）
 */
public class SigarUtil {

    private SigarUtil() {
    }

    /**
     * @return 本机物理网络接口
     */
    public static List<InterfaceStatusVo.Network> getNetworkInfos() {
        // Every operational status other than UP is reported as DOWN. Speed is turned from bits
        // per second into Mbit/s by integer division, so 1,000,000,000 becomes 1000, and it stays
        // null when OSHI reports zero or less.
        return IntegratedOshiUtil.getNetworkIFs().stream().map(net -> InterfaceStatusVo.Network.builder()
                .name(net.getName())
                .description(net.getDisplayName())
                .macAddress(net.getMacaddr())
                .ipv4Addresses(Arrays.asList(net.getIPv4addr()))
                .ipv6Addresses(Arrays.asList(net.getIPv6addr()))
                .status(net.getIfOperStatus() == NetworkIF.IfOperStatus.UP ? "UP" : "DOWN")
                .speed(net.getSpeed() > 0 ? net.getSpeed() / 1_000_000 : null)
                .build()).collect(Collectors.toList());
    }
}

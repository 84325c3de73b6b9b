/*
 * Holds a snapshot of serial ports, GPIO lines and network interfaces as three lists. Lombok
 * generates accessors, builders and both constructors for the outer class and for each nested
 * type.
 */
package com.dortavel.ipcbutlercommon.vo.hardware;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 接口状态：串口、GPIO、网络接口
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class InterfaceStatusVo {
    private List<SerialPort> serialPorts;
    private List<Gpio> gpioList;
    private List<Network> networkList;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SerialPort {
        private String name;
        /**
         * A boxed Boolean, so an unknown open state can stay null.
         */
        private Boolean isOpen;
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Gpio {
        private String name;
        /**
         * Each GPIO entry keeps separate input and output offsets, both boxed, so either may be
         * null.
         */
        private Integer offsetIn;
        private Integer offsetOut;
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Network {
        private String name;
        private String description;
        private String macAddress;
        /**
         * IPv4 and IPv6 addresses are kept in separate lists, since one interface may have several
         * of each.
         */
        private List<String> ipv4Addresses;
        private List<String> ipv6Addresses;
        private String status;
        private Long speed;
    }
}

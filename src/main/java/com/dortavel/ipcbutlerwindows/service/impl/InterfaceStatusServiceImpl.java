/*
 * Builds a snapshot of hardware interface status: every COM port found with its open state, plus
 * GPIO info and network interface info, assembled into one InterfaceStatusVo.
 */
package com.dortavel.ipcbutlerwindows.service.impl;

import com.dortavel.ipcbutlercommon.attributes.utils.SigarUtil;
import com.dortavel.ipcbutlerwindows.utils.SerialPortUtil;
import com.dortavel.ipcbutlercommon.vo.hardware.InterfaceStatusVo;
import com.dortavel.ipcbutlerwindows.service.IInterfaceStatusService;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class InterfaceStatusServiceImpl implements IInterfaceStatusService {

    private static final Logger log = LoggerFactory.getLogger(InterfaceStatusServiceImpl.class);

    @Override
    public InterfaceStatusVo getInterfaceStatus() {
        // The open state is queried once per port found, and the order of the result follows the
        // list returned by getComPort.
        List<String> comPort = SerialPortUtil.getComPort();
        List<InterfaceStatusVo.SerialPort> serialPorts = comPort.stream()
                .map(com -> InterfaceStatusVo.SerialPort.builder()
                        .name(com)
                        .isOpen(SerialPortUtil.isOpenComPort(com))
                        .build())
                .collect(Collectors.toList());
        return InterfaceStatusVo.builder()
                .serialPorts(serialPorts)
                .gpioList(SerialPortUtil.getGPIOInfos())
                .networkList(SigarUtil.getNetworkInfos())
                .build();
    }
}

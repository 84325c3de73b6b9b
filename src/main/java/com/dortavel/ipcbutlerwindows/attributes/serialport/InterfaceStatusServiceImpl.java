/*
 * Builds one snapshot of the machine's interfaces. It pairs each serial port name with whether
 * that port is open, and adds GPIO entries and network entries taken from two utility classes.
 */
package com.dortavel.ipcbutlerwindows.attributes.serialport;

import com.dortavel.ipcbutlercommon.common.vo.hardware.InterfaceStatusVo;
import com.dortavel.ipcbutlerframe.api.service.IInterfaceStatusService;
import com.dortavel.ipcbutlerframe.attributes.utils.SigarUtil;
import com.dortavel.ipcbutlerwindows.utils.SerialPortUtil;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@Slf4j
public class InterfaceStatusServiceImpl implements IInterfaceStatusService {
  @Override
  public InterfaceStatusVo getInterfaceStatus() {
    List<String> comPort = SerialPortUtil.getComPort();
    // Each port is probed on its own with isOpenComPort, so the list has one entry per name, in
    // the order returned; an empty port list gives an empty list.
    List<InterfaceStatusVo.SerialPort> serialPorts =
        comPort.stream()
            .map(
                com ->
                    InterfaceStatusVo.SerialPort.builder()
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

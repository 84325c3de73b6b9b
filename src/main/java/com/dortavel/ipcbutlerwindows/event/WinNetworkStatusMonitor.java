/*
 * Starts and stops Ethernet change notification through the native hardware-port controller,
 * keeping the caller's callback in a shared context map under the NET_ETH name.
 */
package com.dortavel.ipcbutlerwindows.event;

import com.dortavel.ipcbutlercommon.common.dto.event.DevChange;
import com.dortavel.ipcbutlercommon.common.enums.event.DevChangeEnum;
import com.dortavel.ipcbutlerframe.common.context.EventApplicationContext;
import com.dortavel.ipcbutlerframe.event.trigger.IDevChangeMonitor;
import com.dortavel.ipcbutlerframe.event.utils.ApqHwController;
import com.dortavel.ipcbutlerframe.event.utils.win.NetChangeCallbackImpl;

import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * windows网络设备异常监测
 */
@Service("networkStatusMonitor")
@Slf4j
public class WinNetworkStatusMonitor implements IDevChangeMonitor {

  /**
   * Object registered with the native layer to receive network-device notifications.
   */
  @Autowired private NetChangeCallbackImpl netChangeCallback;

  /**
   * 启动监测,传入设备，设备异常回调
   *
   * @param devChangeType 设备变化类型
   * @param callback 回调
   */
  @Override
  public void startMonitor(DevChangeEnum devChangeType, Function<DevChange, Void> callback) {
    // 注册网络设备通知
    if (devChangeType.equals(DevChangeEnum.NET_ETH)) {
      // Other change types are ignored; initialisation and registration results are only logged,
      // so the callback is stored even if either step fails.
      boolean result = ApqHwController.initApqHwControl();
      log.info("APQ_HWPORT_Initialize ret:{}", result);
      result = ApqHwController.registerNetworkDeviceNotification(netChangeCallback);
      log.info("APQ_HWPORT_RegisterDevNotification ret:{}", result);
      EventApplicationContext.setCallbackMap(DevChangeEnum.NET_ETH.name(), callback);
    }
  }

  /**
   * 停止监测指定设备
   *
   * @param devChangeType 设备变化类型
   */
  @Override
  public void stopMonitor(DevChangeEnum devChangeType) {
    // devChangeType is not consulted: the NET_ETH entry is always removed first, then native
    // network notification is unregistered.
    EventApplicationContext.removeCallbackMap(DevChangeEnum.NET_ETH.name());
    boolean result = ApqHwController.unRegisterNetworkDeviceNotification();
    log.info("APQ_HWPORT_UnRegisterNetworkNotification ret:{}", result);
  }
}

/*
 * Starts and stops USB hot-swap notification through the native hardware-port controller, storing
 * the caller's callback in a shared context map under the USB name.
 */
package com.dortavel.ipcbutlerwindows.event;

import com.dortavel.ipcbutlercommon.common.dto.event.DevChange;
import com.dortavel.ipcbutlercommon.common.enums.event.DevChangeEnum;
import com.dortavel.ipcbutlerframe.common.context.EventApplicationContext;
import com.dortavel.ipcbutlerframe.event.trigger.IDevChangeMonitor;
import com.dortavel.ipcbutlerframe.event.utils.ApqHwController;
import com.dortavel.ipcbutlerframe.event.utils.win.IDeviceChangeCallbackImpl;

import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** usb监测 */
@Service("usbStatusMonitor")
@Slf4j
public class WinUsbMonitor implements IDevChangeMonitor {
  /**
   * Object handed to the native layer as the receiver of general device notifications.
   */
  @Autowired private IDeviceChangeCallbackImpl devHotSwapCallback;

  /**
   * 启动监测,传入设备，设备异常回调
   *
   * @param devChangeType 设备变化类型
   * @param callback 回调
   */
  @Override
  public void startMonitor(DevChangeEnum devChangeType, Function<DevChange, Void> callback) {
    if (devChangeType.equals(DevChangeEnum.USB)) {
      // Only DevChangeEnum.USB is acted on; initialisation and registration results are logged but
      // not checked, so the callback entry is written even when they fail.
      boolean result = ApqHwController.initApqHwControl();
      log.info("APQ_HWPORT_Initialize ret:{}", result);
      result = ApqHwController.registerNormalDeviceNotification(devHotSwapCallback);
      log.info("APQ_HWPORT_RegisterDevNotification ret:{}", result);
      EventApplicationContext.setCallbackMap(DevChangeEnum.USB.name(), callback);
    }
  }

  /**
   * 停止监测指定设备
   *
   * @param devChangeType 设备变化类型
   */
  @Override
  public void stopMonitor(DevChangeEnum devChangeType) {
    // devChangeType is not consulted; the USB entry is removed before native unregistration.
    EventApplicationContext.removeCallbackMap(DevChangeEnum.USB.name());
    boolean result = ApqHwController.unRegisterNormalDeviceNotification();
    log.info("APQ_HWPORT_UnRegisterNetworkNotification ret:{}", result);
  }
}

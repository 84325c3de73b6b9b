/*
 * Detects displays being connected or removed by polling the screen identifiers every ten seconds
 * and comparing each poll with the previous one. startMonitor runs this loop on the calling thread
 * until stopMonitor sets the volatile flag. The flag is checked only after each wait, so stopping
 * can take up to ten seconds. checkHdmiEvent compares the two lists and reports additions and
 * removals through the callback.
 */
package com.dortavel.ipcbutlerwindows.event;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.system.oshi.OshiUtil;

import com.dortavel.ipcbutlercommon.common.dto.event.DevChange;
import com.dortavel.ipcbutlercommon.common.enums.event.DevChangeEnum;
import com.dortavel.ipcbutlercommon.common.utils.WaitUtil;
import com.dortavel.ipcbutlerframe.event.trigger.IDevChangeMonitor;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service("hdmiStatusMonitor")
@Slf4j
public class WinHDMIMonitor implements IDevChangeMonitor {
  /**
   * Identifiers from the last poll; set when the bean is created, reset when monitoring starts,
   * and replaced after each detected change.
   */
  private List<String> previousMonitors;

  @PostConstruct
  public void init() {
    previousMonitors = getMonitorList();
  }

  private volatile boolean isStopWinHDMIMonitor = false;

  /**
   * 启动监测,传入设备，设备异常回调
   *
   * @param devChangeType 设备变化类型
   * @param callback 回调
   */
  @Override
  public void startMonitor(DevChangeEnum devChangeType, Function<DevChange, Void> callback) {
    if (devChangeType.equals(DevChangeEnum.DISPLAY)) {
      log.info("start windows HDMI monitor");
      isStopWinHDMIMonitor = false;
      // Resetting the baseline here means displays changed while monitoring was stopped are not
      // reported.
      previousMonitors = getMonitorList();

      // One event object serves the whole run and is changed for every callback, so a callback
      // that keeps a reference will see later values.
      DevChange changeEvent = new DevChange();
      changeEvent.setChangeDev(devChangeType);

      /* 监测硬件信息 */
      for (; ; ) {
        WaitUtil.waitMilli(10000);
        if (isStopWinHDMIMonitor) {
          return;
        }
        List<String> currentMonitors = getMonitorList();

        // isEqualList compares element by element in order, so a mere reordering still reaches
        // checkHdmiEvent, which then finds nothing added or removed and fires no callback.
        if (CollectionUtil.isEqualList(currentMonitors, previousMonitors)) {
          continue;
        }
        checkHdmiEvent(changeEvent, previousMonitors, currentMonitors, callback);
        previousMonitors = currentMonitors;
      }
    }
  }

  /**
   * 停止监测指定设备
   *
   * @param devChangeType 设备变化类型
   */
  @Override
  public void stopMonitor(DevChangeEnum devChangeType) {
    previousMonitors.clear();
    isStopWinHDMIMonitor = true;
    log.info("stop windows HDMI monitor");
  }

  /**
   * 检查hdmi监测事件
   *
   * @param changeEvent      改变的事件
   * @param previousMonitors 前一个监视器
   * @param currentMonitors  目前监视器
   * @param callback         回调
   */
  private static void checkHdmiEvent(
      DevChange changeEvent,
      List<String> previousMonitors,
      List<String> currentMonitors,
      Function<DevChange, Void> callback) {
    List<String> addedHdmi =
        currentMonitors.stream()
            .filter(hdmi -> !previousMonitors.contains(hdmi))
            .collect(Collectors.toList());

    List<String> removedHdmi =
        previousMonitors.stream()
            .filter(hdmi -> !currentMonitors.contains(hdmi))
            .collect(Collectors.toList());

    // Additions are reported before removals: a swap from [A] to [B] fires the callback twice,
    // first with P0702002 and "B", then with P0702001 and "A".
    if (CollectionUtil.isNotEmpty(addedHdmi)) {
      changeEvent.setIncidentId("P0702002");
      changeEvent.setChangeDevDesc(String.join(",", addedHdmi));
      callback.apply(changeEvent);
    }
    if (CollectionUtil.isNotEmpty(removedHdmi)) {
      changeEvent.setIncidentId("P0702001");
      changeEvent.setChangeDevDesc(String.join(",", removedHdmi));
      callback.apply(changeEvent);
    }
  }

  /**
   * 查询识别到到hdmi显示器列表信息
   *
   * @return {@link List}<{@link String}>
   */
  public static List<String> getMonitorList() {
    // The AWT screen list is tried first; if it throws, for example in a headless JVM, OSHI
    // display data is used instead.
    try {
      GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
      return Arrays.stream(ge.getScreenDevices())
          .map(GraphicsDevice::getIDstring)
          .collect(Collectors.toList());
    } catch (Exception e) {
      // Each display's text form becomes one entry: lines starting with "Monitor Name" are split
      // at colons and the second part is kept, and the parts are joined with no separator. A
      // display with no such line yields an empty string.
      return OshiUtil.getHardware().getDisplays().stream()
          .map(Object::toString)
          .map(
              detail ->
                  Arrays.stream(StringUtils.split(detail, "\n"))
                      .map(StringUtils::trim)
                      .filter(attrs -> StringUtils.startsWithIgnoreCase(attrs, "Monitor Name"))
                      .map(attrs -> Arrays.asList(StringUtils.split(attrs, ":")))
                      .filter(attrs -> attrs.size() >= 2)
                      .map(attrs -> StringUtils.trim(attrs.get(1)))
                      .collect(Collectors.joining()))
          .collect(Collectors.toList());
    }
  }
}

/*
 * Reads sensor values that LibreHardwareMonitor publishes over WMI. queryFromOhm initialises COM,
 * takes the first device of a hardware type, then returns that device's sensors of one type keyed
 * by name. getFansByOshi applies this to SuperIO fans. The other query helpers expect a handler
 * whose COM is already initialised.
 */
package com.dortavel.ipcbutlerwindows.utils;

import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;

import com.dortavel.ipcbutlercommon.common.enums.attr.HardwareType;
import com.dortavel.ipcbutlercommon.common.enums.attr.SensorType;
import com.dortavel.ipcbutlercommon.context.ApplicationContext;
import com.sun.jna.platform.win32.COM.WbemcliUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import oshi.annotation.concurrent.ThreadSafe;
import oshi.util.platform.windows.WmiQueryHandler;
import oshi.util.platform.windows.WmiUtil;

/**
 * LibreHardwareMonitor WMI类的结构信息
 */
@ThreadSafe
@Slf4j
public class LibreHardwareMonitorWMI {
  /**
   * WMI namespace used by both the hardware and the sensor queries.
   */
  private static final String NameSpace = "ROOT\\LibreHardwareMonitor";

  private LibreHardwareMonitorWMI() {}

  /**
   * 获取计算机硬件接口
   *
   * @param h 手柄
   * @param hardwareTypeToQuery 硬件类型查询
   * @return {@link WbemcliUtil.WmiResult }<{@link IdentifierProperty }>
   */
  public static WbemcliUtil.WmiResult<IdentifierProperty> queryHwIdentifier(
      WmiQueryHandler h, String hardwareTypeToQuery) {
    StringBuilder sb = new StringBuilder("Hardware");
    // Condition built by concatenation; type "SuperIO" gives: Hardware WHERE
    // HardwareType="SuperIO".
    sb.append(" WHERE ").append("HardwareType=\"").append(hardwareTypeToQuery).append('"');

    WbemcliUtil.WmiQuery<IdentifierProperty> hwIdentifierQuery =
        new WbemcliUtil.WmiQuery<>(NameSpace, sb.toString(), IdentifierProperty.class);

    // false tells OSHI not to initialise COM itself; queryFromOhm does that around these calls.
    return h.queryWMI(hwIdentifierQuery, false);
  }

  /**
   * 查询相关数据
   *
   * @param hardwareType 硬件类型
   * @return {@link Map }<{@link String }, {@link Double }>
   */
  public static Map<String, Double> queryFromOhm(HardwareType hardwareType, SensorType sensorType) {
    // A new handler per call; requireNonNull sits outside the try, so a null handler throws
    // instead of returning an empty map.
    WmiQueryHandler h = Objects.requireNonNull(WmiQueryHandler.createInstance());
    boolean comInit = false;
    Map<String, Double> result = new HashMap<>();
    try {
      // unInitCOM in finally runs only if this initialisation reported success.
      comInit = h.initCOM();
      List<Map<String, String>> hardware = queryHardwareFromOhm(h, hardwareType);
      String identifier = "";
      // Only the first hardware entry is used; with none, identifier stays empty and
      // getSensorFromOhm returns an empty map without querying.
      if (!hardware.isEmpty()) {
        identifier = hardware.get(0).get("Identifier");
      }
      return getSensorFromOhm(h, sensorType, identifier);
    } catch (Exception e) {
      // Any exception is logged and the empty map is returned.
      log.error("queryFromOhm exception: {}", e.getMessage(), e);
    } finally {
      if (comInit) {
        h.unInitCOM();
      }
    }

    return result;
  }

  /**
   * 查询LibreHardwareMonitor识别到的硬件设备信息
   *
   * @param h 手柄
   * @param hardwareType 硬件类型
   * @return {@link List }<{@link Map }<{@link String }, {@link String }>>
   */
  public static List<Map<String, String>> queryHardwareFromOhm(
      WmiQueryHandler h, HardwareType hardwareType) {

    List<Map<String, String>> hardwares = new ArrayList<>();
    WbemcliUtil.WmiResult<IdentifierProperty> ohmHardware =
        LibreHardwareMonitorWMI.queryHwIdentifier(h, hardwareType.name());
    if (ohmHardware.getResultCount() > 0) {
      for (int i = 0; i < ohmHardware.getResultCount(); i++) {
        // 硬件标识
        String identifier =
            WmiUtil.getString(ohmHardware, LibreHardwareMonitorWMI.IdentifierProperty.IDENTIFIER, i);
        // 硬件名称
        String name = WmiUtil.getString(ohmHardware, LibreHardwareMonitorWMI.IdentifierProperty.NAME, i);
        // Each row becomes a map with the keys "name" and "Identifier", kept in WMI result order.
        Map<String, String> hardware =
            MapUtil.builder("name", name).put("Identifier", identifier).build();
        hardwares.add(hardware);
      }
      log.debug("Found {} HardwareType data {} in Libre Hardware Monitor", hardwareType.name(), hardwares);
    }
    return hardwares;
  }

  /**
   * 获取传感器硬件数据
   *
   * @param h 手柄
   * @param sensorType 传感器类型
   * @param identifier 标识
   * @return {@link Map }<{@link String }, {@link Double }>
   */
  public static Map<String, Double> getSensorFromOhm(
      WmiQueryHandler h, SensorType sensorType, String identifier) {
    Map<String, Double> result = new HashMap<>();
    // Occurrence count per sensor name, used to keep duplicate names apart.
    Map<String, Integer> count = new HashMap<>();

    if (StrUtil.isNotBlank(identifier)) {
      WbemcliUtil.WmiResult<ValueProperty> ohmSensors =
          LibreHardwareMonitorWMI.querySensorValue(h, identifier, sensorType.name());
      if (ohmSensors.getResultCount() > 0) {
        for (int i = 0; i < ohmSensors.getResultCount(); i++) {
          // 传感器名称
          String sensorName = WmiUtil.getString(ohmSensors, LibreHardwareMonitorWMI.ValueProperty.NAME, i);
          // 传感器数值
          Double v = (double) WmiUtil.getFloat(ohmSensors, LibreHardwareMonitorWMI.ValueProperty.VALUE, i);

          // The first sensor with a name keeps the plain key; later ones get a suffix starting at
          // 1, so three sensors named "Fan" become "Fan", "Fan1" and "Fan2".
          Integer counter = count.get(sensorName);
          if (counter == null) {
            counter = 0;
            count.put(sensorName, counter);
            result.put(sensorName, v);
          } else {
            counter++;
            count.put(sensorName, counter);
            result.put(sensorName + counter, v);
          }
        }
      }
    }
    return result;
  }

  /**
   * The constant names select the WMI properties read for each Hardware row.
   */
  public enum IdentifierProperty {
    NAME,
    IDENTIFIER
  }

  /**
   * 获取传感器(sensor)集合
   *
   * @param h 手柄
   * @param identifier 唯一性
   * @param sensorType sensor类型
   * @return {@link WbemcliUtil.WmiResult }<{@link ValueProperty }>
   */
  public static WbemcliUtil.WmiResult<ValueProperty> querySensorValue(
      WmiQueryHandler h, String identifier, String sensorType) {
    StringBuilder sb = new StringBuilder("Sensor");
    // Matches sensors whose Parent is the identifier and whose SensorType is the type, e.g. Sensor
    // WHERE Parent = "<id>" AND SensorType="Fan".
    sb.append(" WHERE Parent = \"").append(identifier);
    sb.append("\" AND SensorType=\"").append(sensorType).append('"');

    WbemcliUtil.WmiQuery<ValueProperty> ohmSensorQuery =
        new WbemcliUtil.WmiQuery<>(NameSpace, sb.toString(), ValueProperty.class);

    return h.queryWMI(ohmSensorQuery, false);
  }

  /**
   * Properties read for each Sensor row: its name and numeric value.
   */
  public enum ValueProperty {
    NAME,
    VALUE
  }

  /**
   * 通过LibreHardwareMonitor获取大于0的风扇转速（仅Windows）
   *
   * @return {@link List }<{@link Double }>
   */
  public static List<Double> getFansByOshi() {
    List<Double> fanSpeeds = new ArrayList<>();

     // On other platforms the empty list is returned with no WMI call.
     if(ApplicationContext.isWindows()){
       Map<String, Double> fans = LibreHardwareMonitorWMI.queryFromOhm(HardwareType.SuperIO, SensorType.Fan);
       // Keeps only readings strictly above 0, so fans reporting 0 are dropped; order follows the
       // HashMap and is not defined.
       fanSpeeds =
               fans.values().stream()
                       .filter(v -> v.compareTo(0.0) > 0)
                       .collect(Collectors.toList());
     }
    return fanSpeeds;
  }
}

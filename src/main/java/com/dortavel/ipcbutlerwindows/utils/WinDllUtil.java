/*
 * Reads CPU temperature, motherboard temperature and motherboard fan speeds, and wraps each in a
 * FacilityAttrContent, trying one source first and another when the first gives nothing. CPU
 * temperature comes from CoreTempUtil, then from OSHI sensors. If neither value is in range, the
 * last good value kept in a static field is returned. Board temperature is the highest SuperIO
 * temperature from LibreHardwareMonitorWMI, with the "ipcBoardTemp" entry of QiIoApiUtil's
 * motherboard map as fallback. Fan speeds come from LibreHardwareMonitorWMI, else from the map's
 * fan entries. Names in the application context's fan map that are absent get added at speed 0.
 */
package com.dortavel.ipcbutlerwindows.utils;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.system.oshi.OshiUtil;

import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;
import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttributes;
import com.dortavel.ipcbutlercommon.common.entity.attr.board.BoardFan;
import com.dortavel.ipcbutlercommon.common.enums.attr.HardwareType;
import com.dortavel.ipcbutlercommon.common.enums.attr.SensorType;
import com.dortavel.ipcbutlerframe.common.context.AttributeApplicationContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WinDllUtil {
    private static final Logger log = LoggerFactory.getLogger(WinDllUtil.class);

    /**
     * Last CPU temperature that passed the 1..100 check in getWinCpuTemp. It starts at 0, so 0 is
     * returned until a first valid reading arrives.
     */
    private static int cacheCpuTemp = 0;

    public static FacilityAttrContent buildCpuTemp() {
        return FacilityAttrContent.builder().attrData(getWinCpuTemp()).build();
    }

    /**
     * windows cpu 温度获取
     *
     * @return
     */
    private static int getWinCpuTemp() {
        int cpuTemp = 0;
        // An exception here leaves cpuTemp at 0, which sends control to the OSHI fallback below.
        try {cpuTemp = CoreTempUtil.getCpuTemp();
            log.info("\ngetWinCpuTemp[coretemputil]-CPU Temp: " + cpuTemp);} catch (Exception e) {log.error("getWinCpuTemp-get core temp error.", e);}
        // OSHI is asked only when CoreTemp gave exactly 0. A negative or over-100 CoreTemp value
        // skips it and goes straight to the range check. The cast truncates, e.g. 45.8 becomes 45.
        if (cpuTemp == 0) {cpuTemp = (int) OshiUtil.getHardware().getSensors().getCpuTemperature();
            log.info("\ngetWinCpuTemp[Oshi]-CPU Temp: " + cpuTemp);}
        // Only 1..100 counts as a reading and refreshes the cache. For example, 0 or 127 logs a
        // warning and returns the cached value instead.
        if (cpuTemp > 0 && cpuTemp <= 100) {cacheCpuTemp = cpuTemp;
            return cpuTemp;}
        log.warn("CPU TEMP excp {}. will used cachedTemp temp: {}", cpuTemp, cacheCpuTemp);
        return cacheCpuTemp;
    }

    public static FacilityAttrContent buildBoardTemp() {
        double boardTemp = getBoardTemp();
        // A board temperature of exactly 0, meaning no source had a reading, is sent as an empty
        // string rather than 0.
        return FacilityAttrContent.builder().attrData(boardTemp == 0 ? "" : boardTemp).build();
    }

    private static double getBoardTemp() {
        double boardTemp = getWinBoardTemp();
        //拿到dll里边的数据
        Map<String, Integer> ipcMotherboardRuntimeInfo = QiIoApiUtil.getIpcMotherboardRuntimeInfo();
        log.info("the ipc mother board info: {}", ipcMotherboardRuntimeInfo);
        // The motherboard map is used only when the WMI maximum is exactly 0, which includes an
        // empty sensor map because of orElse(0.00).
        if (Double.compare(boardTemp, 0) == 0) {
            Integer ipcBoardTemp = ipcMotherboardRuntimeInfo.get("ipcBoardTemp");
            // 0xff (255) from the motherboard map is treated as no reading and becomes 0, which
            // buildBoardTemp then reports as empty.
            if (ipcBoardTemp == 0xff) {ipcBoardTemp = 0;}
            // Formatting with Locale.ROOT keeps "." as the decimal separator so parseDouble
            // accepts it. The source is an integer, so 42 becomes "42.0" and then 42.0.
            return Double.parseDouble(String.format(Locale.ROOT, "%.1f", ipcBoardTemp.doubleValue()));}
        return boardTemp;
    }

    /**
     * windows 主板温度，取上层服务，双重保险
     *
     * @return
     */
    private static double getWinBoardTemp() {
        Map<String, Double> boardTemps = LibreHardwareMonitorWMI.queryFromOhm(HardwareType.SuperIO, SensorType.Temperature);
        // Takes the hottest SuperIO sensor, e.g. {38.0, 45.5} gives 45.5. No sensors gives 0.00,
        // which getBoardTemp treats as missing.
        Double max = boardTemps.values()
                            .stream()
                            .max((a, b) -> a > b ? 1 : -1)
                            .orElse(0.00);
        log.info("getBoardTempFromOhm:max:{}, orig:{}", max, boardTemps);
        return max;
    }


    public static FacilityAttrContent buildBoardFan() {
        List<BoardFan> boardFans = getBoardFan();
        if (CollectionUtil.isNotEmpty(boardFans)) {
            // attrData is the fastest fan's speed; attrDetails maps each fan name to its speed.
            // Names from getBoardFan are distinct by construction, so toMap meets no duplicate
            // keys.
            return FacilityAttrContent.builder()
                                      .attrData(boardFans.stream()
                                                         .map(BoardFan::getBoardFanSpeed)
                                                         .max(Integer::compare)
                                                         .orElse(0))
                                      .attrDetails(
                                              //把风扇列表转换为Map
                                              FacilityAttrContent.createFacilityAttrContentList(
                                                      boardFans.stream()
                                                              .collect(Collectors.toMap(BoardFan::getBoardFanName, BoardFan::getBoardFanSpeed))
                                              )
                                      )
                                      .build();
        }
        // Empty fan list: report speed 0 with a single placeholder entry "boardFan1".
        return FacilityAttrContent.builder()
                                  .attrData(0)
                                  .attrDetails(FacilityAttrContent.createFacilityAttrContentList(new HashMap<String, Integer>() {{
                                      put("boardFan1", 0);
                                  }}))
                                  .build();
    }

    /**
     * windows 主板风扇，取上层服务，双重保险
     *
     * @return
     */
    private static List<BoardFan> getBoardFan() {
        // Fetched on every call, though it is read only in the fallback branch below.
        Map<String, Integer> ipcMotherboardRuntimeInfo = QiIoApiUtil.getIpcMotherboardRuntimeInfo();
        log.info("the ipc mother board info: {}", ipcMotherboardRuntimeInfo);
        List<Double> fans = LibreHardwareMonitorWMI.getFansByOshi();
        log.info("the fan speed by wmi info: {}", fans);
        List<BoardFan> boardFans = new ArrayList<>();
        // WMI speeds count only if at least one is above zero. An empty list or all zeros, e.g.
        // [0.0, 0.0], switches to the motherboard map.
        if (fans.stream().noneMatch(fanSpeed -> fanSpeed > 0.00)) {
            //说明风扇获取出问题了，这里需要拿dll中的值来填充
            Integer fan1 = ipcMotherboardRuntimeInfo.get("ipcBoardFan1");
            // The CPU fan entry is always added, at speed 0 when the key is absent. The second and
            // third map fans are added only when present, named with suffixes "1" and "2".
            boardFans.add(BoardFan.builder().boardFanName(FacilityAttributes.BOARD_FAN.getItemName() + "(CPU)").boardFanSpeed(fan1 != null ? fan1 : 0).build());
            Integer fan2 = ipcMotherboardRuntimeInfo.get("ipcBoardFan2");
            if (Objects.nonNull(fan2)) {
                boardFans.add(BoardFan.builder().boardFanName(FacilityAttributes.BOARD_FAN.getItemName() + "1").boardFanSpeed(fan2).build());
            }
            Integer fan3 = ipcMotherboardRuntimeInfo.get("ipcBoardFan3");
            if (Objects.nonNull(fan3)) {
                boardFans.add(BoardFan.builder().boardFanName(FacilityAttributes.BOARD_FAN.getItemName() + "2").boardFanSpeed(fan3).build());
            }
            log.debug("the fan speed by wmi info is empty, will used ipc dll info {},{},{}", fan1, fan2, fan3);
        } else {
            for (int index = 0; index < fans.size(); index++) {
                // Fans are numbered from 1 in list order. intValue truncates, e.g. 1234.7 becomes
                // 1234.
                boardFans.add(BoardFan.builder().boardFanName(FacilityAttributes.BOARD_FAN.getItemName() + (index + 1)).boardFanSpeed(fans.get(index).intValue()).build());
            }
        }

        /**
         * 如果有被拔了的风扇，也得上传
         */
        Map<String, Boolean> fanHasRotatedMap = AttributeApplicationContext.getInstance().getFanHasRotatedMap();
        // Each name in the context map that is not in the current list is appended with speed 0.
        // For example, keys {Fan1, Fan2, Fan3} against listed {Fan1, Fan2} add Fan3 at 0. Only the
        // map's keys are compared; its Boolean values are not read.
        if (fanHasRotatedMap != null && !fanHasRotatedMap.isEmpty()) {
            log.debug("boardFans before diff fanHasRotatedMap  is {} ", boardFans);
            List<String> difference = CollUtil.subtractToList(fanHasRotatedMap.keySet(), boardFans.stream().map(BoardFan::getBoardFanName).collect(Collectors.toList()));
            log.debug("the fanHasRotatedMap and boardFans difference: {}", difference);
            if (!difference.isEmpty()) {
                boardFans.addAll(difference.stream().map(fanName -> BoardFan.builder().boardFanName(fanName).boardFanSpeed(0).build()).collect(Collectors.toList()));
            }
            log.debug("boardFans after diff fanHasRotatedMap  is {} ", boardFans);
        }
        return boardFans;
    }

}

/*
 * Collects running statistics for each graphics card that LibreHardwareMonitor exposes through
 * WMI, and combines its sensor readings with card specifications from WinCmdCaptureUtil.
 * getD3DInfo initializes COM and calls getGraphicsCard3DS once per vendor, in the order Intel,
 * AMD, NVIDIA. Each of these calls appends one GpuRunning per hardware entry to the shared result
 * list. Memory usage rates come from matching a card's name to a specification and dividing used
 * megabytes by that card's totals in calculatePercentage. COM is released in a finally block only
 * if this thread's initialization succeeded.
 */
package com.dortavel.ipcbutlerwindows.utils;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.common.entity.attr.gpu.GpuRunning;
import com.dortavel.ipcbutlercommon.common.entity.attr.gpu.GpuSpecifications;
import com.dortavel.ipcbutlercommon.common.enums.attr.HardwareType;
import com.dortavel.ipcbutlercommon.common.enums.attr.SensorType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import oshi.util.platform.windows.WmiQueryHandler;

public class WMIUtils {
    private static final Logger log = LoggerFactory.getLogger(WMIUtils.class);

    public static List<GpuRunning> getD3DInfo() {
        // One handler serves every WMI query in this call, and COM stays initialized on this
        // thread until the finally block.
        WmiQueryHandler h = Objects.requireNonNull(WmiQueryHandler.createInstance());
        boolean comInit = false;
        List<GpuRunning> result = new ArrayList<>();
        try {
            comInit = h.initCOM();
            // 查询 CMD 命令行数据
            List<Map<String, String>> graphicsCardInfo = WinCmdCaptureUtil.getWinGraphicsCardInfo();
            /*
             * intel 显存占用信息 标识符		名称
             * /gpu-intel/0	Intel Arc(TM) Graphics
             */
            List<Map<String, String>> intelHardware = LibreHardwareMonitorWMI.queryHardwareFromOhm(h, HardwareType.GpuIntel);
            getGraphicsCard3DS(h, result, graphicsCardInfo, intelHardware);
            log.debug("intelHardware : {},result:{} ", intelHardware, result);
            /*
             * amd 显存占用信息
             */
            List<Map<String, String>> amdHardware = LibreHardwareMonitorWMI.queryHardwareFromOhm(h, HardwareType.GpuAmd);
            getGraphicsCard3DS(h, result, graphicsCardInfo, amdHardware);
            log.debug("amdHardware : {},result:{} ", amdHardware, result);
            /*
             * nvidia 显存占用信息 标识符			    名称
             * /gpu-nvidia/0	NVIDIA GeForce RTX 4070 Ti SUPER
             */
            List<Map<String, String>> nvidiaHardware = LibreHardwareMonitorWMI.queryHardwareFromOhm(h, HardwareType.GpuNvidia);
            getGraphicsCard3DS(h, result, graphicsCardInfo, nvidiaHardware);
            log.debug("nvidiaHardware : {},result:{} ", nvidiaHardware, result);
            return result;
        } catch (Exception e) {
            // A failure is logged as a warning, and the entries already appended by earlier
            // vendors are still returned below.
            log.warn("COM exception: {}", e.getMessage());
        } finally {
            if (comInit) {
                h.unInitCOM();
            }
        }
        return result;
    }

    /**
     * Mutates and returns the result list passed in; an empty or null hardware list leaves it
     * unchanged.
     */
    private static List<GpuRunning> getGraphicsCard3DS(WmiQueryHandler h,
                                                       List<GpuRunning> result,
                                                       List<Map<String, String>> graphicsCardInfo,
                                                       List<Map<String, String>> hardwares) {
        // 获取显卡基础参数温度/频率/状态信息 d3d频率/温度
        if (CollectionUtil.isNotEmpty(hardwares)) {
            // 准备数据副本
            List<GpuSpecifications> cardInfos = BeanUtil.copyToList(graphicsCardInfo, GpuSpecifications.class);
            for (Map<String, String> hardware : hardwares) {
                String identifier = hardware.get("Identifier");
                String cardName = hardware.get("name");
                // Each sensor map is scoped to one hardware identifier, and its keys are sensor
                // names that are matched below by substring.
                Map<String, Double> d3dTemp = LibreHardwareMonitorWMI.getSensorFromOhm(h, SensorType.Temperature, identifier);
                Map<String, Double> d3dFreq = LibreHardwareMonitorWMI.getSensorFromOhm(h, SensorType.Clock, identifier);
                Map<String, Double> d3dLoad = LibreHardwareMonitorWMI.getSensorFromOhm(h, SensorType.Load, identifier);
                Map<String, Double> d3dMem = LibreHardwareMonitorWMI.getSensorFromOhm(h, SensorType.SmallData, identifier);
                int temp = 0;
                if (!d3dTemp.isEmpty()) {
                    for (Map.Entry<String, Double> entry : d3dTemp.entrySet()) {
                        // If several temperature sensors contain "GPU Core", the last one iterated
                        // wins; the value is rounded up, so 45.2 becomes 46.
                        if (entry.getKey().contains("GPU Core")) {
                            temp = BigDecimal.valueOf(entry.getValue()).setScale(0, RoundingMode.UP).intValue();
                        }
                    }
                }
                double freq = 0;
                if (!d3dFreq.isEmpty()) {
                    for (Map.Entry<String, Double> entry : d3dFreq.entrySet()) {
                        if (entry.getKey().contains("GPU Core")) {
                            // Rounded half-up to two decimals, so 1395.456 becomes 1395.46.
                            freq = BigDecimal.valueOf(entry.getValue()).setScale(2, RoundingMode.HALF_UP).doubleValue();
                        }
                    }
                }
                // These values stay at zero, and deviceKey stays empty, when there are no memory
                // sensors or when no specification matches the card's name.
                Double shareMem = 0.00;
                Double dedicateMem = 0.00;
                Double shareMemRate = 0.00;
                Double dedicateMemRate = 0.00;
                Double vMem = 0.00;
                Double vMemRate = 0.00;
                String deviceKey = "";
                if (!d3dMem.isEmpty()) {
                    log.debug("使用 cardName：{} 查找 graphicsCardInfo {} ", cardName, cardInfos);
                    if (!cardInfos.isEmpty()) {
                        // Matching is by exact device name, and the first match is taken.
                        GpuSpecifications cardInfo = cardInfos.stream()
                                .filter(graphicsCard -> cardName.equals(graphicsCard.getGpuDeviceName()))
                                .findFirst()
                                .orElse(null);
                        if (cardInfo != null) {
                            log.debug("使用 cardname：{} 查找到 CardInfo {} ，开始计算显存使用率", cardName, cardInfo);
                            // Dropping the matched specification by device key lets a second card
                            // with the same name pick up the next specification instead of reusing
                            // this one.
                            cardInfos = cardInfos.stream()
                                    .filter(ci -> !ci.getGpuDeviceKey().equals(cardInfo.getGpuDeviceKey()))
                                    .collect(Collectors.toList());
                            deviceKey = cardInfo.getGpuDeviceKey();
                            for (Map.Entry<String, Double> entry : d3dMem.entrySet()) {
                                if (entry.getKey().contains("D3D Shared Memory Used")) {
                                    shareMem = BigDecimal.valueOf(entry.getValue()).setScale(2, RoundingMode.HALF_UP).doubleValue();
                                    shareMemRate = calculatePercentage(shareMem, cardInfo.getGpuShareRamMB());
                                }
                                if (entry.getKey().contains("D3D Dedicated Memory Used")) {
                                    dedicateMem = BigDecimal.valueOf(entry.getValue()).setScale(2, RoundingMode.HALF_UP).doubleValue();
                                    dedicateMemRate = calculatePercentage(dedicateMem, cardInfo.getGpuDedicatedRamMB());
                                }
                            }
                            // Total used memory is the sum of shared and dedicated usage, and it
                            // is rated against the card's video RAM size.
                            vMem = shareMem + dedicateMem;
                            vMemRate = calculatePercentage(vMem, cardInfo.getGpuVideoRamMB());
                        }
                    }
                }
                // 处理数据 d3dTemp 与 d3dFreq
                GpuRunning card3D = GpuRunning.builder()
                        .gpuIdentifier(deviceKey)
                        .gpuName(cardName)
                        .gpuTemperature(temp)
                        .gpuFrequency(freq)
                        .gpuD3dJson(JSONUtil.toJsonStr(d3dLoad))
                        .gpuDedicatedRamMBUsed(dedicateMem)
                        .gpuDedicatedRamUsedRate(dedicateMemRate)
                        .gpuShareRamMBUsed(shareMem)
                        .gpuShareRamUsedRate(shareMemRate)
                        .gpuTotalRamMB(vMem)
                        .gpuTotalRamUsedRate(vMemRate).build();
                result.add(card3D);
            }
        }
        return result;
    }

    /**
     * Returns used/total as a percentage. The quotient is rounded half-up to three decimals before
     * it is multiplied by 100, so 1536 of 8192 gives 0.1875, then 0.188, then 18.8. A zero or null
     * total throws inside the try and yields 0.0 instead.
     */
    private static Double calculatePercentage(Double used, Integer total) {
        try {
            return BigDecimal.valueOf(used).divide(BigDecimal.valueOf(total), 3, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100L)).doubleValue();
        } catch (Exception e) {
            log.error("the valueStr: {} not a abnormal number.", total);
            return 0.00;
        }
    }
}

/*
 * Produces CPU frequency, CPU load, OS description, baseboard description and memory figures as
 * FacilityAttrContent values. Frequency averages LibreHardwareMonitorWMI clock sensors and falls
 * back to the processor's vendor frequency from OSHI. The OS and baseboard strings are built once
 * and kept in static fields, and are rebuilt only while blank. Memory values are passed through
 * from OshiUtils unchanged.
 */
package com.dortavel.ipcbutlerwindows.utils;

import cn.hutool.core.util.StrUtil;
import cn.hutool.system.oshi.OshiUtil;

import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;
import com.dortavel.ipcbutlercommon.common.enums.attr.HardwareType;
import com.dortavel.ipcbutlercommon.common.enums.attr.SensorType;
import com.dortavel.ipcbutlercommon.common.utils.OshiUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import oshi.hardware.CentralProcessor;
import oshi.software.os.OperatingSystem;

public class WinOshiUtil {
    private static final Logger log = LoggerFactory.getLogger(WinOshiUtil.class);

    /**
     * US-locale number format, so the output uses "." and parseDouble can read it back. Its
     * default of at most three fraction digits rounds the CPU load.
     */
    private static DecimalFormat DECIMAL_FORMAT = (DecimalFormat) NumberFormat.getNumberInstance(new Locale("en", "US"));

    private static String os;

    private static String baseboard;

    public static FacilityAttrContent buildCpuFrequency() {
        return FacilityAttrContent.builder().attrData(getCpuFrequency()).build();
    }

    /**
     * windows cpu 频率获取
     *
     * @return
     */
    private static double getCpuFrequency() {
        final CentralProcessor processor = OshiUtil.getHardware().getProcessor();
        Map<String, Double> freqs = LibreHardwareMonitorWMI.queryFromOhm(HardwareType.Cpu, SensorType.Clock);
        // Averages the per-core clock sensors, leaving out the "Bus Speed" entry and any NaN
        // values.
        List<Double> freqsList = freqs.entrySet()
                .stream()
                .filter(stringDoubleEntry -> !StrUtil.equalsIgnoreCase(stringDoubleEntry.getKey(), "Bus Speed") && !Double.isNaN(stringDoubleEntry.getValue()))
                .map(Map.Entry::getValue)
                .collect(Collectors.toList());
        BigDecimal average = BigDecimal.valueOf(freqsList.stream().mapToDouble(Double::doubleValue).average().orElse(0.0));
        // BigDecimal.equals also compares scale, but both sides come from BigDecimal.valueOf(0.0).
        // So an empty list or a true zero average matches.
        if (average.equals(BigDecimal.valueOf(0.0))) {
            // Vendor frequency is in Hz, clamped at 0 if negative, and converted to GHz truncated
            // to two places. For example, 2899999999 gives 2.89.
            average = BigDecimal.valueOf(Math.max(processor.getProcessorIdentifier().getVendorFreq(), 0) / 1e9).setScale(2, RoundingMode.DOWN);
            log.debug("\n\tgetWinCpuFrequency-queryFromOhm is empty, use baseFreq:{}", average);
            return average.doubleValue();}
        // Divides by 1000 and truncates to two places, e.g. an average of 3512.7 gives 3.51,
        // matching the GHz scale of the fallback.
        return average.divide(BigDecimal.valueOf(1000), 2, RoundingMode.DOWN).doubleValue();
    }

    public static FacilityAttrContent buildCpuLoad() {
        // Rounds the load up to a whole percent, e.g. 12.3 becomes 13.
        return FacilityAttrContent.builder().attrData((int) Math.ceil(getCpuLoad())).build();
    }

    private static double getCpuLoad() {
        double cpuLoad = 0;
        try {
            // Format and parse round the load to three decimals. An exception leaves 0, which the
            // floor below raises to 1.
            cpuLoad = Double.parseDouble(DECIMAL_FORMAT.format(OshiUtils.getCpuLoadByOshi()));
        } catch (Exception e) {
            log.error("get cpu load by oshi error.", e);
        }
        // 最小负载 1%
        return Math.max(cpuLoad, 1);
    }

    public static FacilityAttrContent buildOsInfo() {
        return FacilityAttrContent.builder().attrData(getOsInfo()).build();
    }

    private static String getOsInfo() {
        if (StringUtils.isBlank(os)) {OperatingSystem ost = OshiUtil.getOs();
            // Builds "manufacturer family version(bitness)" once and caches it in the static field
            // for later calls.
            os = ost.getManufacturer() + " " + ost.getFamily() + " " + ost.getVersionInfo().getVersion() + "(" + ost.getBitness() + ")";}
        return os;
    }

    public static FacilityAttrContent buildBaseboardType() {
        return FacilityAttrContent.builder().attrData(getWinBaseboardType()).build();
    }

    private static String getWinBaseboardType() {
        // Manufacturer and version joined by a space, cached after the first non-blank result.
        if (StringUtils.isBlank(baseboard)) {baseboard = OshiUtil.getSystem().getBaseboard().getManufacturer() + " " + OshiUtil.getSystem().getBaseboard().getVersion();}
        return baseboard;
    }


    public static FacilityAttrContent buildMemoryCap() {
        return FacilityAttrContent.builder().attrData(OshiUtils.getMemoryCap()).build();
    }

    public static FacilityAttrContent buildMemoryAvailable() {
        return FacilityAttrContent.builder().attrData(OshiUtils.getMemoryAvailable()).build();
    }

    public static FacilityAttrContent buildMemoryOccupyRate() {
        return FacilityAttrContent.builder().attrData(OshiUtils.getMemoryOccupyRate()).build();
    }


}

/*
 * Runs smartctl with JSON output for each disk named by
 * IntegratedOshiUtil.getDiskStoresPartitionDetail and condenses each report into a small health
 * summary. getDiskInfoFromSmart keys the summaries by those disk names, and
 * FacilityAttrInfoBuildUtil later looks up diskType and diskProtocol under the same names.
 * parseSmart gathers abnormal findings from exit-status bits, smartctl messages, ATA attribute
 * failures and the NVMe warning field.
 */
package com.dortavel.ipcbutlercommon.attributes.utils;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.common.CommandExecutionUtil;
import com.dortavel.ipcbutlercommon.context.ApplicationContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通过 smartctl（smartmontools）读取硬盘 SMART 信息
 */
public class DiskSmartUtil {

    private static final Logger log = LoggerFactory.getLogger(DiskSmartUtil.class);

    /**
     * smartctl 退出码第4~8位的含义（前3位为读取失败，见 messages）
     */
    private static final String[] EXIT_BITS = {"", "", "", "SMART状态：硬盘故障",
            "有预失效属性低于阈值", "有属性曾低于阈值", "错误日志有记录", "自检日志有错误"};

    private DiskSmartUtil() {
    }

    /**
     * 每块有挂载分区的硬盘（顺序同 IntegratedOshiUtil.getDiskStoresPartitionDetail）-> JSON 字符串：
     * diskTemp（有才给）、diskHealthSelfTest、diskSmartAbnormalInfos、diskType、diskProtocol。
     * 没有 smartctl 或没有硬盘时为空
     */
    public static Map<String, String> getDiskInfoFromSmart() {
        Map<String, String> infos = new LinkedHashMap<>();
        // Empty output from a version probe is taken to mean smartctl is not available, so the
        // empty map is returned.
        if (CommandExecutionUtil.executeCommand(5, "smartctl", "--version").isEmpty()) {
            log.debug("smartctl not found.");
            return infos;
        }
        for (String disk : IntegratedOshiUtil.getDiskStoresPartitionDetail().keySet()) {
            // windows: \\.\PHYSICALDRIVE0 -> /dev/pd0
            String device = ApplicationContext.isWindows()
                    ? "/dev/pd" + StrUtil.subAfter(disk.toUpperCase(), "PHYSICALDRIVE", true) : disk;
            // Output lines are rejoined so the whole report can be parsed as one JSON document.
            String output = String.join("\n", CommandExecutionUtil.executeCommand(30, "smartctl", "-a", "-j", device));
            // Disks whose report is not a JSON object get no entry, so callers must allow for
            // absent disks.
            if (!JSONUtil.isTypeJSONObject(output)) {
                continue;
            }
            infos.put(disk, parseSmart(JSONUtil.parseObj(output)).toString());
        }
        return infos;
    }

    /**
     * smartctl -j 的输出转为硬盘健康信息
     */
    public static JSONObject parseSmart(JSONObject smart) {
        JSONObject info = new JSONObject();
        // A missing exit status counts as 0, which adds nothing in the bit scan.
        Integer exit = smart.getByPath("smartctl.exit_status", Integer.class);
        int exitStatus = exit == null ? 0 : exit;
        List<String> abnormal = new ArrayList<>();
        // Each set bit with a non-empty label adds that label; for exit status 12 (bits 2 and 3),
        // bit 2 has an empty label and is skipped, leaving only the bit 3 disk-failure text.
        for (int bit = 0; bit < EXIT_BITS.length; bit++) {
            if ((exitStatus & (1 << bit)) != 0 && StrUtil.isNotEmpty(EXIT_BITS[bit])) {
                abnormal.add(EXIT_BITS[bit]);
            }
        }
        JSONArray messages = smart.getByPath("smartctl.messages", JSONArray.class);
        if (messages != null) {
            messages.jsonIter().forEach(msg -> abnormal.add(msg.getStr("string")));
        }
        Boolean passed = smart.getByPath("smart_status.passed", Boolean.class);
        // An absent overall SMART verdict is itself reported as abnormal.
        if (passed == null) {
            abnormal.add("SMART状态不可用");
        }
        JSONArray attributes = smart.getByPath("ata_smart_attributes.table", JSONArray.class);
        if (attributes != null) {
            for (JSONObject attr : attributes.jsonIter()) {
                if (StrUtil.isNotBlank(attr.getStr("when_failed"))) {
                    abnormal.add(attr.getStr("name") + ": " + attr.getStr("when_failed"));
                }
            }
        }
        Integer criticalWarning = smart.getByPath("nvme_smart_health_information_log.critical_warning", Integer.class);
        if (criticalWarning != null && criticalWarning != 0) {
            abnormal.add("NVMe critical_warning: " + criticalWarning);
        }
        Integer temp = smart.getByPath("temperature.current", Integer.class);
        if (temp != null) {
            info.set("diskTemp", temp);
        }
        // Uses smartctl's pass verdict when present; otherwise passes unless exit bit 3 (value 8)
        // is set, so exit status 4 with no verdict gives true.
        info.set("diskHealthSelfTest", passed != null ? passed : (exitStatus & (1 << 3)) == 0);
        info.set("diskSmartAbnormalInfos", abnormal);
        String protocol = smart.getByPath("device.protocol", String.class);
        if (protocol != null) {
            info.set("diskProtocol", protocol);
        }
        Integer rotation = smart.getByPath("rotation_rate", Integer.class);
        // A positive rotation rate means HDD; a zero rate, or an NVMe device with no rate, means
        // SSD; with neither, diskType is left out. A rate of 7200 gives HDD.
        if (rotation != null || "NVMe".equalsIgnoreCase(protocol)) {
            info.set("diskType", rotation != null && rotation > 0 ? "HDD" : "SSD");
        }
        return info;
    }
}

/*
 * Serves device-monitoring data in two forms: live values held in AttrReportTask's caches, and
 * stored history read through FacilityAttrMonitorMapper. getMainFacilityAttr builds a dashboard
 * snapshot of CPU, memory and physical disks. For that it pairs SMART disk entries with OSHI disk
 * stores by position and sums their partitions' capacity and usage. getLatestFacilityAttrs and the
 * four-argument getHistoryFacilityAttrs share buildChildren to turn stored details into
 * FacilityAttr trees: a first-level attribute, then one node per record, then one leaf per JSON
 * key. getFacilityAttrView uses the deepest identifier's data type to choose between a
 * time-sampled trend and a per-value count for pie charts.
 */
package com.dortavel.ipcbutlerwindows.service.impl;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.io.unit.DataSizeUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.attributes.entity.CollectItems;
import com.dortavel.ipcbutlercommon.attributes.entity.DiskHealthStatus;
import com.dortavel.ipcbutlercommon.attributes.entity.FacilityAttrContent;
import com.dortavel.ipcbutlercommon.attributes.entity.FacilityAttrDataType;
import com.dortavel.ipcbutlercommon.attributes.entity.FacilityAttrDetail;
import com.dortavel.ipcbutlercommon.attributes.entity.FacilityAttributes;
import com.dortavel.ipcbutlercommon.attributes.entity.TimePeriods;
import com.dortavel.ipcbutlercommon.attributes.utils.DiskSmartUtil;
import com.dortavel.ipcbutlercommon.attributes.utils.FacilityAttrInfoBuildUtil;
import com.dortavel.ipcbutlercommon.attributes.utils.IntegratedOshiUtil;
import com.dortavel.ipcbutlercommon.context.ApplicationContext;
import com.dortavel.ipcbutlercommon.entity.FacilityAttr;
import com.dortavel.ipcbutlerwindows.entity.vo.FacilityAttrBasicViewVo;
import com.dortavel.ipcbutlerwindows.entity.vo.FacilityAttrStatisticVo;
import com.dortavel.ipcbutlerwindows.entity.vo.FacilityAttrTrendVo;
import com.dortavel.ipcbutlerwindows.entity.vo.HistoryFacilityAttrVo;
import com.dortavel.ipcbutlerwindows.entity.vo.LatestFacilityAttrsVo;
import com.dortavel.ipcbutlerwindows.entity.vo.MainFacilityAttrVo;
import com.dortavel.ipcbutlerwindows.mapper.FacilityAttrMonitorMapper;
import com.dortavel.ipcbutlerwindows.service.IFacilityAttrMonitorService;
import com.dortavel.ipcbutlerwindows.system.AttrReportTask;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Spring singleton; its only state is the two injected collaborators, so every call reads fresh
 * cache or database data and keeps nothing between calls.
 */
@Service
public class FacilityAttrMonitorServiceImpl implements IFacilityAttrMonitorService {

    private static final Logger log = LoggerFactory.getLogger(FacilityAttrMonitorServiceImpl.class);

    /**
     * Persistence for attribute rows: inserts, time-window history queries and deletion all pass
     * straight through it.
     */
    @Resource
    private FacilityAttrMonitorMapper facilityAttrMonitorMapper;

    /**
     * Source of every live value here: the flat dashboard cache, the per-attribute content cache,
     * the per-attribute time record and the latest global collection time.
     */
    @Resource
    private AttrReportTask attrReportTask;

    @Override
    public void addFacilityAttr(FacilityAttr facilityAttr) {
        // Plain delegation with no validation or defaulting; whatever the mapper rejects surfaces
        // to the caller as its exception.
        facilityAttrMonitorMapper.addFacilityAttr(facilityAttr);
    }


    @Override
    public MainFacilityAttrVo getMainFacilityAttr() {
        // The flat cache is preferred; when it is empty or null, the branch below reads the same
        // figures live so the dashboard still renders before the report task has filled the cache.
        Map<String, Object> cacheData = attrReportTask.getCacheData();
        log.debug("\n \tcacheData:{}", cacheData);
        // SMART data comes from the application context first and is only collected directly when
        // that is empty. If collection throws, the error is logged and the map stays empty or
        // null, so buildSubDisk returns an empty disk list instead of failing the whole call.
        Map<String, String> diskInfoFromSmart = ApplicationContext.getDiskSmartInfos();
        if (MapUtil.isEmpty(diskInfoFromSmart)) {
            try {
                diskInfoFromSmart = DiskSmartUtil.getDiskInfoFromSmart();
            } catch (Exception e) {
                log.error("get diskInfoFromSmart error.", e);
            }

        }
        if (MapUtil.isEmpty(cacheData)) {
            // Capacity and occupancy are read once into locals because memoryAvailable is derived
            // from both and must use the same pair of readings.
            double memoryOccupyRate = FacilityAttrInfoBuildUtil.getMemoryOccupyRate();
            String memoryCap = FacilityAttrInfoBuildUtil.getMemoryCap();
            String diskCapStr = FacilityAttrInfoBuildUtil.getDiskCap();
            String diskFreeStr = FacilityAttrInfoBuildUtil.getDiskFree();
            MainFacilityAttrVo cacheEmpty = MainFacilityAttrVo.builder()
                    .cpuLoad(FacilityAttrInfoBuildUtil.getCpuLoad())
                    .cpuFrequency(IntegratedOshiUtil.getCpuFrequency())
                    .cpuTemp(FacilityAttrInfoBuildUtil.getCpuTemp())
                    .memoryOccupyRate(memoryOccupyRate)
                    .memoryAvailable(parseMemoryAvailable(memoryOccupyRate, memoryCap))
                    .memoryCap(memoryCap)
                    .subDisks(buildSubDisk(diskCapStr, diskFreeStr, diskInfoFromSmart))
                    .build();
            // getCpuFrequency is called again here only for the log line, so the logged frequency
            // can differ from the one placed in the returned object.
            log.debug("\n \tcacheData isEmpty IntegratedOshiUtil.getCpuFrequency():{}, cacheEmpty {}", IntegratedOshiUtil.getCpuFrequency(), cacheEmpty);
            return cacheEmpty;
        }

        // 数据类型转换
        double memoryOccupyRate = (double) cacheData.get(CollectItems.MEMORY_OCCUPY_RATE.getItemName());
        // String.valueOf turns an absent entry into the text "null". parseMemoryAvailable then
        // returns "", and buildSubDisk's catch yields an empty disk list.
        String memoryCap = String.valueOf(cacheData.get(CollectItems.MEMORY_CAP.getItemName()));
        String diskCapStr = String.valueOf(cacheData.get(CollectItems.DISK_CAP.getItemName()));
        String diskFreeStr = String.valueOf(cacheData.get(CollectItems.DISK_FREE.getItemName()));
        MainFacilityAttrVo fromCache = MainFacilityAttrVo.builder()
                .cpuLoad((Double) cacheData.get(CollectItems.CPU_LOAD.getItemName()))
                .cpuFrequency((Double) cacheData.get(CollectItems.CPU_FREQUENCY.getItemName()))
                .cpuTemp((Integer) cacheData.get(CollectItems.CPU_TEMP.getItemName()))
                .memoryOccupyRate(memoryOccupyRate)
                .memoryAvailable(parseMemoryAvailable(memoryOccupyRate, memoryCap))
                .memoryCap(memoryCap)
                .subDisks(buildSubDisk(diskCapStr, diskFreeStr, diskInfoFromSmart))
                .build();
        log.debug("\n \tcacheData notEmpty fromCache:{}", fromCache);
        return fromCache;
    }

    /**
     * Rewrites the given map in place, turning each String value into a Boolean, Double or Integer
     * according to the data type of its CollectItems entry. LONG items become Integer, which
     * matches the Integer cast used for CPU temperature. Other types stay as strings, and every
     * value must be a String or the cast below throws.
     */
    private void dataTypeConvert(Map<String, Object> cacheData) {
        for (Map.Entry<String, Object> entry : cacheData.entrySet()) {
            CollectItems items = CollectItems.getCollectItemByIdentifier(entry.getKey());
            FacilityAttrDataType dataType = items.getDataType();
            String valueStr = (String) entry.getValue();
            switch (dataType) {
                case BOOLEAN:
                    entry.setValue(Boolean.valueOf(valueStr));
                    break;
                case DOUBLE:
                    entry.setValue(Double.valueOf(valueStr));
                    break;
                case LONG:
                    entry.setValue(Integer.valueOf(valueStr));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Spaces are removed so a capacity such as "16 GB" parses as "16GB". The byte count is
     * multiplied by the free share (100 - rate) and divided by 100 to two decimals, rounding up.
     * longValue then drops the fraction before formatting. Example: 16 GB is 17179869184 bytes; at
     * 75% occupied that gives 17179869184 × 25 / 100 = 4294967296, formatted as 4 GB. Any parse
     * failure is logged and returns "".
     */
    private String parseMemoryAvailable(double memoryOccupyRate, String memoryCap) {
        try {
            return DataSizeUtil.format(BigDecimal.valueOf(DataSizeUtil.parse(StrUtil.replace(memoryCap, " ", "")))
                    .multiply(BigDecimal.valueOf(100 - memoryOccupyRate))
                    .divide(BigDecimal.valueOf(100), 2, RoundingMode.UP)
                    .longValue());
        } catch (Exception e) {
            log.error("parseMemoryAvailable error.", e);
        }
        return "";
    }

    /**
     * Expects a JSON object keyed by logical disk name with the "盘" suffix, for example {"C盘":"100
     * GB"}. It returns {"C":107374182400}, so keys become bare drive letters that match partition
     * names once ":\" is stripped. Malformed input throws, and buildSubDisk's outer catch handles
     * it.
     */
    private Map<String, Long> parseDiskCap(String diskCapStr) {
        JSONObject diskCapObj = JSONUtil.parseObj(diskCapStr);
        Map<String, Long> disksCap = new HashMap<>();
        for (Map.Entry<String, Object> diskCapEntry : diskCapObj.entrySet()) {
            disksCap.put(StrUtil.replace(diskCapEntry.getKey(), "盘", ""),
                    DataSizeUtil.parse(StrUtil.replace(String.valueOf(diskCapEntry.getValue()), " ", "")));
        }
        return disksCap;
    }

    /**
     * Expects a JSON object of usage percentages, for example {"C盘":"45.5%"}, and returns
     * {"C":45.5}. Values stay on a 0-100 scale, which is why later code divides by 100.
     */
    private Map<String, Double> parseDiskUsage(String diskFreeStr) {
        JSONObject disksUsageObj = JSONUtil.parseObj(diskFreeStr);
        Map<String, Double> disksUsage = new HashMap<>();
        for (Map.Entry<String, Object> disksUsageEntry : disksUsageObj.entrySet()) {
            disksUsage.put(StrUtil.replace(disksUsageEntry.getKey(), "盘", ""),
                    Double.valueOf(StrUtil.replace(String.valueOf(disksUsageEntry.getValue()), "%", "")));
        }
        return disksUsage;
    }

    /**
     * One entry is returned per SMART disk. Each carries totals summed over the partitions of the
     * OSHI disk store matched to it, plus a per-partition breakdown.
     */
    private List<MainFacilityAttrVo.SubDiskVo> buildSubDisk(String diskCapStr, String diskFreeStr, Map<String, String> diskInfoFromSmart) {
        try {
            Map<String, List<String>> partitionDetail = IntegratedOshiUtil.getDiskStoresPartitionDetail();
            // isEmpty
            if (CollectionUtil.isEmpty(diskInfoFromSmart) || CollectionUtil.isEmpty(partitionDetail)) {
                // Without either source no disk can be paired, so an empty list is returned
                // instead of partial entries.
                return Collections.emptyList();
            }
            // 名称要按顺序对应
            List<String> smartNames = diskInfoFromSmart.keySet().stream()
                    .collect(Collectors.toList());
            List<String> oshiNames = partitionDetail.keySet().stream()
                    .collect(Collectors.toList());
            // both removed
            if (CollectionUtil.size(smartNames) != CollectionUtil.size(oshiNames)) {
                int size = Math.min(CollectionUtil.size(smartNames), CollectionUtil.size(oshiNames));
                List<String> newSmartNames = ListUtil.sub(smartNames, 0, size);
                List<String> newOshiNames = ListUtil.sub(oshiNames, 0, size);
                smartNames.stream().filter(name -> !CollectionUtil.contains(newSmartNames, name))
                        .forEach(diskInfoFromSmart::remove);
                oshiNames.stream().filter(name -> !CollectionUtil.contains(newOshiNames, name))
                        .forEach(partitionDetail::remove);
                smartNames = newSmartNames;
                oshiNames = newOshiNames;
            }
            // 解析，key为逻辑盘名：盘符，如D
            Map<String, Long> diskCap = parseDiskCap(diskCapStr);
            Map<String, Double> diskUsage = parseDiskUsage(diskFreeStr);

            // Maps SMART name to OSHI name. It is used only for key lookups, so the TreeMap
            // ordering has no effect on the output.
            Map<String, String> nameConvertMap = new TreeMap<>();
            for (int index = 0; index < smartNames.size(); index++) {
                nameConvertMap.put(smartNames.get(index), oshiNames.get(index));
            }
            List<MainFacilityAttrVo.SubDiskVo> subDiskVos = new ArrayList<>();
            // Iterates the possibly trimmed SMART map, so after trimming every key has a partner
            // in nameConvertMap. Output order follows this map's iteration order.
            for (Map.Entry<String, String> smartInfoEntry : diskInfoFromSmart.entrySet()) {
                // Failures are caught per disk. A partition letter missing from the capacity or
                // usage map, or a capacity total of zero in the division below, drops only that
                // disk and keeps the rest.
                try {
                    List<String> partitions = partitionDetail.get(nameConvertMap.get(smartInfoEntry.getKey()));
                    // 子盘的容量Long
                    Long subDiskCap = buildSubDiskCap(diskCap, partitions);
                    // 子盘的使用Long = 动态盘使用率 * 子盘容量
                    Long subDiskUsed = buildSubDiskUsed(diskUsage, diskCap, partitions);
                    MainFacilityAttrVo.SubDiskVo diskVo = MainFacilityAttrVo.SubDiskVo.builder()
                            .subDiskName(smartInfoEntry.getKey())
                            .subDiskUsage(BigDecimal.valueOf(subDiskUsed).divide(BigDecimal.valueOf(subDiskCap), 4, RoundingMode.UP)
                                    .multiply(BigDecimal.valueOf(100)).doubleValue())
                            .subDiskUsed(DataSizeUtil.format(subDiskUsed))
                            .subDiskCap(DataSizeUtil.format(subDiskCap))
                            .subDiskTemp(getDiskTemp(smartInfoEntry.getValue()))  // Integer
                            .subDiskStatus(getSubDiskStatus(smartInfoEntry.getValue()).name())
                            .logicalDisks(buildLogicalDisk(diskUsage, diskCap, partitions))
                            .build();
                    subDiskVos.add(diskVo);
                } catch (Exception e) {
                    log.error("build sub disk info error.", e);
                }
            }
            return subDiskVos;
        } catch (Exception e) {
            log.error("buildSubDisk error.", e);
        }
        return Collections.emptyList();
    }

    /**
     * Each partition name such as "C:\" is reduced to "C" to look up its byte capacity, and the
     * totals are summed. A letter with no capacity entry fails when the null is unboxed.
     */
    private Long buildSubDiskCap(Map<String, Long> diskCap, List<String> partitions) {
        long totalCap = 0L;
        for (String partition : partitions) {
            totalCap += diskCap.get(StrUtil.replace(partition, ":\\", ""));
        }
        return totalCap;
    }

    /**
     * The used bytes of each partition are estimated as capacity × percentage / 100, rounded down,
     * then summed. Example: 214748364800 bytes at 45.5% gives 97710505984. The result is only as
     * precise as the reported percentage.
     */
    private Long buildSubDiskUsed(Map<String, Double> diskUsage, Map<String, Long> diskCap, List<String> partitions) {
        long totalUsed = 0L;
        for (String partition : partitions) {
            String logicName = StrUtil.replace(partition, ":\\", "");
            totalUsed += BigDecimal.valueOf(diskCap.get(logicName))
                    .multiply(BigDecimal.valueOf(diskUsage.get(logicName))).divide(BigDecimal.valueOf(100), RoundingMode.DOWN)
                    .longValue();
        }
        return totalUsed;
    }

    /**
     * Returns the "diskTemp" field of the SMART JSON as an Integer, passed through unchanged into
     * the disk entry.
     */
    private Integer getDiskTemp(String smartDiskInfo) {
        JSONObject diskInfoFromJson = JSONUtil.parseObj(smartDiskInfo);
        return diskInfoFromJson.getInt("diskTemp");
    }

    private DiskHealthStatus getSubDiskStatus(String smartDiskInfo) {
        JSONObject smartInfo = JSONUtil.parseObj(smartDiskInfo);
        // 整体测试没过为错，有smart数据异常为警告
        if (!smartInfo.getBool("diskHealthSelfTest")) {
            return DiskHealthStatus.FAULT;
        }
        JSONArray abnormalInfos = smartInfo.getJSONArray("diskSmartAbnormalInfos");
        if (CollectionUtil.isNotEmpty(abnormalInfos)) {
            return DiskHealthStatus.CAUTION;
        }
        return DiskHealthStatus.GOOD;
    }


    /**
     * Produces one entry per partition of the physical disk, named by drive letter plus "盘". It
     * uses the same capacity-times-percentage estimate as buildSubDiskUsed, so the partition
     * figures add up to the disk totals computed there.
     */
    private List<MainFacilityAttrVo.LogicalDiskVo> buildLogicalDisk(Map<String, Double> diskUsage, Map<String, Long> diskCap, List<String> partitions) {
        List<MainFacilityAttrVo.LogicalDiskVo> logicalDiskVos = new ArrayList<>();
        for (String partition : partitions) {
            // 盘符 只是字母
            String partitionName = StrUtil.replace(partition, ":\\", "");
            MainFacilityAttrVo.LogicalDiskVo logicalDiskVo = MainFacilityAttrVo.LogicalDiskVo.builder()
                    .logicalDiskName(partitionName + "盘")
                    // double
                    .logicalDiskUsage(diskUsage.get(partitionName))
                    .logicalDiskUsed(DataSizeUtil.format(BigDecimal.valueOf(diskCap.get(partitionName))
                            .multiply(BigDecimal.valueOf(diskUsage.get(partitionName)))
                            .divide(BigDecimal.valueOf(100), RoundingMode.DOWN)
                            .longValue()))
                    .logicalDiskCap(DataSizeUtil.format(diskCap.get(partitionName)))
                    .build();
            logicalDiskVos.add(logicalDiskVo);
        }
        return logicalDiskVos;
    }

    /**
     * @param attrNames
     * @return
     * @query eg: CPU >核心数|内存 >已用
     */
    @Override
    public LatestFacilityAttrsVo getLatestFacilityAttrs(String attrNames) {
        try {
            LatestFacilityAttrsVo latestFacilityAttrsVo = buildLatestFacilityAttrs();
            List<FacilityAttr> facilityAttrs = latestFacilityAttrsVo.getFacilityAttrs();
            // Keys and units are set before filtering because copyFacilityAttr copies them. The
            // filtered copies would otherwise lack both.
            facilityAttrs.forEach(attr -> buildFacilityAttrKey(attr, ""));
            if (StrUtil.isBlank(attrNames)) {
                return latestFacilityAttrsVo;
            }
            List<List<String>> attrNamesList = parseAttrNameList(attrNames);
            List<FacilityAttr> newFacilityAttrs = new ArrayList<>();
            for (List<String> names : attrNamesList) {
                // Empty paths come from segments such as "a||b" and are ignored, not treated as
                // errors.
                if (CollectionUtil.isEmpty(names)) {
                    continue;
                }
                // Roots are matched by display name (attrName), not by identifier; only the first
                // match is used.
                String rootName = names.get(0);
                Optional<FacilityAttr> attrOptional = facilityAttrs.stream()
                        .filter(attr -> StrUtil.equals(rootName, attr.getAttrName())).findFirst();
                if (!attrOptional.isPresent()) {
                    continue;
                }
                FacilityAttr facilityAttr = attrOptional.get();
                FacilityAttr newParentAttr = copyFacilityAttr(facilityAttr);
                newFacilityAttrs.add(newParentAttr);
                List<FacilityAttr> children = facilityAttr.getChildren();
                // One child is descended per remaining name. When a name is not found, children is
                // left unchanged, so the next name is searched at the same level. Each copy is
                // created without children, so the result ends at the last matched node, even when
                // that node has children in the full tree.
                for (int index = 1; index < names.size() && !CollectionUtil.isEmpty(children); index++) {
                    int theIndex = index;
                    Optional<FacilityAttr> childOptional = children.stream()
                            .filter(attr -> StrUtil.equals(names.get(theIndex), attr.getAttrName())).findFirst();
                    if (childOptional.isPresent()) {
                        FacilityAttr child = childOptional.get();
                        FacilityAttr newChildAttr = copyFacilityAttr(child);
                        newParentAttr.setChildren(Collections.singletonList(newChildAttr));
                        newParentAttr = newChildAttr;
                        children = child.getChildren();
                    }
                }
            }
            latestFacilityAttrsVo.setFacilityAttrs(newFacilityAttrs);
            return latestFacilityAttrsVo;
        } catch (Exception e) {
            log.warn("get latest facility attrs error.", e);
        }
        return null;
    }

    /**
     * Splits on "|" into paths and on ">" into trimmed, non-empty names. Example: "CPU >核心数|内存
     * >已用" becomes [[CPU, 核心数], [内存, 已用]].
     */
    private List<List<String>> parseAttrNameList(String attrNames) {
        List<String> attrNameList = StrUtil.split(attrNames, "|");
        return attrNameList.stream().map(CharSequenceUtil::trim)
                .map(names -> StrUtil.splitTrim(names, ">"))
                .collect(Collectors.toList());
    }

    /**
     * Copies every field except children, so callers attach only the branch they select.
     * attrDetails is passed by reference, not rebuilt.
     */
    private FacilityAttr copyFacilityAttr(FacilityAttr sourceAttr) {
        return FacilityAttr.builder()
                .attrName(sourceAttr.getAttrName())
                .attrIdentifier(sourceAttr.getAttrIdentifier())
                .key(sourceAttr.getKey())
                .upsertTime(sourceAttr.getUpsertTime())
                .dataUnit(sourceAttr.getDataUnit())
                .attrData(sourceAttr.getAttrData())
                .attrDetails(sourceAttr.getAttrDetails())
                .build();
    }

    /**
     * Depth-first pass in which the key always equals the identifier. The unit comes from
     * FacilityAttributes when the identifier is known; otherwise the parent's already-resolved
     * unit is inherited. Top-level calls pass "", so unknown roots get an empty unit.
     */
    private void buildFacilityAttrKey(FacilityAttr attr, String parentDataUnit) {
        attr.setKey(attr.getAttrIdentifier());
        FacilityAttributes collectItem = FacilityAttributes.getCollectItemByIdentifier(attr.getAttrIdentifier());
        if (collectItem != FacilityAttributes.UNDEFINED) {
            attr.setDataUnit(collectItem.getDataUnit());
        } else {
            attr.setDataUnit(parentDataUnit);
        }
        List<FacilityAttr> children = attr.getChildren();
        if (CollectionUtil.isEmpty(children)) {
            return;
        }
        children.forEach(child -> buildFacilityAttrKey(child, attr.getDataUnit()));
    }

    /**
     * Turns the content cache into one first-level FacilityAttr per non-null entry, in the cache's
     * iteration order. The list is stamped with the global collection time.
     */
    public LatestFacilityAttrsVo buildLatestFacilityAttrs() {
        Map<String, FacilityAttrContent> cacheData = attrReportTask.getCacheAttributesData();
        Long latestCollectionTime = attrReportTask.getCollectionTime();
        Map<String, Long> cacheAttrTimeRecord = attrReportTask.getCacheAttrTimeRecord();
        List<FacilityAttr> facilityAttrs = new ArrayList<>();
        cacheData.forEach((attrKey, attrValue) -> {
            if (Objects.isNull(attrValue)) {
                return;
            }
            Long cacheTime = cacheAttrTimeRecord.get(attrKey);
            // An attribute collected on its own schedule keeps its recorded time; otherwise the
            // global collection time is used.
            Long collectionTime = Objects.nonNull(cacheTime) ? cacheTime : latestCollectionTime;
            FacilityAttr firstLevelAttr = FacilityAttr.builder()
                    .attrName(FacilityAttributes.getCollectItemByIdentifier(attrKey).getItemDesc())
                    .attrIdentifier(attrKey)
                    .attrData(String.valueOf(attrValue.getAttrData()))
                    .upsertTime(collectionTime)
                    .build();
            List<FacilityAttrDetail> attrContents = attrValue.getAttrDetails();
            if (CollectionUtil.isEmpty(attrContents)) {
                facilityAttrs.add(firstLevelAttr);
                return;
            }
            // 解析JSONObject还原成原来的实体类
            attrContents = JSONUtil.toList(JSONUtil.toJsonStr(attrContents), FacilityAttrDetail.class);
            // A single detail expands directly under the first level. Several details each get an
            // intermediate node named by recordId, giving a three-level tree.
            if (attrContents.size() == 1) {
                FacilityAttrDetail content = attrContents.get(0);
                buildChildren(collectionTime, firstLevelAttr, content);
            } else {
                List<FacilityAttr> children = new ArrayList<>();
                for (FacilityAttrDetail attrContent : attrContents) {
                    FacilityAttr secondLevelAttr = FacilityAttr.builder()
                            .attrName(attrContent.getRecordId())
                            .attrIdentifier(attrContent.getRecordId())
                            .upsertTime(collectionTime)
                            .build();
                    buildChildren(collectionTime, secondLevelAttr, attrContent);
                    children.add(secondLevelAttr);
                }
                firstLevelAttr.setChildren(children);
            }
            facilityAttrs.add(firstLevelAttr);
        });
        return LatestFacilityAttrsVo.builder().facilityAttrs(facilityAttrs).upsertTime(latestCollectionTime).build();
    }

    /**
     * A JSONObject value becomes one child per key; the name is the known description or the raw
     * key, and the data is the stringified value. Example: {"used":"10GB","free":"5GB"} gives two
     * children. The parent gets the JSON text only when its data is blank, which always holds for
     * record nodes. A scalar value instead overwrites the parent's data.
     */
    private void buildChildren(Long collectionTime, FacilityAttr parentLevelAttr, FacilityAttrDetail content) {
        Object firstLevelValue = content.getValue();
        if (firstLevelValue instanceof JSONObject) {
            JSONObject firstLevelValueObj = (JSONObject) firstLevelValue;
            if (StrUtil.isBlank(parentLevelAttr.getAttrData())) {
                parentLevelAttr.setAttrData(JSONUtil.toJsonStr(firstLevelValueObj));
            }
            parentLevelAttr.setChildren(firstLevelValueObj.entrySet().stream()
                    .map(entry -> FacilityAttr.builder()
                            .attrName(StrUtil.blankToDefault(FacilityAttributes.getCollectItemByIdentifier(entry.getKey()).getItemDesc(), entry.getKey()))
                            .attrIdentifier(entry.getKey())
                            .upsertTime(collectionTime)
                            .attrData(String.valueOf(entry.getValue()))
                            .build())
                    .collect(Collectors.toList()));
        } else {
            parentLevelAttr.setAttrData(String.valueOf(firstLevelValue));
        }
    }


    /**
     * Loads the stored rows of the first identifier for the period's time window. Each row is
     * rebuilt into the same tree shape as the live cache, then narrowed to the second and third
     * identifiers. Each point is returned with the unit of the deepest identifier. A blank first
     * identifier returns an empty list without querying.
     */
    @Override
    public List<HistoryFacilityAttrVo> getHistoryFacilityAttrs(String firstAttrIdentifier, String secondAttrIdentifier,
                                                               String thirdAttrIdentifier, TimePeriods timePeriod) {
        if (StrUtil.isBlank(firstAttrIdentifier)) {
            return new ArrayList<>();
        }
        TimePeriods.TimeField timeField = TimePeriods.getTimeField(timePeriod);
        List<HistoryFacilityAttrVo> historyFacilityAttrs = facilityAttrMonitorMapper.getHistoryFacilityAttrs(firstAttrIdentifier
                , timeField.getBeginTime(), timeField.getEndTime());
        String dataUnit = getDataUnit(firstAttrIdentifier, secondAttrIdentifier, thirdAttrIdentifier);
        return historyFacilityAttrs.stream().map(attrVo -> {
            String attrValue = attrVo.getOriginalValue();
            String valueDetail = attrVo.getValueDetail();
            Long collectionTime = attrVo.getCollectionTime();
            FacilityAttr firstLevelAttr = FacilityAttr.builder()
                    .attrName(FacilityAttributes.getCollectItemByIdentifier(firstAttrIdentifier).getItemDesc())
                    .attrIdentifier(firstAttrIdentifier)
                    .attrData(attrValue)
                    .upsertTime(collectionTime)
                    .build();
            // A detail that is not a JSON array carries no children, so the row's own value is the
            // point.
            if (!JSONUtil.isJsonArray(valueDetail)) {
                return firstLevelAttr;
            }
            List<FacilityAttrDetail> attrContents = JSONUtil.toList(valueDetail, FacilityAttrDetail.class);
            if (CollectionUtil.isEmpty(attrContents)) {
                log.warn("the attr contents is empty.");
            } else if (attrContents.size() == 1) {
                // 如果只有一个，说明只有二级属性或二级属性是最后一层
                FacilityAttrDetail content = attrContents.get(0);
                buildChildren(collectionTime, firstLevelAttr, content);
            } else {
                List<FacilityAttr> children = new ArrayList<>();
                for (FacilityAttrDetail attrContent : attrContents) {
                    FacilityAttr secondLevelAttr = FacilityAttr.builder()
                            .attrName(attrContent.getRecordId())
                            .attrIdentifier(attrContent.getRecordId())
                            .upsertTime(collectionTime)
                            .build();
                    buildChildren(collectionTime, secondLevelAttr, attrContent);
                    children.add(secondLevelAttr);
                }
                firstLevelAttr.setChildren(children);
            }
            return firstLevelAttr;
        }).map(attr -> {
            // Descends to the child with the second identifier. When none matches, the current
            // node is kept, so a missing or misspelled identifier silently yields the parent's
            // data instead of an error.
            if (StrUtil.isBlank(secondAttrIdentifier) || Objects.isNull(attr)) {
                return attr;
            }
            List<FacilityAttr> children = attr.getChildren();
            if (CollectionUtil.isEmpty(children)) {
                return attr;
            }
            return children.stream()
                    .filter(child -> StrUtil.equals(child.getAttrIdentifier(), secondAttrIdentifier))
                    .findFirst()
                    .orElse(attr);
        }).map(attr -> {
            // Works like the previous step, one level lower. Because of the fallback above, a
            // third identifier given without a matching second one is searched among the
            // first-level children.
            if (StrUtil.isBlank(thirdAttrIdentifier) || Objects.isNull(attr)) {
                return attr;
            }
            List<FacilityAttr> children = attr.getChildren();
            if (CollectionUtil.isEmpty(children)) {
                return attr;
            }
            return children.stream()
                    .filter(child -> StrUtil.equals(child.getAttrIdentifier(), thirdAttrIdentifier))
                    .findFirst()
                    .orElse(attr);
        }).map(attr -> HistoryFacilityAttrVo.builder()
                        .collectionTime(attr.getUpsertTime())
                        .originalValue(attr.getAttrData())
                        .dataUnit(dataUnit)
                        .build())
                .collect(Collectors.toList());
    }

    /**
     * Returns the raw stored rows for an explicit time range, without tree rebuilding, narrowing
     * or unit lookup.
     */
    @Override
    public List<HistoryFacilityAttrVo> getHistoryFacilityAttrs(String attrIdentifier, Long beginTime, Long endTime) {
        return facilityAttrMonitorMapper.getHistoryFacilityAttrs(attrIdentifier, beginTime, endTime);
    }

    /**
     * The deepest non-blank identifier that has a non-blank unit wins: third, then second, then
     * first. The result is null when none has a unit.
     */
    private String getDataUnit(String firstAttrIdentifier, String secondAttrIdentifier, String thirdAttrIdentifier) {
        String dataUnit = null;
        if (StrUtil.isNotBlank(thirdAttrIdentifier)) {
            dataUnit = FacilityAttributes.getCollectItemByIdentifier(thirdAttrIdentifier).getDataUnit();
        }
        if (StrUtil.isBlank(dataUnit) && StrUtil.isNotBlank(secondAttrIdentifier)) {
            dataUnit = FacilityAttributes.getCollectItemByIdentifier(secondAttrIdentifier).getDataUnit();
        }
        if (StrUtil.isBlank(dataUnit) && StrUtil.isNotBlank(firstAttrIdentifier)) {
            dataUnit = FacilityAttributes.getCollectItemByIdentifier(firstAttrIdentifier).getDataUnit();
        }
        return dataUnit;
    }

    private FacilityAttrDataType getDataType(String firstAttrIdentifier, String secondAttrIdentifier, String thirdAttrIdentifier) {
        // JSON is the starting value and also means "keep looking". The deepest identifier whose
        // type is not JSON decides; when all are JSON or blank, the result stays JSON.
        FacilityAttrDataType dataType = FacilityAttrDataType.JSON;
        if (StrUtil.isNotBlank(thirdAttrIdentifier)) {
            dataType = FacilityAttributes.getCollectItemByIdentifier(thirdAttrIdentifier).getDataType();
        }
        if (dataType == FacilityAttrDataType.JSON && StrUtil.isNotBlank(secondAttrIdentifier)) {
            dataType = FacilityAttributes.getCollectItemByIdentifier(secondAttrIdentifier).getDataType();
        }
        if (dataType == FacilityAttrDataType.JSON && StrUtil.isNotBlank(firstAttrIdentifier)) {
            dataType = FacilityAttributes.getCollectItemByIdentifier(firstAttrIdentifier).getDataType();
        }
        return dataType;
    }

    /**
     *
     * @param firstAttrIdentifier    属性标识符， 如：CPU, C盘
     * @param secondAttrIdentifier   属性标识符，如：CPU负载, 已用
     * @param thirdAttrIdentifier    属性标识符，如：C盘总容量，其与第二属性可能只存在一个
     * @param timePeriod    时间周期
     * @return
     */
    @Override
    public FacilityAttrBasicViewVo getFacilityAttrView(String firstAttrIdentifier, String secondAttrIdentifier,
                                                String thirdAttrIdentifier, TimePeriods timePeriod) {
        FacilityAttrDataType dataType = getDataType(firstAttrIdentifier, secondAttrIdentifier, thirdAttrIdentifier);
        // The trend check comes first, so a type in both sets is treated as a trend. A type in
        // neither set gets an empty view object.
        if (FacilityAttrDataType.TREND_ATTR_DATA_TYPE.contains(dataType)) {
            return getFacilityAttrTrend(firstAttrIdentifier, secondAttrIdentifier, thirdAttrIdentifier, timePeriod);
        } else if (FacilityAttrDataType.STATISTIC_ATTR_DATA_TYPE.contains(dataType)) {
            return getFacilityAttrStatistic(firstAttrIdentifier, secondAttrIdentifier, thirdAttrIdentifier, timePeriod);
        }

        return new FacilityAttrBasicViewVo();
    }

    private FacilityAttrStatisticVo getFacilityAttrStatistic(String firstAttrIdentifier, String secondAttrIdentifier,
                                                             String thirdAttrIdentifier, TimePeriods timePeriod) {
        List<HistoryFacilityAttrVo> facilityAttrList = getHistoryFacilityAttrs(
                firstAttrIdentifier, secondAttrIdentifier, thirdAttrIdentifier, timePeriod);
        // Groups the history by exact value text and counts each group. Example: GOOD, GOOD,
        // CAUTION gives slices GOOD=2 and CAUTION=1. Slice order follows the grouping map and is
        // not specified.
        List<FacilityAttrStatisticVo.PieChartVo> pieChartVos = facilityAttrList.stream()
                .collect(Collectors.groupingBy(HistoryFacilityAttrVo::getOriginalValue))
                .entrySet().stream().map(entry -> buildPieChartVo(entry.getKey(), entry.getValue().size()))
                .collect(Collectors.toList());
        // Unit and type are worked out again here for the response, although
        // getHistoryFacilityAttrs already used the unit for each point.
        String dataUnit = getDataUnit(firstAttrIdentifier, secondAttrIdentifier, thirdAttrIdentifier);
        FacilityAttrDataType dataType = getDataType(firstAttrIdentifier, secondAttrIdentifier, thirdAttrIdentifier);

        return FacilityAttrStatisticVo.builder()
                .dataType(dataType)
                .dataUnit(dataUnit)
                .pieChartVos(pieChartVos)
                .build();
    }

    /**
     * The slice value is the number of history points that held this exact value, not a
     * percentage.
     */
    private FacilityAttrStatisticVo.PieChartVo buildPieChartVo(String keyValue, Integer countValue) {
        return FacilityAttrStatisticVo.PieChartVo.builder()
                .name(keyValue)
                .value(countValue)
                .build();
    }

    private FacilityAttrTrendVo getFacilityAttrTrend(String firstAttrIdentifier, String secondAttrIdentifier,
                                                 String thirdAttrIdentifier, TimePeriods timePeriod) {
        // 历史数据降序
        List<HistoryFacilityAttrVo> facilityAttrList = getHistoryFacilityAttrs(
                firstAttrIdentifier, secondAttrIdentifier, thirdAttrIdentifier, timePeriod);

        String dataUnit = getDataUnit(firstAttrIdentifier, secondAttrIdentifier, thirdAttrIdentifier);
        FacilityAttrDataType dataType = getDataType(firstAttrIdentifier, secondAttrIdentifier, thirdAttrIdentifier);

        // Fifteen-minute windows keep every point, and an empty list has nothing to sample. Both
        // are only reversed to oldest first.
        if (timePeriod == TimePeriods.FIFTEEN_MINUTES || facilityAttrList.isEmpty()) {
            // 最后用来构造，所以反转列表
            return buildFacilityAttrTrendVo(dataUnit, dataType, ListUtil.reverse(facilityAttrList));
        }

        List<HistoryFacilityAttrVo> lineData = new ArrayList<>();
        // The last element is the oldest, given the descending history, so sampling starts there
        // and walks towards newer points.
        HistoryFacilityAttrVo firstFacilityAttrVo = facilityAttrList.get(facilityAttrList.size() - 1);
        lineData.add(firstFacilityAttrVo);
        long timePoint = firstFacilityAttrVo.getCollectionTime() + timePeriod.getTimeStep();
        // Keeps a point only when it is at least one time step after the last kept point, then
        // measures the next step from that point. Example: step 60 and times 0, 20, 65, 90, 130
        // keep 0, 65 and 130. The result is oldest first, matching the unsampled branch.
        for (int index = facilityAttrList.size() - 2; index >= 0; index--) {
            long time = facilityAttrList.get(index).getCollectionTime();
            if (time >= timePoint) {
                lineData.add(facilityAttrList.get(index));
                timePoint = time + timePeriod.getTimeStep();
            }
        }

        return buildFacilityAttrTrendVo(dataUnit, dataType, lineData);
    }

    /**
     * Wraps the points unchanged; callers decide sampling and order before this call.
     */
    private FacilityAttrTrendVo buildFacilityAttrTrendVo(String dataUnit, FacilityAttrDataType dataType, List<HistoryFacilityAttrVo> facilityAttrList) {
        return FacilityAttrTrendVo.builder()
                .facilityAttrVos(facilityAttrList)
                .dataType(dataType)
                .dataUnit(dataUnit)
                .build();
    }

    @Override
    public void deleteExpiredFacilityAttr(Long expirationTime) {
        // The cutoff is passed as given; which rows count as expired is decided entirely by the
        // mapper's query.
        facilityAttrMonitorMapper.deleteExpiredFacilityAttr(expirationTime);
    }

    @Override
    public void deleteAllfacilityAttrMonitor() {
        // Removes every stored attribute row through the mapper. The live caches in AttrReportTask
        // are not touched, so the latest view and dashboard keep showing cached values.
        facilityAttrMonitorMapper.deleteAllfacilityAttrMonitor();
    }
}

/*
 * Collects GPU attributes as FacilityAttrContent records, each holding one FacilityAttrDetail per
 * adapter plus a one-value summary in attrData. Each method marked @Override first checks
 * AttributeApplicationContext.isHasNvidiaSmi() and returns the parent GpuManager result when it is
 * true. Otherwise, and in the methods without @Override, fixed card properties come from the maps
 * of WinCmdCaptureUtil.getWinGraphicsCardInfo and live readings from the GpuRunning list of
 * WMIUtils.getD3DInfo, queried fresh on every call. Text attributes are summarised by joining the
 * values with ", " and numeric ones by taking the largest value across adapters. An empty source
 * list yields null, and no state is kept between calls.
 */
package com.dortavel.ipcbutlerwindows.attributes.manager;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;
import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrDetail;
import com.dortavel.ipcbutlercommon.common.entity.attr.gpu.GpuRunning;
import com.dortavel.ipcbutlerframe.attributes.manager.def.GpuManager;
import com.dortavel.ipcbutlerframe.common.context.AttributeApplicationContext;
import com.dortavel.ipcbutlerwindows.utils.WMIUtils;
import com.dortavel.ipcbutlerwindows.utils.WinCmdCaptureUtil;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class WinGpuManager extends GpuManager {


    @Override
    public FacilityAttrContent getGpuDeviceName() {
        // When the flag is set, the parent's implementation supplies the result and the card-info
        // query below is never run.
        if(AttributeApplicationContext.isHasNvidiaSmi()){
            return super.getGpuDeviceName();
        }
        // Each map describes one adapter; list order fixes the order of the details and of the
        // names in the joined summary.
        List<Map<String,String>> winGraphicsCardInfo = WinCmdCaptureUtil.getWinGraphicsCardInfo();
        // Keying on gpuDeviceKey gives every card-info method the same recordId per adapter, so
        // callers can line up name, driver and RAM details. A map lacking gpuDeviceName gives a
        // detail with a null value.
        List<FacilityAttrDetail> attrDetails = winGraphicsCardInfo.stream().map(gpumap-> FacilityAttrDetail.builder().recordId(gpumap.get("gpuDeviceKey")).value(gpumap.get("gpuDeviceName")).build()).collect(Collectors.toList());
        // No adapters means null rather than empty content, so callers must handle a null result.
        if(CollectionUtil.isEmpty(attrDetails)){
            return null;
        }
        // Example: values "Card A" and "Card B" give attrData "Card A, Card B"; a null value is
        // joined as the text "null".
        return FacilityAttrContent.builder().attrData(attrDetails.stream().map(a -> (String)a.getValue()).collect(Collectors.joining(", "))).attrDetails(attrDetails).build();
    }
    @Override
    public FacilityAttrContent getGpuDriverVersion() {
        if(AttributeApplicationContext.isHasNvidiaSmi()){
            return super.getGpuDriverVersion();
        }
        List<Map<String,String>> winGraphicsCardInfo = WinCmdCaptureUtil.getWinGraphicsCardInfo();
        // Same per-adapter mapping as the device name, reading the gpuDriverVersion entry instead.
        List<FacilityAttrDetail> attrDetails = winGraphicsCardInfo.stream().map(gpumap-> FacilityAttrDetail.builder().recordId(gpumap.get("gpuDeviceKey")).value(gpumap.get("gpuDriverVersion")).build()).collect(Collectors.toList());
        if(CollectionUtil.isEmpty(attrDetails)){
            return null;
        }
        return FacilityAttrContent.builder().attrData(attrDetails.stream().map(a -> (String)a.getValue()).collect(Collectors.joining(", "))).attrDetails(attrDetails).build();
    }
    @Override
    public FacilityAttrContent getGpuDriverProviderName() {
        if(AttributeApplicationContext.isHasNvidiaSmi()){
            return super.getGpuDriverProviderName();
        }
        List<Map<String,String>> winGraphicsCardInfo = WinCmdCaptureUtil.getWinGraphicsCardInfo();
        // Same mapping again, reading the gpuDriverProviderName entry.
        List<FacilityAttrDetail> attrDetails = winGraphicsCardInfo.stream().map(gpumap-> FacilityAttrDetail.builder().recordId(gpumap.get("gpuDeviceKey")).value(gpumap.get("gpuDriverProviderName")).build()).collect(Collectors.toList());
        if(CollectionUtil.isEmpty(attrDetails)){
            return null;
        }
        return FacilityAttrContent.builder().attrData(attrDetails.stream().map(a -> (String)a.getValue()).collect(Collectors.joining(", "))).attrDetails(attrDetails).build();
    }


    /**
     * There is no nvidia-smi check here, so the card-info query runs whatever the flag says.
     */
    public FacilityAttrContent getGpuDriverDescription() {
        List<Map<String,String>> winGraphicsCardInfo = WinCmdCaptureUtil.getWinGraphicsCardInfo();
        List<FacilityAttrDetail> attrDetails = winGraphicsCardInfo.stream().map(gpumap-> FacilityAttrDetail.builder().recordId(gpumap.get("gpuDeviceKey")).value(gpumap.get("gpuDriverDescription")).build()).collect(Collectors.toList());
        if(CollectionUtil.isEmpty(attrDetails)){
            return null;
        }
        return FacilityAttrContent.builder().attrData(attrDetails.stream().map(a -> (String)a.getValue()).collect(Collectors.joining(", "))).attrDetails(attrDetails).build();
    }

    @Override
    public FacilityAttrContent getGpuVideoRamMB() {
        if(AttributeApplicationContext.isHasNvidiaSmi()){
            return super.getGpuVideoRamMB();
        }
        List<Map<String,String>> winGraphicsCardInfo = WinCmdCaptureUtil.getWinGraphicsCardInfo();
        List<FacilityAttrDetail> attrDetails = winGraphicsCardInfo.stream().map(gpumap-> FacilityAttrDetail.builder().recordId(gpumap.get("gpuDeviceKey")).value(gpumap.get("gpuVideoRamMB")).build()).collect(Collectors.toList());
        if(CollectionUtil.isEmpty(attrDetails)){
            return null;
        }
        // The summary parses each string and keeps the largest: "4096" and "8192" give 8192, while
        // the details keep the original strings. A null or non-numeric value makes Integer.valueOf
        // throw NumberFormatException. orElse(0) is never reached, because the empty case already
        // returned.
        return FacilityAttrContent.builder().attrData(attrDetails.stream().map(a -> Integer.valueOf((String)a.getValue())).max(Integer::compareTo).orElse(0)).attrDetails(attrDetails).build();
    }

    /**
     * Same as the video RAM method but reads gpuDedicatedRamMB, with no nvidia-smi check.
     */
    public FacilityAttrContent getGpuDedicatedRamMB() {
        List<Map<String,String>> winGraphicsCardInfo = WinCmdCaptureUtil.getWinGraphicsCardInfo();
        List<FacilityAttrDetail> attrDetails = winGraphicsCardInfo.stream().map(gpumap-> FacilityAttrDetail.builder().recordId(gpumap.get("gpuDeviceKey")).value(gpumap.get("gpuDedicatedRamMB")).build()).collect(Collectors.toList());
        if(CollectionUtil.isEmpty(attrDetails)){
            return null;
        }
        // Largest parsed value across adapters, with the same parse rules as the video RAM
        // summary.
        return FacilityAttrContent.builder().attrData(attrDetails.stream().map(a -> Integer.valueOf((String)a.getValue())).max(Integer::compareTo).orElse(0)).attrDetails(attrDetails).build();
    }

    /**
     * Reads gpuShareRamMB from each card map and sums up as the maximum across adapters, with no
     * nvidia-smi check.
     */
    public FacilityAttrContent getGpuShareRamMB() {
        List<Map<String,String>> winGraphicsCardInfo = WinCmdCaptureUtil.getWinGraphicsCardInfo();
        List<FacilityAttrDetail> attrDetails = winGraphicsCardInfo.stream().map(gpumap-> FacilityAttrDetail.builder().recordId(gpumap.get("gpuDeviceKey")).value(gpumap.get("gpuShareRamMB")).build()).collect(Collectors.toList());
        if(CollectionUtil.isEmpty(attrDetails)){
            return null;
        }
        return FacilityAttrContent.builder().attrData(attrDetails.stream().map(a -> Integer.valueOf((String)a.getValue())).max(Integer::compareTo).orElse(0)).attrDetails(attrDetails).build();
    }


    /**
     * Takes the name from the D3D readings instead of the card-info maps, and does not check for
     * nvidia-smi.
     */
    public FacilityAttrContent getGpuName() {
        // A new reading is taken on every call, so two calls may see different values.
        List<GpuRunning> gpuRunnings = WMIUtils.getD3DInfo();
        // Records here are keyed by getGpuIdentifier, a separate source from the gpuDeviceKey used
        // by the card-info methods, so the two groups are keyed independently.
        List<FacilityAttrDetail> attrDetails = gpuRunnings.stream().map(gpu-> FacilityAttrDetail.builder().recordId(gpu.getGpuIdentifier()).value(gpu.getGpuName()).build()).collect(Collectors.toList());
        if(CollectionUtil.isEmpty(attrDetails)){
            return null;
        }
        return FacilityAttrContent.builder().attrData(attrDetails.stream().map(a -> (String)a.getValue()).collect(Collectors.joining(", "))).attrDetails(attrDetails).build();
    }
    @Override
    public FacilityAttrContent getGpuTemperature() {
        if(AttributeApplicationContext.isHasNvidiaSmi()){
            return super.getGpuTemperature();
        }
        List<GpuRunning> gpuRunnings = WMIUtils.getD3DInfo();
        List<FacilityAttrDetail> attrDetails = gpuRunnings.stream().map(gpu-> FacilityAttrDetail.builder().recordId(gpu.getGpuIdentifier()).value(gpu.getGpuTemperature()).build()).collect(Collectors.toList());
        if(CollectionUtil.isEmpty(attrDetails)){
            return null;
        }
        // Values arrive as Integer and are cast back for comparison: readings 45 and 62 give
        // attrData 62.
        return FacilityAttrContent.builder().attrData(attrDetails.stream().map(a -> (Integer)a.getValue()).max(Integer::compareTo).orElse(0)).attrDetails(attrDetails).build();
    }
    @Override
    public FacilityAttrContent getGpuFrequency() {
        if(AttributeApplicationContext.isHasNvidiaSmi()){
            return super.getGpuFrequency();
        }
        // One reading per adapter; the frequency values are compared as Double.
        List<GpuRunning> gpuRunnings = WMIUtils.getD3DInfo();
        List<FacilityAttrDetail> attrDetails = gpuRunnings.stream().map(gpu-> FacilityAttrDetail.builder().recordId(gpu.getGpuIdentifier()).value(gpu.getGpuFrequency()).build()).collect(Collectors.toList());
        if(CollectionUtil.isEmpty(attrDetails)){
            return null;
        }
        // Readings 1200.0 and 1800.0 give 1800.0; orElse(0.0) is never reached, because the list
        // is non-empty here.
        return FacilityAttrContent.builder().attrData(attrDetails.stream().map(a -> (Double)a.getValue()).max(Double::compareTo).orElse(0.0)).attrDetails(attrDetails).build();
    }
    @Override
    public FacilityAttrContent getGpuDedicatedRamMBUsed() {
        if(AttributeApplicationContext.isHasNvidiaSmi()){
            return super.getGpuDedicatedRamMBUsed();
        }
        List<GpuRunning> gpuRunnings = WMIUtils.getD3DInfo();
        List<FacilityAttrDetail> attrDetails = gpuRunnings.stream().map(gpu-> FacilityAttrDetail.builder().recordId(gpu.getGpuIdentifier()).value(gpu.getGpuShareRamMBUsed()).build()).collect(Collectors.toList());
        if(CollectionUtil.isEmpty(attrDetails)){
            return null;
        }
        return FacilityAttrContent.builder().attrData(attrDetails.stream().map(a -> (Double)a.getValue()).max(Double::compareTo).orElse(0.0)).attrDetails(attrDetails).build();
    }
    @Override
    public FacilityAttrContent getGpuDedicatedRamUsedRate() {
        if(AttributeApplicationContext.isHasNvidiaSmi()){
            return super.getGpuDedicatedRamUsedRate();
        }
        // Same D3D reading, but each detail holds the adapter's dedicated-memory usage rate.
        List<GpuRunning> gpuRunnings = WMIUtils.getD3DInfo();
        List<FacilityAttrDetail> attrDetails = gpuRunnings.stream().map(gpu-> FacilityAttrDetail.builder().recordId(gpu.getGpuIdentifier()).value(gpu.getGpuDedicatedRamUsedRate()).build()).collect(Collectors.toList());
        if(CollectionUtil.isEmpty(attrDetails)){
            return null;
        }
        // The summary reports the highest rate among the adapters, not an average.
        return FacilityAttrContent.builder().attrData(attrDetails.stream().map(a -> (Double)a.getValue()).max(Double::compareTo).orElse(0.0)).attrDetails(attrDetails).build();
    }

    /**
     * Reads the shared-memory usage with no nvidia-smi check and summarises it as the largest
     * value.
     */
    public FacilityAttrContent getGpuShareRamMBUsed() {
        List<GpuRunning> gpuRunnings = WMIUtils.getD3DInfo();
        List<FacilityAttrDetail> attrDetails = gpuRunnings.stream().map(gpu-> FacilityAttrDetail.builder().recordId(gpu.getGpuIdentifier()).value(gpu.getGpuShareRamMBUsed()).build()).collect(Collectors.toList());
        if(CollectionUtil.isEmpty(attrDetails)){
            return null;
        }
        return FacilityAttrContent.builder().attrData(attrDetails.stream().map(a -> (Double)a.getValue()).max(Double::compareTo).orElse(0.0)).attrDetails(attrDetails).build();
    }

    /**
     * Shared-memory usage rate per adapter, summarised as the highest rate.
     */
    public FacilityAttrContent getGpuShareRamUsedRate() {
        List<GpuRunning> gpuRunnings = WMIUtils.getD3DInfo();
        List<FacilityAttrDetail> attrDetails = gpuRunnings.stream().map(gpu-> FacilityAttrDetail.builder().recordId(gpu.getGpuIdentifier()).value(gpu.getGpuShareRamUsedRate()).build()).collect(Collectors.toList());
        if(CollectionUtil.isEmpty(attrDetails)){
            return null;
        }
        return FacilityAttrContent.builder().attrData(attrDetails.stream().map(a -> (Double)a.getValue()).max(Double::compareTo).orElse(0.0)).attrDetails(attrDetails).build();
    }

    /**
     * Total memory per adapter from the D3D reading, summarised as the largest total rather than a
     * sum.
     */
    public FacilityAttrContent getGpuTotalRamMB() {
        List<GpuRunning> gpuRunnings = WMIUtils.getD3DInfo();
        List<FacilityAttrDetail> attrDetails = gpuRunnings.stream().map(gpu-> FacilityAttrDetail.builder().recordId(gpu.getGpuIdentifier()).value(gpu.getGpuTotalRamMB()).build()).collect(Collectors.toList());
        if(CollectionUtil.isEmpty(attrDetails)){
            return null;
        }
        return FacilityAttrContent.builder().attrData(attrDetails.stream().map(a -> (Double)a.getValue()).max(Double::compareTo).orElse(0.0)).attrDetails(attrDetails).build();
    }
    /**
     * Highest total-memory usage rate among the adapters, with no nvidia-smi check.
     */
    public FacilityAttrContent getGpuTotalRamUsedRate() {
        List<GpuRunning> gpuRunnings = WMIUtils.getD3DInfo();
        List<FacilityAttrDetail> attrDetails = gpuRunnings.stream().map(gpu-> FacilityAttrDetail.builder().recordId(gpu.getGpuIdentifier()).value(gpu.getGpuTotalRamUsedRate()).build()).collect(Collectors.toList());
        if(CollectionUtil.isEmpty(attrDetails)){
            return null;
        }
        return FacilityAttrContent.builder().attrData(attrDetails.stream().map(a -> (Double)a.getValue()).max(Double::compareTo).orElse(0.0)).attrDetails(attrDetails).build();
    }
    @Override
    public FacilityAttrContent getGpuD3dJson(){
        if(AttributeApplicationContext.isHasNvidiaSmi()){
            return super.getGpuD3dJson();
        }
        List<GpuRunning> gpuRunnings = WMIUtils.getD3DInfo();
        // Each adapter's D3D JSON text is parsed into a JSON object stored as the detail value;
        // text that is not valid JSON makes the parse throw.
        List<FacilityAttrDetail> attrDetails = gpuRunnings.stream().map(gpu-> FacilityAttrDetail.builder().recordId(gpu.getGpuIdentifier()).value(JSONUtil.parseObj(gpu.getGpuD3dJson())).build()).collect(Collectors.toList());
        if(CollectionUtil.isEmpty(attrDetails)){
            return null;
        }
        // Each object is serialised back to text and joined: two adapters give "{...}, {...}" in
        // attrData.
        return FacilityAttrContent.builder().attrData(attrDetails.stream().map(a ->JSONUtil.toJsonStr(a.getValue())).collect(Collectors.joining(", "))).attrDetails(attrDetails).build();
    }
}

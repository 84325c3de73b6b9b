/*
 * Builds the camera driver attribute from the signed driver list returned by Win32PnPSignedDriver.
 * Drivers whose device class or device name contains "Camera" are kept and copied into
 * CameraDriver objects. The summary attrData joins their versions, and a single detail carries a
 * map built by buildCameraDriverInfo, with one comma-joined column for each of four attribute
 * names.
 */
package com.dortavel.ipcbutlerwindows.attributes.manager;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;

import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;
import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrDetail;
import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttributes;
import com.dortavel.ipcbutlercommon.common.entity.attr.camera.CameraDriver;
import com.dortavel.ipcbutlercommon.common.entity.wmi.DriverInfo;
import com.dortavel.ipcbutlerframe.attributes.manager.def.CameraManager;
import com.dortavel.ipcbutlerwindows.utils.Win32PnPSignedDriver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class WinCameraManager extends CameraManager {
    
    private static final Logger log = LoggerFactory.getLogger(WinCameraManager.class);



    @Override
    public FacilityAttrContent getCameraDrivers() {
        // 读取windows摄像头驱动信息
        List<DriverInfo> driverInfos = Win32PnPSignedDriver.getDriverInfo();
        // The match ignores case, so both "USB camera" and "Integrated Camera" are kept.
        List<CameraDriver> cameraDrivers = driverInfos.stream()
                .filter(camera -> 
                        StrUtil.containsIgnoreCase(camera.getDeviceClass(), "Camera")
                        || StrUtil.containsIgnoreCase(camera.getDeviceName(), "Camera"))
                .map(info -> CameraDriver.builder()
                        .friendlyName(info.getFriendlyName())
                        .cameraDriverVersion(info.getDriverVersion())
                        .cameraDeviceName(info.getDeviceName())
                        .cameraDriverProviderName(info.getDriverProviderName())
                        .build())
                .collect(Collectors.toList());
        
        // attrData is the versions joined with ", ", so versions 10.0.1 and 2.3 give "10.0.1,
        // 2.3". With no camera drivers it is an empty string, and the detail value is also an
        // empty string instead of an empty map.
        return FacilityAttrContent.builder()
                .attrData(cameraDrivers.stream()
                        .map(CameraDriver::getCameraDriverVersion).collect(Collectors.joining(", ")))
                .attrDetails(Collections.singletonList(FacilityAttrDetail.builder()
                        .value(MapUtil.isEmpty(buildCameraDriverInfo(cameraDrivers)) ? "" : buildCameraDriverInfo(cameraDrivers))
                        .build()))
                .build();
    }
    
    /**
     * Returns an empty map for a null or empty list. Otherwise it maps each attribute item name to
     * the drivers' values for that attribute, in list order.
     */
    private static Map<String, String> buildCameraDriverInfo(List<CameraDriver> cameraDrivers) {
        if (CollectionUtil.isEmpty(cameraDrivers)) {
            return Collections.emptyMap();
        }
        Map<String, String> cameraDriverInfo = new HashMap<>();
        List<String> attributeKeys = Arrays.asList(
                FacilityAttributes.CAMERA_DRIVER_NAME.getItemName(),
                FacilityAttributes.CAMERA_DRIVER_VERSION.getItemName(),
                FacilityAttributes.CAMERA_DRIVER_DESC.getItemName(),
                FacilityAttributes.CAMERA_DRIVER_PROVIDER.getItemName());

        // Getters are added in the same order as attributeKeys because the loop pairs the two
        // lists by index; reordering one list without the other stores values under the wrong
        // names.
        List<Function<CameraDriver, String>> attributeFunctions = new ArrayList<>();
        attributeFunctions.add(CameraDriver::getFriendlyName);
        attributeFunctions.add(CameraDriver::getCameraDriverVersion);
        attributeFunctions.add(CameraDriver::getCameraDeviceName);
        attributeFunctions.add(CameraDriver::getCameraDriverProviderName);

        for (int index = 0; index < attributeKeys.size(); index++) {
            String key = attributeKeys.get(index);
            Function<CameraDriver, String> function = attributeFunctions.get(index);
            // Null getter results become empty strings, so each column keeps one slot per driver:
            // two drivers with provider names A and null give "A, ".
            cameraDriverInfo.put(key, cameraDrivers.stream()
                    .map(driver -> Optional.ofNullable(function.apply(driver)).orElse(""))
                    .collect(Collectors.joining(", ")));
        }
        return cameraDriverInfo;
    }
    
}

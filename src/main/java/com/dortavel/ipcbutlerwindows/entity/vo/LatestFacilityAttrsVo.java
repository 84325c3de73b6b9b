/*
 * Bundles all currently collected attributes of a device with the time they were last upserted,
 * shown as a slash-separated date.
 */
package com.dortavel.ipcbutlerwindows.entity.vo;

import com.dortavel.ipcbutlercommon.common.DateConvertUtil;
import com.dortavel.ipcbutlercommon.entity.FacilityAttr;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Builder;
import lombok.Data;

import java.util.List;
import java.util.Objects;

@ApiModel("历史的设备属性")
@Builder
@Data
public class LatestFacilityAttrsVo {

    @ApiModelProperty("更新时间")
    private Long upsertTime;

    /**
     * Getter ignores any stored value and formats upsertTime instead.
     */
    private String upsertTimeDate;

    public String getUpsertTimeDate() {
        // Null or 0 yields "" instead of an epoch date; the slash format differs from the dash
        // format used for history points.
        if (Objects.isNull(upsertTime) || upsertTime == 0L) {
            return "";
        }
        return DateConvertUtil.parseLongToDateStr(upsertTime, "yyyy/MM/dd HH:mm:ss");
    }

    @ApiModelProperty("采集到的所有属性")
    private List<FacilityAttr> facilityAttrs;
}

/*
 * Holds one collected value of a device attribute with its unit and detail, and renders the
 * collection timestamp as a date string when read.
 */
package com.dortavel.ipcbutlerwindows.entity.vo;

import com.dortavel.ipcbutlercommon.common.DateConvertUtil;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Objects;

@ApiModel("历史的设备属性")
@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class HistoryFacilityAttrVo {

    @ApiModelProperty("收集时间")
    private Long collectionTime;

    /**
     * The getter below never returns this stored value; it rebuilds the text from collectionTime
     * on every call.
     */
    private String collectionDate;

    @ApiModelProperty("数据的单位")
    private String dataUnit;

    @ApiModelProperty("收集到的值")
    private String originalValue;

    @ApiModelProperty("收集到的值的详情")
    private String valueDetail;

    public HistoryFacilityAttrVo(Long collectionTime, String originalValue) {
        // The empty date passed here is never read back, since getCollectionDate derives its
        // result from collectionTime.
        this(collectionTime, "", originalValue);
    }

    public HistoryFacilityAttrVo(Long collectionTime, String collectionDate, String originalValue) {
        this.collectionTime = collectionTime;
        this.collectionDate = collectionDate;
        this.originalValue = originalValue;
    }

    public String getCollectionDate() {
        // A null or 0 timestamp gives an empty string rather than a formatted epoch date.
        if (Objects.isNull(collectionTime) || collectionTime == 0L) {
            return "";
        }
        return DateConvertUtil.parseLongToDateStr(collectionTime, "yyyy-MM-dd HH:mm:ss");
    }
}

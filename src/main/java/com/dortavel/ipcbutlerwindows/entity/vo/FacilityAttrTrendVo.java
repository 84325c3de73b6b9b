/*
 * Carries one device attribute's trend for a line chart: the series' data type and unit plus its
 * history points, added to the basic attribute view it extends.
 */
package com.dortavel.ipcbutlerwindows.entity.vo;

import com.dortavel.ipcbutlercommon.attributes.entity.FacilityAttrDataType;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Builder;
import lombok.Data;

import java.util.List;

@ApiModel("设备属性的走势视图（折线图）")
@Builder
@Data
public class FacilityAttrTrendVo extends FacilityAttrBasicViewVo {
    @ApiModelProperty("数据的类型")
    private FacilityAttrDataType dataType;
    @ApiModelProperty("数据的单位")
    private String dataUnit;
    /**
     * The Lombok builder covers only the three fields declared here, not the inherited ones.
     */
    @ApiModelProperty("设备属性走势")
    private List<HistoryFacilityAttrVo> facilityAttrVos;
}

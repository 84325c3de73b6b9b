/*
 * Holds one device attribute's pie-chart statistics: its data type, unit and a list of name and
 * value slices. Instances come from the Lombok builder because the all-args constructor is
 * package-private and no no-args constructor is declared.
 */
package com.dortavel.ipcbutlerwindows.entity.vo;

import com.dortavel.ipcbutlercommon.attributes.entity.FacilityAttrDataType;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

import java.util.List;

@ApiModel("设备属性的统计视图(饼图)")
@Data
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class FacilityAttrStatisticVo extends FacilityAttrBasicViewVo {

    @ApiModelProperty("数据的类型")
    private FacilityAttrDataType dataType;
    @ApiModelProperty("数据的单位")
    private String dataUnit;
    @ApiModelProperty("设备属性统计")
    private List<PieChartVo> pieChartVos;

    /**
     * Each slice pairs a label with an Integer amount, and nothing prevents null for either field.
     */
    @Data
    @Builder
    @AllArgsConstructor(access = AccessLevel.PACKAGE)
    public static class PieChartVo{
        private String name;
        private Integer value;

    }


}

package com.dortavel.ipcbutlerwindows.entity.vo;

import io.swagger.annotations.ApiModel;
import lombok.Data;

/**
 * 主要用于一个设备属性的 统计
 *
 **/
@ApiModel("设备属性的统计视图(饼图)")
@Data
public class FacilityAttrBasicViewVo {


}

/*
 * Describes a measurement point for real-time views, with the same code, name, remark and unit as
 * DataPointInfo but without an id, value or alarm state, plus an auxiliary flag.
 */
package com.pellevel.cloud.opalarm.base.model.response;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * @description: 实时数据点详情信息
*/
@Getter
@Setter
public class RealTimePointInfo implements Serializable {

    @Schema(description = "测点编码")
    private String pointCode;

    @Schema(description = "测点名称")
    private String pointName;

    @Schema(description = "描述")
    private String remark;

    @Schema(description = "单位")
    private String unit;

    @Schema(description = "是否辅助测点")
    private Boolean auxiliary;

}

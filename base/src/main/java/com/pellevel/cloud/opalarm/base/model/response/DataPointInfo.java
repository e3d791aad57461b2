/*
 * Carries the details of one measurement point in a response; Lombok generates the accessors and
 * the Schema annotations document each field for the API description.
 */
package com.pellevel.cloud.opalarm.base.model.response;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * @description: 数据点详情信息
*/
@Getter
@Setter
public class DataPointInfo implements Serializable {

    @Schema(description = "ID")
    private String id;

    @Schema(description = "测点编码")
    private String pointCode;

    @Schema(description = "测点名称")
    private String pointName;

    @Schema(description = "描述")
    private String remark;

    @Schema(description = "单位")
    private String unit;

    /**
     * The reading is kept as a string, so no numeric parsing happens here.
     */
    @Schema(description = "测点值")
    private String value;

    @Schema(description = "是否处于报警状态")
    private Boolean warnStatus;

    @Schema(description = "参考值/关联值")
    private String reference;

}

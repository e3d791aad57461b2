/*
 * One catalogue point as TsdbProvideHelper returns it, built by the data-center or iotcenter
 * factory's toResponse. Callers therefore see one shape whichever platform is configured, though
 * some fields may stay empty depending on the source.
 */
package com.pellevel.cloud.opalarm.biz.model.response;

import com.pellevel.cloud.opalarm.base.model.enums.TsdbValueType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * A catalogue point. globalCode, equipmentId, desc and name carry the iotcenter names, which
 * TsdbIotCenterFactory maps onto the others.
 */
@Getter
@Setter
public class TsdbInfoResponse implements Serializable {

    @Schema(description = "ID")
    private String id;

    @Schema(description = "测点编码")
    private String pointCode;

    @Schema(description = "测点名称")
    private String pointName;

    @Schema(description = "别名")
    private String aliasName;

    @Schema(description = "描述")
    private String remark;

    @Schema(description = "单位")
    private String unit;

    /**
     * Held as text whatever valueType says, so numeric readers have to parse it themselves.
     */
    @Schema(description = "测点值")
    private String value;

    @Schema(description = "数据类型")
    private TsdbValueType valueType;

    @Schema(description = "数据包ID")
    private String dataPackageId;

    @Schema(description = "全局编码")
    private String globalCode;

    @Schema(description = "设备ID")
    private String equipmentId;

    @Schema(description = "名称")
    private String name;

    @Schema(description = "描述")
    private String desc;

}

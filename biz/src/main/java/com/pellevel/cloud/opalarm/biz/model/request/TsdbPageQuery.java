/*
 * Search filters and paging for one page of catalogue points. TsdbProvideHelper.getPointPage
 * passes it to the active platform's factory, which turns it into that client's own query.
 */
package com.pellevel.cloud.opalarm.biz.model.request;

import com.pellevel.cloud.opalarm.base.model.enums.TsdbValueType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Body of POST /warnRules/pagePoint. dataPackageId is the id of a node of the group tree.
 */
@Getter
@Setter
public class TsdbPageQuery implements Serializable {

    @Schema(description = "测点编码")
    private String pointCode;

    @Schema(description = "别名(实时库测点名)")
    private String aliasName;

    @Schema(description = "测点名称")
    private String pointName;

    @Schema(description = "描述")
    private String remark;

    @Schema(description = "数据包ID")
    private String dataPackageId;

    @Schema(description = "数据类型")
    private TsdbValueType valueType;

    /**
     * Counted from 1, unlike the zero-based page index of Spring's Pageable.
     */
    @Schema(description = "页码，从1开始")
    private Integer page;

    @Schema(description = "每页条数")
    private Integer size;

}

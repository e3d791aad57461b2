package com.pellevel.cloud.opalarm.biz.model.request;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * One relation point of a rule: a single point code despite the plural name.
 */
@Getter
@Setter
public class RelationPoint implements Serializable {

    @Schema(description = "关联测点编码")
    private String relationPoints;

    @Schema(description = "参考值")
    private String reference;

}

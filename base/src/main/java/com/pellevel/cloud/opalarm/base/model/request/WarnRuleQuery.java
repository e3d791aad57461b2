/*
 * Filter, paging and sort criteria for listing alarm rules. It shares the rule-related fields of
 * the alarm record query but has no time range, confirmation state, permission flag or point code
 * prefix. warnType is an Integer code whose documented values are 1 for a single point and 2 for
 * an expression.
 */
package com.pellevel.cloud.opalarm.base.model.request;

import com.pellevel.cloud.opalarm.base.model.enums.OPAlarmLevel;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Collection;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class WarnRuleQuery implements Serializable {

    @Schema(description = "告警规则名称")
    private String warnName;

    @Schema(description = "告警类型(1:单点,2:表达式)")
    private Integer warnType;

    @Schema(description = "告警规则描述")
    private String warnDesc;

    @Schema(description = "告警级别")
    private OPAlarmLevel alarmLevel;

    @Schema(description = "告警分类")
    private String warnCategory;

    @Schema(description = "告警标签列表")
    private Collection<String> warnTags;

    @Schema(description = "ID包含列表")
    private Collection<String> idIn;

    @Schema(description = "ID排除列表")
    private Collection<String> idNotIn;

    @Schema(description = "测点编码包含列表")
    private Collection<String> pointCodeIn;

    /**
     * Primitive page and size default to 0 when not supplied.
     */
    @Schema(description = "页码")
    private int page;

    @Schema(description = "每页条数")
    private int size;

    @Schema(description = "排序列名")
    private String attr;

    @Schema(description = "排序方向(ASC/DESC)")
    private String sort;

}

/*
 * Filter, paging and sort criteria for listing alarm records: a time range, rule name and
 * description, level, category, tags, confirmation and finish state, confirmation duration,
 * include and exclude id sets, rule ids, and point codes by set or prefix. Every field except page
 * and size is a reference type, so an unset filter stays null and can be told apart from false or
 * zero. page and size are primitive and default to 0.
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
public class WarnRecordQuery implements Serializable {

    @Schema(description = "开始时间戳")
    private Long beginTime;

    @Schema(description = "结束时间戳")
    private Long endTime;

    @Schema(description = "告警规则名称")
    private String warnName;

    @Schema(description = "告警规则描述")
    private String warnDesc;

    @Schema(description = "告警级别")
    private OPAlarmLevel alarmLevel;

    @Schema(description = "告警分类")
    private String warnCategory;

    @Schema(description = "告警标签列表")
    private Collection<String> warnTags;

    @Schema(description = "是否已确认")
    private Boolean confirmed;

    @Schema(description = "是否已结束")
    private Boolean finished;

    @Schema(description = "确认耗时(分钟)")
    private Long confirmDuration;

    @Schema(description = "是否启用权限过滤")
    private Boolean authFilter;

    @Schema(description = "ID包含列表")
    private Collection<String> idIn;

    @Schema(description = "ID排除列表")
    private Collection<String> idNotIn;

    @Schema(description = "告警规则ID包含列表")
    private Collection<String> ruleIdIn;

    @Schema(description = "测点编码包含列表")
    private Collection<String> pointCodeIn;

    /**
     * A prefix match on point codes, alongside the exact-match set pointCodeIn.
     */
    @Schema(description = "测点编码前缀")
    private String pointCodeStartWith;

    @Schema(description = "页码")
    private int page;

    @Schema(description = "每页条数")
    private int size;

    @Schema(description = "排序列名")
    private String attr;

    @Schema(description = "排序方向(ASC/DESC)")
    private String sort;

}

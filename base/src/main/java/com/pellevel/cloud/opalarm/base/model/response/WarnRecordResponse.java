/*
 * Describes one alarm history entry: the rule that raised it, its level and type with display
 * colors, the span of its current status, and its confirmation. Related points and linked
 * knowledge entries are nested as lists of DataPointInfo and WarnKnowledgeResponse.
 */
package com.pellevel.cloud.opalarm.base.model.response;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * @description: 告警历史信息
*/
@Getter
@Setter
public class WarnRecordResponse implements Serializable {

    @Schema(description = "告警记录ID")
    private String id;

    @Schema(description = "测点编码")
    private String pointCode;

    @Schema(description = "告警规则ID")
    private String warnId;

    @Schema(description = "告警规则名称")
    private String warnName;

    @Schema(description = "告警规则描述")
    private String warnDesc;

    @Schema(description = "告警分类")
    private String warnCategory;

    @Schema(description = "告警规则标签")
    private String warnTags;

    @Schema(description = "告警等级索引")
    private Integer levelIndex;

    @Schema(description = "告警等级名称")
    private String levelName;

    @Schema(description = "告警等级颜色")
    private String levelColor;

    @Schema(description = "告警类型名称")
    private String typeName;

    @Schema(description = "告警类型颜色")
    private String typeColor;

    @Schema(description = "首次告警时间戳")
    private Long alarmTime;

    /**
     * Begin and end each pair a timestamp with the value at that moment, and the value is kept as
     * text as in DataPointInfo.
     */
    @Schema(description = "当前状态开始时间戳")
    private Long statusBeginTime;

    @Schema(description = "当前状态开始值")
    private String statusBeginValue;

    @Schema(description = "当前状态结束时间戳")
    private Long statusEndTime;

    @Schema(description = "当前状态结束值")
    private String statusEndValue;

    @Schema(description = "是否已确认")
    private Boolean confirmed;

    @Schema(description = "确认时间戳")
    private Long confirmTime;

    @Schema(description = "确认人")
    private String confirmBy;

    @Schema(description = "确认备注")
    private String confirmInfo;

    /**
     * This is the text form of the confirmation delay, set separately from confirmTime; nothing
     * here derives one from the other.
     */
    @Schema(description = "确认耗时(可读格式)")
    private String prettyConfirmDuration;

    /**
     * Neither list has an initializer, so both are null until a setter runs.
     */
    @Schema(description = "关联测点信息列表")
    private List<DataPointInfo> relationPoints;

    @Schema(description = "关联知识库列表")
    private List<WarnKnowledgeResponse> knowledges;

}

/*
 * Collects an alarm rule with nested alarm-type entries, knowledge codes and related points as a
 * serializable Lombok bean; under Bean Validation warnType, ruleName, pointType and warnVariation
 * are required.
 */
package com.pellevel.cloud.opalarm.facade.model.request;

import com.pellevel.cloud.opalarm.base.model.enums.OPAlarmLevel;
import com.pellevel.cloud.opalarm.base.model.enums.TsdbValueType;
import com.pellevel.cloud.opalarm.biz.model.request.RelationPoint;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class WarnRuleRequest implements Serializable {

    @Schema(description = "分类")
    private String category;

    @Schema(description = "标签")
    private String tags;

    @NotNull
    @Schema(description = "报警类型 1单点报警 2表达式报警")
    private Integer warnType;

    @NotBlank
    @Schema(description = "规则名称")
    private String ruleName;

    @Schema(description = "测点名称")
    private String pointName;

    @Schema(description = "测点编码")
    private String pointCode;

    @NotNull
    @Schema(description = "测点数据类型")
    private TsdbValueType pointType;

    @Schema(description = "规则描述")
    private String warnDesc;

    @Schema(description = "计算公式")
    private String calculateFormulas;

    @Schema(description = "计算类型 0代表变化 1代表每秒")
    private Integer calculateType;

    /**
     * Starts false, so an unset field reads as disabled, but an explicit setEnabled(null) replaces
     * the default.
     */
    @Schema(description = "是否启用")
    private Boolean enabled = false;

    @Schema(description = "报警级别")
    private OPAlarmLevel alarmLevel;

    @NotNull
    @Schema(description = "变化报警(0:不报警,1:变化报警,2:变0报警,3:变1报警)")
    private Integer warnVariation = 0;

    @Schema(description = "数据同步信息")
    private String dataSync;

    @Schema(description = "是否多级通知")
    private Boolean multiNotification = false;

    @Schema(description = "通知规则ID")
    private String notificationId;

    @Schema(description = "报警信息列表")
    private List<WarnAlarmTypeRequest> warnInfos;

    @Schema(description = "知识库编码列表")
    private List<String> knowledges;

    @Schema(description = "关联测点列表")
    private List<RelationPoint> relationPoints;

}

/*
 * Serializable response model for one alarm rule, carrying its point, formula, level-display and
 * notification settings together with nested lists of alarm info, linked knowledge entries and
 * related data points. Lombok supplies the accessors and Swagger schema annotations describe each
 * field for API documentation.
 */
package com.pellevel.cloud.opalarm.base.model.response;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Lombok generates a getter and setter for every field; with no constructor declared, the class
 * keeps the implicit no-argument one.
 */
@Getter
@Setter
public class WarnRuleResponse implements Serializable {

    @Schema(description = "规则ID")
    private String id;

    @Schema(description = "分类")
    private String category;

    @Schema(description = "标签")
    private String tags;

    @Schema(description = "报警类型")
    private Integer warnType;

    @Schema(description = "规则名称")
    private String ruleName;

    @Schema(description = "测点名称")
    private String pointName;

    @Schema(description = "测点编码")
    private String pointCode;

    /**
     * The point type is held as a String even though the schema documents it as a code from 0 to
     * 7.
     */
    @Schema(description = "测点数据类型(0~7分别对应：AX/DX/I2/I4/R8/Long/Text/Blob)")
    private String pointType;

    @Schema(description = "规则描述")
    private String warnDesc;

    @Schema(description = "计算公式")
    private String calculateFormulas;

    @Schema(description = "计算类型")
    private Integer calculateType;

    @Schema(description = "是否启用")
    private Boolean enabled;

    @Schema(description = "报警级别")
    private String alarmLevel;

    @Schema(description = "报警级别名称")
    private String levelName;

    @Schema(description = "报警级别颜色")
    private String levelColor;

    @Schema(description = "变化报警类型")
    private Integer warnVariation;

    @Schema(description = "是否多级通知")
    private Boolean multiNotification;

    @Schema(description = "通知规则ID")
    private String notificationId;

    /**
     * The boxed Long stays null when unset.
     */
    @Schema(description = "创建时间戳")
    private Long createDate;

    @Schema(description = "数据同步信息")
    private String dataSync;

    @Schema(description = "知识库编码")
    private String knowledgeCode;

    /**
     * None of the lists are initialized here, so each is null until a setter assigns it.
     */
    @Schema(description = "报警信息列表")
    private List<WarnInfoResponse> warnInfos;

    @Schema(description = "关联知识库列表")
    private List<WarnKnowledgeResponse> knowledges;

    @Schema(description = "关联测点列表")
    private List<DataPointInfo> relationPoints;
}

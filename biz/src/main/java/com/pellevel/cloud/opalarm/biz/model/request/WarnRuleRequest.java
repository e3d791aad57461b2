/*
 * Serializable Lombok request body describing one warning rule. Jakarta constraints require
 * warnType, pointType, state and warnVariation, and ruleName must not be blank. The rule carries
 * nested warning tiers, knowledge entries and related points. state defaults to false, so an
 * instance built without setting it still passes @NotNull.
 */
package com.pellevel.cloud.opalarm.biz.model.request;

import com.pellevel.cloud.opalarm.base.model.enums.OPAlarmLevel;
import com.pellevel.cloud.opalarm.base.model.enums.TsdbValueType;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class WarnRuleRequest implements Serializable {

    /**
     * 类型分类
     */
    private String category;
    /**
     * 标签集合
     */
    private String tags;
    /**
     * 规则类型
     */
    @NotNull
    private Integer warnType;
    /**
     * 规则名称
     */
    @NotBlank
    private String ruleName;
    /** 点位名称 */
    private String pointName;
    /** 点位Code */
    private String pointCode;
    /** 规则数据类型 */
    @NotNull
    private TsdbValueType pointType;
    /**
     * 规则描述
     */
    private String warnDesc;
    /**
     * 计算公式
     */
    private String calculateFormulas;
    /**
     * 规则计算类型
     */
    private Integer calculateType;
    /** 状态  */
    @NotNull
    private Boolean state = Boolean.FALSE;
    /**
     * Alarm level as an OPAlarmLevel enum. It sits alongside the integer warnLevel below, and
     * neither of the two has a validation constraint.
     */
    private OPAlarmLevel alarmLevel;
    /**
     * 规则等级
     */
    private Integer warnLevel;
    /**
     * 增量报警幅值
     */
    @NotNull
    private Integer warnVariation;
    /** 数据域标识 */
    private String dataSync;
    /**
     * 通知配置ID
     */
    private String notificationId;
    /**
     * 预警等级集
     */
    private List<WarnInfoRequest> warnInfos;
    /**
     * 学习知识库
     */
    private List<String> knowledges;
    /**
     * 关联点位信息
     */
    private List<RelationPoint> relationPoints;
}

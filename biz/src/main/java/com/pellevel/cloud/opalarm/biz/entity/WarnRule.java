/*
 * Maps the rule table, whose indexes cover name, category, warn type and alarm level. The
 * Hibernate @Where clause hides rows whose deleted flag is true from entity queries. Alarm type
 * settings are stored as one JSON string, while a transient list holds typed objects beside it
 * that are never written to the table. changeAlarmType() turns the stored numeric change code into
 * an alarm type, taking the meaning of the code from the point's data type.
 */
package com.pellevel.cloud.opalarm.biz.entity;

import com.pellevel.cloud.framework.jpa.entity.BaseAuditingEntity;
import com.pellevel.cloud.opalarm.base.model.enums.OPAlarmLevel;
import com.pellevel.cloud.opalarm.base.model.enums.OPAlarmType;
import com.pellevel.cloud.opalarm.base.model.enums.TsdbValueType;
import com.pellevel.cloud.opalarm.biz.model.OPAlarmTypeVo;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Comment;
import org.hibernate.annotations.Where;

/**
 * 实时报警配置表
 */
@Entity
@Table(name = "warn_rule", indexes = {
        @Index(name = "idx_warn_rule_rule_name", columnList = "rule_name_"),
        @Index(name = "idx_warn_rule_category", columnList = "category_"),
        @Index(name = "idx_warn_rule_warn_type", columnList = "warn_type_"),
        @Index(name = "idx_warn_rule_alarm_level", columnList = "alarm_level_")
})
@Where(clause = "deleted != true")
@Getter
@Setter
public class WarnRule extends BaseAuditingEntity {

    /**
     * 规则名称
     */
    @NotBlank
    @Comment("规则名称")
    @Column(name = "rule_name_", length = 50)
    private String name;

    /**
     * 规则分类
     */
    @Comment("规则分类")
    @Column(name = "category_", length = 50)
    private String category;

    /**
     * 规则标签
     */
    @Comment("规则标签")
    @Column(name = "tags_", length = 200)
    private String tags;

    /**
     * 规则描述
     */
    @Comment("规则描述")
    @Column(name = "warn_desc_", length = 500)
    private String remark;

    /**
     * 告警类型(1:单点,2:表达式)
     */
    @NotNull
    @Comment("告警类型(1:单点,2:表达式)")
    @Column(name = "warn_type_")
    private Integer warnType;

    /**
     * 测点编码
     */
    @Comment("测点编码")
    @Column(name = "point_code_", length = 120)
    private String pointCode;

    /**
     * 点 名称
     */
    @Comment("点名")
    @Column(name = "point_name_", length = 120)
    private String pointName;

    /**
     * 实时库测点GN
     */
    @Comment("实时库测点GN")
    @Column(name = "open_plant_name_", length = 120)
    private String pointGn;

    /**
     * 测点数据类型
     */
    @Enumerated(EnumType.STRING)
    @Comment("测点数据类型")
    @Column(name = "point_type_", length = 50)
    private TsdbValueType pointType;

    /**
     * 计算类型(0:变化计算,1:每秒计算)
     */
    @Comment("计算类型(0:变化计算,1:每秒计算)")
    @Column(name = "calculate_type_")
    private Integer scriptCalcType;

    /**
     * 计算公式(原始)
     */
    @Comment("计算公式(原始)")
    @Column(name = "calculate_formulas_", length = 1048576)
    private String scriptFormulas;

    /**
     * 计算公式(转换后)
     */
    @Comment("计算公式(转换后)")
    @Column(name = "change_calculate_formulas_", length = 1048576)
    private String scriptFormulasConverted;


    /**
     * 报警级别
     */
    @Enumerated(EnumType.STRING)
    @Comment("报警级别")
    @Column(name = "alarm_level_", length = 20)
    private OPAlarmLevel alarmLevel;

    /**
     * 度量 变化报警
     * 0: 不报警 1:变化报警 ,2:变0报警, 3:变1报警
     */
    @NotNull
    @Comment("变化报警类型(0:不报警,1:变化报警,2:变0报警,3:变1报警)")
    @Column(name = "warn_variation_")
    private Integer changeAlarmType;

    /**
     * 报警类型配置JSON
     */
    @Comment("报警类型配置JSON")
    @Column(name = "alarm_types_", length = 1048576)
    private String alarmTypes;

    /**
     * 是否多级通知
     */
    @Comment("是否多级通知")
    @Column(name = "multi_notification_")
    private Boolean multiNotification;

    /**
     * 通知规则ID
     */
    @Comment("通知规则ID")
    @Column(name = "notification_id_")
    private String notificationId;

    /**
     * 是否启用
     */
    @Comment("是否启用")
    @Column(name = "enabled_")
    private Boolean enabled;

    // Being @Transient, this list is not mapped to a column, so JPA leaves it null on load and
    // ignores it on save; it holds values only when code sets it.
    @Transient
    private List<OPAlarmTypeVo> alarmTypeVos;

    // Maps the stored change alarm code to an alarm type for the rule's point type. A null code,
    // code 0, a null point type, or a code with no mapping for that point type yields null.
    public OPAlarmType changeAlarmType() {
        Integer typeValue = getChangeAlarmType();
        // Both values must be present: a switch on a null enum throws NullPointerException, and a
        // null code would fail when unboxed for the == comparisons below.
        if (Objects.isNull(typeValue) || Objects.isNull(getPointType())) {
            return null;
        }
        // Arrow-form cases never fall through, so a case whose code matches no branch leaves the
        // switch and reaches the final return null.
        switch (getPointType()) {
            case Boolean -> {
                // Boolean points support three codes; for example code 2 gives DXLC0, while code 0
                // or 4 matches nothing and ends with null.
                if (typeValue == 1) {
                    return OPAlarmType.DXLC;
                } else if (typeValue == 2) {
                    return OPAlarmType.DXLC0;
                } else if (typeValue == 3) {
                    return OPAlarmType.DXLC1;
                }
            }
            // Numeric points map only code 1 to LC; codes 2 and 3 (change to 0, change to 1) give
            // null here, so a Double point with code 2 raises no change alarm.
            case Number, Double, Long -> {
                if (typeValue == 1) {
                    return OPAlarmType.LC;
                }
            }

            // Point types not listed above have no change alarm and give null.
            default -> {
                return null;
            }
        }
        // Reached when the point type matched a case but the code matched none of its branches.
        return null;
    }

}

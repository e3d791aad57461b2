package com.pellevel.cloud.opalarm.biz.entity;

import com.pellevel.cloud.framework.jpa.entity.BaseAuditingEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Comment;

/**
 * 报警规则测点关联关系
 */
@Entity
@Table(name = "warn_rule_point_realation")
@Getter
@Setter
public class WarnRulePointRelation extends BaseAuditingEntity {

    /**
     * 主告警规则ID
     */
    @Comment("主告警规则ID")
    @Column(name = "master_warn_id_", length = 36)
    private String masterWarnId;


    /**
     * 关联测点编码
     */
    @Comment("关联测点编码")
    @Column(name = "salver_point_code_", length = 100)
    private String slaverPointCode;

    /**
     * 参考值/关联值
     */
    @Comment("参考值/关联值")
    @Column(name = "reference_")
    private String reference;
}

package com.pellevel.cloud.opalarm.biz.entity;

import com.pellevel.cloud.framework.jpa.entity.BaseAuditingEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Comment;

/**
 * 告警权限管理实体
 */
@Setter
@Getter
@Entity
@Table(name = "warn_auth")
public class WarnPermission extends BaseAuditingEntity {

	/**
	 * 角色ID
	 */
	@Comment(value = "角色ID")
	@Column(name = "role_id_")
	private String roleId;

	/**
	 * 告警规则ID
	 */
	@Comment(value = "告警规则ID")
	@Column(name = "warn_rule_id_")
	private String warnRuleId;
}

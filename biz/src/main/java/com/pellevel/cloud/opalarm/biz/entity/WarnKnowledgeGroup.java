package com.pellevel.cloud.opalarm.biz.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pellevel.cloud.framework.jpa.entity.BaseAuditingEntity;

import jakarta.persistence.Column;
import jakarta.persistence.ConstraintMode;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotBlank;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Comment;

/**
 * 知识库分组实体
 */
@Setter
@Getter
@Entity
@Table(name = "warn_knowledge_group")
// Lazy proxies of a group (a knowledge entry's group, a group's parent) carry these two Hibernate
// properties, which Jackson cannot write when an entity is returned as a response body.
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class WarnKnowledgeGroup extends BaseAuditingEntity {
	/**
	 * 分组名称
	 */
	@NotBlank
	@Comment(value = "分组名称")
	@Column(name = "name_", length = 50)
	private String name;

	/**
	 * 上级分组，根分组为空
	 */
	@Comment(value = "上级分组ID")
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "parent_id_", foreignKey = @ForeignKey(value = ConstraintMode.NO_CONSTRAINT))
	private WarnKnowledgeGroup parent;
}

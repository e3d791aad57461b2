package com.pellevel.cloud.opalarm.biz.entity;

import com.pellevel.cloud.framework.jpa.entity.BaseAuditingEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Comment;

/**
 * 知识库关联实体
 */
@Setter
@Getter
@Entity
@Table(name = "warn_knowledge_relation")
public class WarnKnowledgeRelation extends BaseAuditingEntity {

	/**
	 * 告警规则ID
	 */
	@Comment(value = "告警规则ID")
	@Column(name = "warn_id_", length = 36)
	private String warnId;

	/**
	 * 知识库编码
	 */
	@Comment(value = "知识库编码")
	@Column(name = "knowledge_code_")
	private String knowledgeCode;
}

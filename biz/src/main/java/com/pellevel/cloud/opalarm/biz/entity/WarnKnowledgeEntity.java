package com.pellevel.cloud.opalarm.biz.entity;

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
 * 知识库实体
 */
@Setter
@Getter
@Entity
@Table(name = "warn_knowledge")
public class WarnKnowledgeEntity extends BaseAuditingEntity {
	/**
	 * 知识库编码
	 */
	@NotBlank
	@Comment(value = "知识库编码")
	@Column(name = "knowledge_encode_")
	private String knowledgeEncode;

	/**
	 * 知识库标题
	 */
	@NotBlank
	@Comment(value = "知识库标题")
	@Column(name = "knowledge_title_")
	private String knowledgeTitle;

	/**
	 * 知识库详情
	 */
	@Comment(value = "知识库详情")
	@Column(name = "knowledge_detail_")
	private String knowledgeDetail;

	/**
	 * 分组ID
	 */
	@Comment(value = "知识库分组ID")
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "group_id_", foreignKey = @ForeignKey(value = ConstraintMode.NO_CONSTRAINT))
	private WarnKnowledgeGroup group;
}

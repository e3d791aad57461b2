package com.pellevel.cloud.opalarm.biz.entity;

import com.pellevel.cloud.framework.jpa.entity.BaseAuditingEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotBlank;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Comment;

/**
 * 告警通知实体
 */
@Setter
@Getter
@Entity
@Table(name = "warn_notification")
public class WarnNotification extends BaseAuditingEntity {
	/**
	 * 规则名称
	 */
	@NotBlank
	@Comment(value = "通知规则名称")
	@Column(name = "name_", length = 50)
	private String name;

	/**
	 * 规则描述
	 */
	@Comment(value = "通知规则描述")
	@Column(name = "remark_", length = 200)
	private String remark;

	/**
	 * 接收人登录ID
	 */
	@Comment(value = "接收人登录ID(逗号分隔)")
	@Column(name = "receiver_", length = 1600)
	private String receiver;

	/**
	 * 接收人姓名
	 */
	@Comment(value = "接收人姓名(逗号分隔)")
	@Column(name = "receiver_name_", length = 3800)
	private String receiverName;

	/**
	 * 是否发送站内信
	 */
	@Comment(value = "是否发送站内信")
	@Column(name = "is_send_msg_")
	private Boolean sendMsg;

	/**
	 * 站内信分类ID
	 */
	@Comment(value = "站内信分类ID")
	@Column(name = "msg_category_id_")
	private Long msgCategoryId;

	/**
	 * 站内信子分类ID
	 */
	@Comment(value = "站内信子分类ID")
	@Column(name = "msg_sub_category_id_")
	private Long msgSubCategoryId;

	/**
	 * 站内信模板编码
	 */
	@Comment(value = "站内信模板编码")
	@Column(name = "msg_template_code_")
	private String msgTemplateCode;

	/**
	 * 是否发送邮件
	 */
	@Comment(value = "是否发送邮件")
	@Column(name = "is_send_email_")
	private Boolean sendEmail;

	/**
	 * 邮件模板编码
	 */
	@Comment(value = "邮件模板编码")
	@Column(name = "email_template_code_")
	private String emailTemplateCode;

	/**
	 * 是否发送短信
	 */
	@Comment(value = "是否发送短信")
	@Column(name = "is_send_sms_")
	private Boolean sendSms;

	/**
	 * 短信模板编码
	 */
	@Comment(value = "短信模板编码")
	@Column(name = "sms_template_code_")
	private String smsTemplateCode;

	/**
	 * 是否发送企业微信
	 */
	@Comment(value = "是否发送企业微信")
	@Column(name = "is_send_wechatapp_")
	private Boolean sendWeChatApp;

	/**
	 * 企业微信模板编码
	 */
	@Comment(value = "企业微信模板编码")
	@Column(name = "wechatapp_template_code_")
	private String weChatAppTemplateCode;

	/**
	 * 是否发送金山办公
	 */
	@Comment(value = "是否发送金山办公")
	@Column(name = "is_send_kingsoft_")
	private Boolean sendKingsoft;

	/**
	 * 金山办公模板编码
	 */
	@Comment(value = "金山办公模板编码")
	@Column(name = "kingsoft_template_code_")
	private String kingsoftTemplateCode;
}

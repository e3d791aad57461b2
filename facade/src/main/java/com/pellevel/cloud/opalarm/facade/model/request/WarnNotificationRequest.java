/*
 * Describes a notification rule as recipients followed by per-channel flags, each paired with a
 * template code; under Bean Validation only the name is constrained.
 */
package com.pellevel.cloud.opalarm.facade.model.request;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class WarnNotificationRequest implements Serializable {

    /**
     * Each constraint is checked on its own, so 50 characters pass, 51 fail, and 60 spaces fail
     * both.
     */
    @NotBlank
    @Size(max = 50)
    @Schema(description = "通知规则名称")
    private String name;

    @Schema(description = "通知规则描述")
    private String remark;

    /**
     * Logins and names are separate comma-joined strings, and nothing here checks that they hold
     * the same number of entries.
     */
    @Schema(description = "接收人登录ID(逗号分隔)")
    private String receiver;

    @Schema(description = "接收人姓名(逗号分隔)")
    private String receiverName;

    /**
     * Channel flags are boxed Booleans and may be null; a true flag does not require its template
     * code to be set.
     */
    @Schema(description = "是否发送站内信")
    private Boolean sendMsg;

    @Schema(description = "站内信分类ID")
    private Long msgCategoryId;

    @Schema(description = "站内信子分类ID")
    private Long msgSubCategoryId;

    @Schema(description = "站内信模板编码")
    private String msgTemplateCode;

    @Schema(description = "是否发送邮件")
    private Boolean sendEmail;

    @Schema(description = "邮件模板编码")
    private String emailTemplateCode;

    @Schema(description = "是否发送短信")
    private Boolean sendSms;

    @Schema(description = "短信模板编码")
    private String smsTemplateCode;

    @Schema(description = "是否发送企业微信")
    private Boolean sendWeChatApp;

    @Schema(description = "企业微信模板编码")
    private String weChatAppTemplateCode;

    @Schema(description = "是否发送金山办公")
    private Boolean sendKingsoft;

    @Schema(description = "金山办公模板编码")
    private String kingsoftTemplateCode;

}

/*
 * Response model for one notification rule, carrying its identity, its recipients and, for each
 * delivery channel, an enable flag paired with a template code. It holds data only, with no
 * behaviour of its own.
 */
package com.pellevel.cloud.opalarm.facade.model.response;

import com.pellevel.cloud.opalarm.base.model.response.UserResponse;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Lombok generates a getter and setter for every field, so the fields stay private.
 */
@Getter
@Setter
public class WarnNotificationResponse implements Serializable {

    @Schema(description = "通知规则ID")
    private String id;

    @Schema(description = "通知规则名称")
    private String name;

    @Schema(description = "通知规则描述")
    private String remark;

    /**
     * Recipients appear twice: as comma-separated strings of login IDs and names, and as a list of
     * user response objects.
     */
    @Schema(description = "接收人登录ID(逗号分隔)")
    private String receiver;

    @Schema(description = "接收人姓名(逗号分隔)")
    private String receiverName;

    @Schema(description = "接收人详细信息列表")
    private List<UserResponse> receiverInfos;

    /**
     * Each channel flag is a Boolean wrapper, so it can be null as well as true or false.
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

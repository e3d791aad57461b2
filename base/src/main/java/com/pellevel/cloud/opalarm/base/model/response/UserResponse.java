/*
 * Carries a user's profile in a response: identifiers, display name, login ID, status and contact
 * channels. Lombok generates every getter and setter, and every field is a string that stays null
 * until set.
 */
package com.pellevel.cloud.opalarm.base.model.response;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class UserResponse implements Serializable {

    @Schema(description = "id")
    private String id;

    @Schema(description = "用户标识")
    private String userGuid;

    @Schema(description = "用户姓名")
    private String userName;

    @Schema(description = "登录ID")
    private String loginId;

    /**
     * Status is free text, and no set of allowed values is enforced here.
     */
    @Schema(description = "用户状态")
    private String status;

    @Schema(description = "手机号码")
    private String mobile;

    @Schema(description = "邮箱地址")
    private String email;

    @Schema(description = "微信号")
    private String wechat;

    @Schema(description = "钉钉号")
    private String dingtalk;

    @Schema(description = "头像")
    private String avatar;

}

/*
 * Serializable notification settings for one receiver: for each delivery channel a Boolean switch
 * plus the template code to use, with Lombok generating the accessors.
 */
package com.pellevel.cloud.opalarm.base.model;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AlarmNotificationConfig implements Serializable {

    private String id;

    private String receiver;

    /**
     * The switches are boxed Booleans, so an unset one reads as null rather than false.
     */
    private Boolean sendMsg;
    private Long msgCategoryId;
    private Long msgSubCategoryId;
    private String msgTemplateCode;

    private Boolean sendEmail;
    private String emailTemplateCode;

    private Boolean sendSms;
    private String smsTemplateCode;

    private Boolean sendWeChatApp;
    private String weChatAppTemplateCode;

    private Boolean sendKingsoft;
    private String kingsoftTemplateCode;

}

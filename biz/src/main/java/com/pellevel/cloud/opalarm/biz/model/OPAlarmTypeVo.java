/*
 * A serializable holder for one alarm type's settings: enabled flag, color, limit text, and
 * notification type, delay and target id. Lombok generates its accessors, and it has no logic of
 * its own.
 */
package com.pellevel.cloud.opalarm.biz.model;

import com.pellevel.cloud.opalarm.base.model.enums.NotificationType;
import com.pellevel.cloud.opalarm.base.model.enums.OPAlarmType;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class OPAlarmTypeVo implements Serializable {

    private OPAlarmType type;

    private Boolean enabled;

    private String color;

    private String limit;

    private NotificationType notificationType;

    private Integer notificationDelay;

    private String notificationId;
}

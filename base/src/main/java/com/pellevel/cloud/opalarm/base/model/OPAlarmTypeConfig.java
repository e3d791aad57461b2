/*
 * Serializable settings of one alarm type within a rule: its code, name, display color, numeric
 * limit and how and when its alarms are notified.
 */
package com.pellevel.cloud.opalarm.base.model;

import com.pellevel.cloud.opalarm.base.model.enums.NotificationType;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class OPAlarmTypeConfig implements Serializable {

    private String ruleId;
    private String code;
    private String name;
    private String color;
    /**
     * Boxed Double, so null can stand for a type with no limit set.
     */
    private Double limit;

    private String notificationId;
    private NotificationType notificationType;
    /**
     * Minutes to wait before a DELAY notification is sent.
     */
    private Integer notificationDelay;

}

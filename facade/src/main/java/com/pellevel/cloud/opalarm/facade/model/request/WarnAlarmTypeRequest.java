/*
 * Carries one alarm-type entry as a mutable, serializable bean with Lombok getters and setters; no
 * validation constraints are declared, so any field may arrive null.
 */
package com.pellevel.cloud.opalarm.facade.model.request;

import com.pellevel.cloud.opalarm.base.model.enums.NotificationType;
import com.pellevel.cloud.opalarm.base.model.enums.OPAlarmType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class WarnAlarmTypeRequest implements Serializable {

    /**
     * A boxed Boolean, so an omitted value stays null rather than false, and readers must handle
     * null.
     */
    @Schema(description = "是否启用")
    private Boolean enabled;

    @Schema(description = "报警类型")
    private OPAlarmType alarmType;

    @Schema(description = "告警类型排序")
    private Integer alarmTypeOrder;

    @Schema(description = "告警类型名称")
    private String alarmTypeName;

    @Schema(description = "告警类型颜色")
    private String alarmTypeColor;

    @Schema(description = "告警类型限值")
    private Double alarmTypeLimit;

    @Schema(description = "通知方式")
    private NotificationType notificationType;

    /**
     * Nothing checks the range, so zero, negative and null values all pass through.
     */
    @Schema(description = "通知延时时长（分钟）")
    private Integer notificationDelay;

    @Schema(description = "通知规则ID")
    private String notificationId;

}

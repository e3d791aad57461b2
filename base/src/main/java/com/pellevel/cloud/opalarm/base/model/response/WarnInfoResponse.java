/*
 * Describes one alarm type's settings in a response: whether it is enabled, its code, order, name,
 * color and limit, and how and after what delay a notification is sent.
 */
package com.pellevel.cloud.opalarm.base.model.response;

import com.pellevel.cloud.opalarm.base.model.enums.NotificationType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class WarnInfoResponse implements Serializable {

    /**
     * This is a boxed type, so an unset flag reads as null rather than false.
     */
    @Schema(description = "是否启用")
    private Boolean enabled;

    @Schema(description = "报警类型编码")
    private String alarmType;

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

    @Schema(description = "通知延时时长（分钟）")
    private Integer notificationDelay;

    @Schema(description = "通知规则ID")
    private String notificationId;

    /**
     * The four deprecated warnInfo fields still travel with the response next to the alarmType
     * fields that cover the same type, color and limit.
     */
    @Deprecated
    @Schema(description = "报警信息类型(已废弃)")
    private Integer warnInfoType;

    @Deprecated
    @Schema(description = "告警开启状态(已废弃)")
    private Integer warnInfoState;

    @Deprecated
    @Schema(description = "告警颜色(已废弃)")
    private String warnInfoColor;

    @Deprecated
    @Schema(description = "告警限值(已废弃)")
    private Double warnInfoLimit;

}

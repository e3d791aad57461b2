package com.pellevel.cloud.opalarm.biz.entity;

import com.pellevel.cloud.framework.jpa.entity.BaseAuditingEntity;
import com.pellevel.cloud.opalarm.base.model.enums.OPAlarmType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Comment;

/**
 * 实时报警记录表
 */
@Entity
@Table(name = "warn_record", indexes = {
        @Index(name = "idx_warn_record_warn_id", columnList = "warn_id_"),
        @Index(name = "idx_warn_record_finished_status_begin_time_desc", columnList = " finished_, status_begin_time_ DESC, warn_id_, confirmed_")
})
@Getter
@Setter
public class WarnRecord extends BaseAuditingEntity {

    /**
     * 告警规则ID
     */
    @Comment("告警规则ID")
    @Column(name = "warn_id_", length = 36)
    private String warnId;

    /**
     * 测点编码
     */
    @Comment("测点编码")
    @Column(name = "point_code_", length = 120)
    private String pointCode;

    /**
     * open plant name
     */
    @Comment("实时库测点GN")
    @Column(name = "open_plant_name_", length = 120)
    private String openPlantName;

    /**
     * 状态值
     */
    @Comment("测点状态值")
    @Column(name = "status_", length = 16)
    private Integer status;

    /**
     * 报警类型
     */
    @Comment("报警类型")
    @Enumerated(EnumType.STRING)
    @Column(name = "alarm_type_", length = 20)
    private OPAlarmType alarmType;

    /**
     * 首次告警时间戳
     */
    @Comment("首次告警时间戳")
    @Column(name = "alarm_time_")
    private Long alarmTime;

    /**
     * 当前状态的开始时间戳
     */
    @Comment("当前状态的开始时间戳")
    @Column(name = "status_begin_time_")
    private Long statusBeginTime;

    /**
     * 当前状态的开始值
     */
    @Comment("当前状态的开始值")
    @Column(name = "status_begin_value_")
    private String statusBeginValue;


    /**
     * 当前状态的结束时间戳
     */
    @Comment("当前状态的结束时间戳")
    @Column(name = "status_end_time_")
    private Long statusEndTime;

    /**
     * 当前状态的结束值
     */
    @Comment("当前状态的结束值")
    @Column(name = "status_end_value_")
    private String statusEndValue;


    /**
     * 当前状态是否已结束
     */
    @Comment("当前状态是否已结束")
    @Column(name = "finished_")
    private Boolean finished = Boolean.FALSE;

    /**
     * 是否已确认
     */
    @Comment("是否已确认")
    @Column(name = "confirmed_")
    private Boolean confirmed = Boolean.FALSE;

    /**
     * 确认时间戳
     */
    @Comment("确认时间戳")
    @Column(name = "confirm_time_")
    private Long confirmTime;

    /**
     * 确认人
     */
    @Comment("确认人")
    @Column(name = "confirm_by_", length = 36)
    private String confirmBy;

    /**
     * 确认备注
     */
    @Comment("确认备注")
    @Column(name = "confirm_info_", length = 200)
    private String confirmInfo;

    /**
     * 确认耗时
     */
    @Comment("确认耗时(秒)")
    @Column(name = "confirm_duration_")
    private Long confirmDuration;

    /**
     * 告警静音过期时间戳
     */
    @Comment("静默结束时间戳")
    @Column(name = "expire_date_")
    private Long expireDate;

    /**
     * 是否已发送通知
     */
    @Comment("是否已发送通知")
    @Column(name = "notification_status_")
    private Boolean notificationStatus;


}

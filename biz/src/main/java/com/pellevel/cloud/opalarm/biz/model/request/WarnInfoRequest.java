/*
 * Serializable Lombok data holder for one warning tier: its level, state, colour and threshold
 * value.
 */
package com.pellevel.cloud.opalarm.biz.model.request;

import java.io.Serializable;

import lombok.Data;

@Data
public class WarnInfoRequest implements Serializable {
    /** 预警级别 */
    private Integer warnInfoType;
    /** 预警状态 */
    private Integer warnInfoState;
    /** 预警颜色 */
    private String warnInfoColor;
    /** 预警阈值 */
    private Double warnInfoLimit;
}

/*
 * Fixed column layout for alarm data rows, in which each constant carries its position and a
 * description.
 */
package com.pellevel.cloud.opalarm.base.model.enums;

/**
 * OPalarm 数据列信息：列序号与列说明
 */
public enum OPAlarmDataColumn {

    ID(1, "测点ID"),

    GN(2, "测点名称"),

    RT(3, "测点类型"),

    AL(4, "告警优先级"),

    AC(5, "告警颜色"),

    TF(6, "首次告警时间"),

    TA(7, "告警时间"),

    TM(8, "测点更新时间"),

    DS(9, "测点状态"),

    AV(10, "测点数值");

    /**
     * Positions are 1-based and run from 1 to 10 in declaration order, so ID is 1 and AV is 10.
     */
    public final Integer index;
    public final String remark;

    OPAlarmDataColumn(Integer index, String remark) {
        this.index = index;
        this.remark = remark;
    }

    public Integer getIndex() {
        return index;
    }

    public String getRemark() {
        return remark;
    }
}

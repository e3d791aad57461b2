/*
 * Flat row model for alarm rules read from or written to spreadsheets with EasyExcel: each field
 * becomes one column, with its header taken from @ExcelProperty and its width from @ColumnWidth,
 * while Lombok generates the accessors. Nested rule data is spread across repeated column groups:
 * eight threshold levels of six columns each, five related-point code/value pairs and five
 * knowledge-base slots. Newline characters in headers split them over two lines in the header
 * cell.
 */
package com.pellevel.cloud.opalarm.facade.model.excel;

import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.write.style.ColumnWidth;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * 告警规则Excel模型
 */
@Getter
@Setter
public class WarnRuleExcel implements Serializable {

    /**
     * Display text for the 0 and 1 cases of an enable flag, following the numeric suffix: disabled
     * and enabled.
     */
    public static final String enable$0 = "禁用";

    public static final String enable$1 = "启用";

    public static final String yes_no$0 = "";

    /**
     * Text for the 1 case of a yes/no cell, meaning yes; its 0 counterpart above carries no word.
     */
    public static final String yes_no$1 = "是";

    /**
     * Kept as a String, so the cell holds status text such as the enable constants rather than a
     * boolean.
     */
    @ColumnWidth(8)
    @ExcelProperty("状态")
    private String enabled;

    @ColumnWidth(12)
    @ExcelProperty("告警类型")
    private String warnType;

    /**
     * Column for single-point alarms; the three columns after it serve model alarms (value type,
     * calculation type, formula).
     */
    @ColumnWidth(12)
    @ExcelProperty("单点告警\n测点编码")
    private String pointCode;

    @ColumnWidth(12)
    @ExcelProperty("模型告警\n值类型")
    private String scriptValueType;

    @ColumnWidth(12)
    @ExcelProperty("模型告警\n计算方式")
    private String scriptCalcType;

    /**
     * The formula gets a wide column (26) because it holds free-form expression text.
     */
    @ColumnWidth(26)
    @ExcelProperty("模型告警\n计算公式")
    private String scriptCalcScript;

    @ColumnWidth(26)
    @ExcelProperty("告警名称")
    private String name;

    @ColumnWidth(26)
    @ExcelProperty("描述")
    private String remark;

    @ColumnWidth(16)
    @ExcelProperty("分类")
    private String category;

    @ColumnWidth(16)
    @ExcelProperty("标签")
    private String tags;

    @ColumnWidth(12)
    @ExcelProperty("告警级别")
    private String alarmLevel;

    /**
     * Type of change alarm, kept as text like the other option columns.
     */
    @ColumnWidth(15)
    @ExcelProperty("变化告警\n类型")
    private String changeAlarmType;

    @ColumnWidth(12)
    @ExcelProperty("通知规则")
    private String notification;

    @ColumnWidth(12)
    @ExcelProperty("多级通知")
    private String multiNotification;

    @ColumnWidth(10)
    @ExcelProperty("高4限\n告警")
    private String h4state;

    @ColumnWidth(12)
    @ExcelProperty("高4限\n告警颜色")
    private String h4color;

    /**
     * Double, so the cell must hold a number; an empty cell leaves the field null.
     */
    @ColumnWidth(10)
    @ExcelProperty("高4限\n告警值")
    private Double h4value;

    @ColumnWidth(12)
    @ExcelProperty("高4限\n通知方式")
    private String h4NotificationType;

    /**
     * Integer delay for this level; its unit is not fixed here.
     */
    @ColumnWidth(12)
    @ExcelProperty("高4限\n通知延时")
    private Integer h4NotificationDelay;

    @ColumnWidth(12)
    @ExcelProperty("高4限\n通知规则")
    private String h4Notification;

    @ColumnWidth(10)
    @ExcelProperty("高3限\n告警")
    private String h3state;

    @ColumnWidth(12)
    @ExcelProperty("高3限\n告警颜色")
    private String h3color;

    @ColumnWidth(10)
    @ExcelProperty("高3限\n告警值")
    private Double h3value;

    @ColumnWidth(12)
    @ExcelProperty("高3限\n通知方式")
    private String h3NotificationType;

    @ColumnWidth(12)
    @ExcelProperty("高3限\n通知延时")
    private Integer h3NotificationDelay;

    @ColumnWidth(12)
    @ExcelProperty("高3限\n通知规则")
    private String h3Notification;

    @ColumnWidth(10)
    @ExcelProperty("高2限\n告警")
    private String h2state;

    @ColumnWidth(12)
    @ExcelProperty("高2限\n告警颜色")
    private String h2color;

    @ColumnWidth(10)
    @ExcelProperty("高2限\n告警值")
    private Double h2value;

    @ColumnWidth(12)
    @ExcelProperty("高2限\n通知方式")
    private String h2NotificationType;

    @ColumnWidth(12)
    @ExcelProperty("高2限\n通知延时")
    private Integer h2NotificationDelay;

    @ColumnWidth(12)
    @ExcelProperty("高2限\n通知规则")
    private String h2Notification;

    /**
     * The first high level has no number in its header; levels run H4, H3, H2, H1, then the low
     * levels.
     */
    @ColumnWidth(10)
    @ExcelProperty("高限\n告警")
    private String h1state;

    @ColumnWidth(12)
    @ExcelProperty("高限\n告警颜色")
    private String h1color;

    @ColumnWidth(10)
    @ExcelProperty("高限\n告警值")
    private Double h1value;

    @ColumnWidth(12)
    @ExcelProperty("高限\n通知方式")
    private String h1NotificationType;

    @ColumnWidth(12)
    @ExcelProperty("高限\n通知延时")
    private Integer h1NotificationDelay;

    @ColumnWidth(12)
    @ExcelProperty("高限\n通知规则")
    private String h1Notification;

    /**
     * Low levels mirror the high ones in reverse, going from level 1 down to level 4.
     */
    @ColumnWidth(10)
    @ExcelProperty("低限\n告警")
    private String d1state;

    @ColumnWidth(12)
    @ExcelProperty("低限\n告警颜色")
    private String d1color;

    @ColumnWidth(10)
    @ExcelProperty("低限\n告警值")
    private Double d1value;

    @ColumnWidth(12)
    @ExcelProperty("低限\n通知方式")
    private String d1NotificationType;

    @ColumnWidth(12)
    @ExcelProperty("低限\n通知延时")
    private Integer d1NotificationDelay;

    @ColumnWidth(12)
    @ExcelProperty("低限\n通知规则")
    private String d1Notification;

    @ColumnWidth(10)
    @ExcelProperty("低2限\n告警")
    private String d2state;

    @ColumnWidth(12)
    @ExcelProperty("低2限\n告警颜色")
    private String d2color;

    @ColumnWidth(10)
    @ExcelProperty("低2限\n告警值")
    private Double d2value;

    @ColumnWidth(12)
    @ExcelProperty("低2限\n通知方式")
    private String d2NotificationType;

    @ColumnWidth(12)
    @ExcelProperty("低2限\n通知延时")
    private Integer d2NotificationDelay;

    @ColumnWidth(12)
    @ExcelProperty("低2限\n通知规则")
    private String d2Notification;

    @ColumnWidth(10)
    @ExcelProperty("低3限\n告警")
    private String d3state;

    @ColumnWidth(12)
    @ExcelProperty("低3限\n告警颜色")
    private String d3color;

    @ColumnWidth(10)
    @ExcelProperty("低3限\n告警值")
    private Double d3value;

    @ColumnWidth(12)
    @ExcelProperty("低3限\n通知方式")
    private String d3NotificationType;

    @ColumnWidth(12)
    @ExcelProperty("低3限\n通知延时")
    private Integer d3NotificationDelay;

    @ColumnWidth(12)
    @ExcelProperty("低3限\n通知规则")
    private String d3Notification;

    @ColumnWidth(10)
    @ExcelProperty("低4限\n告警")
    private String d4state;

    @ColumnWidth(12)
    @ExcelProperty("低4限\n告警颜色")
    private String d4color;

    /**
     * Lowest threshold value, numeric like the other seven value columns.
     */
    @ColumnWidth(10)
    @ExcelProperty("低4限\n告警值")
    private Double d4value;

    @ColumnWidth(12)
    @ExcelProperty("低4限\n通知方式")
    private String d4NotificationType;

    @ColumnWidth(12)
    @ExcelProperty("低4限\n通知延时")
    private Integer d4NotificationDelay;

    @ColumnWidth(12)
    @ExcelProperty("低4限\n通知规则")
    private String d4Notification;

    /**
     * Five fixed code/reference-value pairs; a rule with more related points cannot be represented
     * in one row.
     */
    @ColumnWidth(14)
    @ExcelProperty("关联测点1\n编码")
    private String relationPoints1;

    /**
     * Reference values are Strings, unlike threshold values, so cell text is kept without numeric
     * conversion.
     */
    @ColumnWidth(14)
    @ExcelProperty("关联测点1\n参考值")
    private String relationPoints1Value;

    @ColumnWidth(14)
    @ExcelProperty("关联测点2\n编码")
    private String relationPoints2;

    @ColumnWidth(14)
    @ExcelProperty("关联测点2\n参考值")
    private String relationPoints2Value;

    @ColumnWidth(14)
    @ExcelProperty("关联测点3\n编码")
    private String relationPoints3;

    @ColumnWidth(14)
    @ExcelProperty("关联测点3\n参考值")
    private String relationPoints3Value;

    @ColumnWidth(14)
    @ExcelProperty("关联测点4\n编码")
    private String relationPoints4;

    @ColumnWidth(14)
    @ExcelProperty("关联测点4\n参考值")
    private String relationPoints4Value;

    @ColumnWidth(14)
    @ExcelProperty("关联测点5\n编码")
    private String relationPoints5;

    @ColumnWidth(14)
    @ExcelProperty("关联测点5\n参考值")
    private String relationPoints5Value;

    /**
     * Five fixed knowledge-base slots, filled from 1 upward in the same way as the related points.
     */
    @ColumnWidth(18)
    @ExcelProperty("关联知识库1")
    private String knowledges1;

    @ColumnWidth(18)
    @ExcelProperty("关联知识库2")
    private String knowledges2;

    @ColumnWidth(18)
    @ExcelProperty("关联知识库3")
    private String knowledges3;

    @ColumnWidth(18)
    @ExcelProperty("关联知识库4")
    private String knowledges4;

    /**
     * Last column of the sheet because it is the last declared field.
     */
    @ColumnWidth(18)
    @ExcelProperty("关联知识库5")
    private String knowledges5;

}

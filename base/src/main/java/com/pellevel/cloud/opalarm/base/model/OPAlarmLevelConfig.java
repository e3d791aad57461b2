/*
 * Serializable pairing of a rule's descriptive fields with the level assigned to that rule.
 */
package com.pellevel.cloud.opalarm.base.model;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class OPAlarmLevelConfig implements Serializable {

    private String ruleId;
    private String ruleName;
    private String ruleDesc;
    private Integer ruleType;
    private String ruleCategory;
    private String ruleTags;

    /**
     * The same three attributes that OPAlarmLevel carries: index, name and colour.
     */
    private Integer levelIndex;
    private String levelName;
    private String levelColor;


}

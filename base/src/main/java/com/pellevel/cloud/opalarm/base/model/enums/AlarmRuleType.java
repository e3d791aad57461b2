/*
 * Ties each alarm rule kind to an integer code and a Chinese label, and finds a kind by either one
 * by scanning every constant, giving null when nothing matches.
 */
package com.pellevel.cloud.opalarm.base.model.enums;

import java.util.Arrays;

public enum AlarmRuleType {

    POINT(1, "单点告警"),

    SCRIPT(2, "模型告警");

    private final Integer value;
    private final String name;

    AlarmRuleType(Integer value, String name) {
        this.value = value;
        this.name = name;
    }

    /**
     * Returns null when no constant matches, including for a null value.
     */
    public static AlarmRuleType findByValue(Integer value) {
        return Arrays.stream(AlarmRuleType.values()).filter(type -> type.getValue().equals(value))
                .findAny()
                .orElse(null);
    }

    /**
     * Matches the label exactly and case-sensitively; a null name gives null, because no
     * constant's label equals null.
     */
    public static AlarmRuleType findByName(String name) {
        return Arrays.stream(AlarmRuleType.values()).filter(type -> type.getName().equals(name))
                .findAny()
                .orElse(null);
    }

    public Integer getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}

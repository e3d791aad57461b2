/*
 * Alarm priority levels, each with a numeric index, a display name and a colour; two static
 * lookups map an index or a name back to its constant.
 */
package com.pellevel.cloud.opalarm.base.model.enums;

import java.util.Arrays;

public enum OPAlarmLevel {

    /**
     * NONE takes index 0 for an unconfigured level; the configured levels run from 1 to 4.
     */
    NONE(0, "未配置", "#CCCCCC"),

    RED(1, "红", "#FF0000"),

    YELLOW(2, "黄", "#FFFF00"),

    WHITE(3, "白", "#FFFFFF"),

    GREEN(4, "绿", "#00FF00");

    private final Integer index;
    private final String name;
    private final String color;

    OPAlarmLevel(Integer index, String name, String color) {
        this.index = index;
        this.name = name;
        this.color = color;
    }

    /**
     * Compares with Integer.equals, so a null index or one outside 0–4 matches nothing and yields
     * null instead of throwing.
     */
    public static OPAlarmLevel findByIndex(Integer index) {
        return Arrays.stream(OPAlarmLevel.values()).filter(level -> level.getIndex().equals(index))
                .findAny()
                .orElse(null);
    }

    /**
     * Matches the display name exactly; an unknown or null name returns null.
     */
    public static OPAlarmLevel findByName(String name) {
        return Arrays.stream(OPAlarmLevel.values()).filter(level -> level.getName().equals(name))
                .findAny()
                .orElse(null);
    }

    public Integer getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }
}

/*
 * Ties each point calculation mode to an integer code, starting at 0, and a Chinese label, and
 * finds a mode by either one by scanning every constant, giving null when nothing matches.
 */
package com.pellevel.cloud.opalarm.base.model.enums;

import java.util.Arrays;

public enum OPPointCalcType {

    CHANGE(0, "变化计算"),

    PER_SECOND(1, "每秒计算");

    private final Integer value;
    private final String name;

    OPPointCalcType(Integer value, String name) {
        this.value = value;
        this.name = name;
    }

    /**
     * Returns null when no constant matches, including for a null value.
     */
    public static OPPointCalcType findByValue(Integer value) {
        // Integer.equals compares by value, so any Integer instance holding 0 or 1 matches, and
        // the argument is never unboxed.
        return Arrays.stream(OPPointCalcType.values()).filter(type -> type.getValue().equals(value))
                .findAny()
                .orElse(null);
    }

    public static OPPointCalcType findByName(String name) {
        return Arrays.stream(OPPointCalcType.values()).filter(type -> type.getName().equals(name))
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

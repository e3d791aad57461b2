/*
 * Time-series value kinds, which defaultRtType maps to numeric type codes.
 */
package com.pellevel.cloud.opalarm.base.model.enums;

public enum TsdbValueType {

    Text, Boolean, Number, Double, Long;

    /**
     * Double and Number share code 4; a null argument makes the enum switch throw
     * NullPointerException rather than return null.
     */
    public static Integer defaultRtType(TsdbValueType valueType) {
        switch (valueType) {
            case Text:
                return 6;
            case Double:
            case Number:
                return 4;
            case Boolean:
                return 1;
            case Long:
                return 5;
        }
        // unreachable
        return null;
    }
}

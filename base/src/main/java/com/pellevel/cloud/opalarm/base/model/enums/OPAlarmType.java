/*
 * Alarm kinds decoded from a point's status value, split into an analog group with fixed
 * bit-pattern masks and a digital group with regex masks. isAlarm gates decoding on one flag bit.
 * findByDsValue then cuts a slice from the binary string and matches it against the group that
 * isDx selects. findByChangeAlarmName maps a change-alarm name back to its constant, again
 * choosing the group by isDx.
 */
package com.pellevel.cloud.opalarm.base.model.enums;

import java.util.Arrays;

public enum OPAlarmType {

    NONE("不报警", -1, 0, "", "#000000"),

    /**
     * For the analog types lcValue equals 1 shifted left by lcBit; for example, H4 has bit 7 and
     * value 128, and LL has bit 0 and value 1.
     */
    H4("高4限告警", 7, 128, "1101", "#660000"),

    H3("高3限告警", 5, 32, "0101", "#990000"),

    ZH("高2限告警", 3, 8, "1100", "#CC0000"),

    HL("高限告警", 1, 2, "0100", "#FF0000"),

    LL("低限告警", 0, 1, "0010", "#FF0000"),

    ZL("低2限告警", 2, 4, "1010", "#CC0000"),

    L3("低3限告警", 4, 16, "0011", "#990000"),

    L4("低4限告警", 6, 64, "1011", "#660000"),

    /**
     * LC shares its name with DXLC, which is why findByChangeAlarmName needs the isDx flag to tell
     * them apart.
     */
    LC("变化告警", 8, 256, "1111", "#FFFF00"),

    DXLC0("变0告警", -1, 1, "00", "#0066FF"),

    DXLC1("变1告警", -1, 2, "01", "#0066FF"),

    /**
     * The class [0|1] accepts 0 or 1 after the leading 1, so DXLC covers the slices 10 and 11,
     * while DXLC0 and DXLC1 take 00 and 01.
     */
    DXLC("变化告警", -1, 3, "1[0|1]", "#0066FF")

    ;


    /**
     * 数字量情况下的变化告警
     */
    public static final OPAlarmType[] DX_STATUS = new OPAlarmType[]{
        DXLC0, DXLC1, DXLC
    };

    /**
     * The analog masks are pairwise distinct 4-character strings, so at most one constant matches
     * a slice; NONE is in neither group and is never returned by the lookups.
     */
    public static final OPAlarmType[] AX_STATUS = new OPAlarmType[]{
        H4, H3, ZH, HL, LL, ZL, L3, L4, LC
    };

    /**
     * 告警名称
     */
    private final String name;
    /**
     * 告警对应的bit位置，无对应位时为-1
     */
    private final int lcBit;
    /**
     * 告警对应的位值
     */
    private final int lcValue;
    /**
     * 状态值中与告警类型对应的二进制位模式（数字量为正则表达式）
     */
    private final String dsMask;
    private final String color;

    OPAlarmType(String name, int lcBit, int lcValue, String dsMask, String color) {
        this.name = name;
        this.lcBit = lcBit;
        this.lcValue = lcValue;
        this.dsMask = dsMask;
        this.color = color;
    }

    /**
     * Tests bit 7 (0x80): 132 has it set and counts as an alarm, while 4 does not.
     */
    public static boolean isAlarm(int dsValue) {
        return (dsValue & 0x80) != 0;
    }

    public static OPAlarmType findByDsValue(int dsValue, boolean isDx) {
        if (isAlarm(dsValue)) {
            // Because bit 7 is set, a non-negative value gives at least eight binary digits and a
            // negative one gives 32, so both substrings below stay in range.
            String _dsValue = Integer.toBinaryString(dsValue);
            if (isDx) {
                // Keeps the two lowest bits: 129 (10000001) yields 01, which matches DXLC1.
                String dsMask = _dsValue.substring(_dsValue.length() - 2);
                return Arrays.stream(DX_STATUS)
                        .filter(opAlarmStatus -> dsMask.matches(opAlarmStatus.dsMask))
                        .findAny()
                        .orElse(null);
            } else {
                // Takes bits 4 down to 1 and skips bit 0: for 132 the string 10000100 yields 0010,
                // which is LL; a slice with no mask, such as 0000, returns null.
                String dsMask = _dsValue.substring(_dsValue.length() - 5, _dsValue.length() - 1);
                return Arrays.stream(AX_STATUS)
                        .filter(opAlarmStatus -> dsMask.equals(opAlarmStatus.dsMask))
                        .findAny()
                        .orElse(null);
            }
        } else {
            return null;
        }
    }

    public static OPAlarmType findByChangeAlarmName(String name, boolean isDx) {
        if (isDx) {
            if (DXLC.getName().equals(name)) {
                return DXLC;
            } else if (DXLC0.getName().equals(name)) {
                return DXLC0;
            } else if (DXLC1.getName().equals(name)) {
                return DXLC1;
            } else {
                return null;
            }
        } else {
            if (LC.getName().equals(name)) {
                return LC;
            } else {
                return null;
            }

        }
    }

    @Deprecated
    public static OPAlarmType findByLcBit(int lcBit, boolean isDx) {
        if (isDx) {
            return Arrays.stream(DX_STATUS).filter(status -> status.lcBit == lcBit).findAny().orElse(null);
        } else {
            return Arrays.stream(AX_STATUS).filter(status -> status.lcBit == lcBit).findAny().orElse(null);
        }
    }

    public String getName() {
        return name;
    }

    public int getLcValue() {
        return lcValue;
    }

    public String getColor() {
        return color;
    }
}

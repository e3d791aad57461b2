/*
 * Checks WarnRule.changeAlarmType, which turns the stored change code into an alarm type according
 * to the point's value type. It also checks OPAlarmType.findByChangeAlarmName, where one display
 * name stands for two types and the boolean picks between them.
 */
package com.pellevel.cloud.opalarm.biz.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.pellevel.cloud.opalarm.base.model.enums.OPAlarmType;
import com.pellevel.cloud.opalarm.base.model.enums.TsdbValueType;

import org.junit.jupiter.api.Test;

class WarnRuleTest {

    /**
     * A bare rule with only these two inputs set, so the result depends on nothing else.
     */
    private static OPAlarmType changeAlarmType(TsdbValueType pointType, Integer code) {
        WarnRule rule = new WarnRule();
        rule.setPointType(pointType);
        rule.setChangeAlarmType(code);
        return rule.changeAlarmType();
    }

    @Test
    void changeAlarmTypeDependsOnThePointType() {
        assertNull(changeAlarmType(TsdbValueType.Double, null));
        // Boolean points map codes 1, 2 and 3 to DXLC, DXLC0 and DXLC1, while 0 gives null.
        assertEquals(OPAlarmType.DXLC, changeAlarmType(TsdbValueType.Boolean, 1));
        assertEquals(OPAlarmType.DXLC0, changeAlarmType(TsdbValueType.Boolean, 2));
        assertEquals(OPAlarmType.DXLC1, changeAlarmType(TsdbValueType.Boolean, 3));
        assertNull(changeAlarmType(TsdbValueType.Boolean, 0));
        // Long points give LC for code 1; Number and Text points, and a missing value type, give
        // null.
        assertEquals(OPAlarmType.LC, changeAlarmType(TsdbValueType.Long, 1));
        assertNull(changeAlarmType(TsdbValueType.Number, 2));
        assertNull(changeAlarmType(TsdbValueType.Text, 1));
        assertNull(changeAlarmType(null, 0));
    }

    @Test
    void changeAlarmNamesShareOneTextAndTheirSideDecides() {
        // LC and DXLC share a name, so the flag alone decides: false gives LC, true gives DXLC.
        assertEquals(OPAlarmType.LC, OPAlarmType.findByChangeAlarmName(OPAlarmType.LC.getName(), false));
        assertEquals(OPAlarmType.DXLC, OPAlarmType.findByChangeAlarmName(OPAlarmType.LC.getName(), true));
        assertNull(OPAlarmType.findByChangeAlarmName(OPAlarmType.DXLC0.getName(), false));
    }
}

/*
 * Pins, with fixed status words, which words count as alarms and which OPAlarmType each one gives
 * under either value of the boolean argument. A change to the status rules in OPAlarmType shows up
 * here first.
 */
package com.pellevel.cloud.opalarm.base.model.enums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The status word rules the consumer rests on. */
class OPAlarmTypeStatusTest {

    @Test
    void statusWordGivesTheAlarmType() {
        assertTrue(OPAlarmType.isAlarm(136));
        assertFalse(OPAlarmType.isAlarm(8));
        assertEquals(OPAlarmType.HL, OPAlarmType.findByDsValue(136, false));
        assertEquals(OPAlarmType.H4, OPAlarmType.findByDsValue(154, false));
        assertEquals(OPAlarmType.DXLC, OPAlarmType.findByDsValue(130, true));
        assertEquals(OPAlarmType.DXLC1, OPAlarmType.findByDsValue(129, true));
        // no alarm bit, or an analog pattern no type has
        assertNull(OPAlarmType.findByDsValue(8, false));
        assertNull(OPAlarmType.findByDsValue(128, false));
    }
}

/*
 * Drives the alarm pipeline through Redis: publish() sends OPAlarmData on the prefixed MQ channel,
 * the consumer matches it against the rule stores, and the tests poll the live record hash keyed
 * by GN and the warn_record rows that follow. Rules are created through the HTTP API, and ready()
 * waits until OPAlarmPointStore, OPAlarmLevelStore and OPAlarmTypeStore hold the rule before
 * anything is published, as a message for a GN no rule watches is dropped. A ListAppender on the
 * RemoteMessageService and RTDBService loggers collects their lines, from which sent() picks a
 * rule's notifications and subscribed() the latest RTDB subscription. Times are published in epoch
 * seconds and stored on records in milliseconds.
 */
package com.pellevel.cloud.opalarm.facade.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.pellevel.cloud.framework.rtdb.service.RTDBService;
import com.pellevel.cloud.messagecenter.client.api.RemoteMessageService;
import com.pellevel.cloud.opalarm.ApiTestSupport;
import com.pellevel.cloud.opalarm.base.config.OpenPlantAlarmConstants;
import com.pellevel.cloud.opalarm.base.model.enums.NotificationType;
import com.pellevel.cloud.opalarm.base.model.enums.OPAlarmType;
import com.pellevel.cloud.opalarm.biz.entity.WarnRecord;
import com.pellevel.cloud.opalarm.biz.model.OPAlarmData;
import com.pellevel.cloud.opalarm.biz.store.OPAlarmLevelStore;
import com.pellevel.cloud.opalarm.biz.store.OPAlarmPointStore;
import com.pellevel.cloud.opalarm.biz.store.OPAlarmTypeStore;

import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationRunner;
import org.springframework.test.util.ReflectionTestUtils;

/** Messages go through the real Redis channel, listener and consumer; the results are polled. */
class AlarmHandlingTest extends ApiTestSupport {

    /**
     * GNs of catalogue points T002 and T003, the form records and stores are keyed by.
     */
    private static final String T2 = "C01.PLANT.T002", T3 = "C01.PLANT.T003";

    @Autowired
    private RTDBService rtdb;

    /**
     * The startup runner, run again in a test to check that a start reloads the stores and the
     * subscription.
     */
    @Autowired
    private ApplicationRunner opAlarmStartup;

    /** The lines the message and RTDB stand-ins log. */
    private final ListAppender<ILoggingEvent> log = new ListAppender<>();

    @BeforeEach
    void capture() {
        // Started and attached before each test; JUnit makes a new instance, and so a new
        // appender, per test.
        log.start();
        List.of(RemoteMessageService.class, RTDBService.class).forEach(c -> ((Logger) LoggerFactory.getLogger(c)).addAppender(log));
    }

    @AfterEach
    void release() {
        // The loggers are shared, so detaching keeps the appender of a finished test from
        // collecting later lines.
        List.of(RemoteMessageService.class, RTDBService.class).forEach(c -> ((Logger) LoggerFactory.getLogger(c)).detachAppender(log));
    }

    @Test
    void alarmGivesLiveRecordThatFollowsTheMessagesUntilNormal() throws Exception {
        String ruleId = watchT2();
        String unknown = "C01.PLANT." + unique("X");
        // One timestamp in seconds drives every expected time below.
        long t = now();
        // The unknown GN is published first so the later assertions show it left no record.
        publish(unknown, 136, "1", t);
        // Status 136 with value 85, between HL 80 and H4 100, opens an HL record.
        publish(T2, 136, "85", t);
        WarnRecord record = await(() -> live(T2, r -> r.getAlarmType() == OPAlarmType.HL));
        assertEquals(ruleId, record.getWarnId());
        // Published seconds become milliseconds on the record: t * 1000.
        assertEquals(t * 1000, record.getAlarmTime());
        assertEquals(t * 1000, record.getStatusBeginTime());
        publish(T2, 136, "86", t + 5);
        // A further message of the same type only moves the end value and time; the begin value
        // stays 85.
        record = await(() -> live(T2, r -> "86".equals(r.getStatusEndValue())));
        assertEquals((t + 5) * 1000, record.getStatusEndTime());
        assertEquals("85", record.getStatusBeginValue());
        publish(T2, 8, "50", t + 10);
        // Status 8 with value 50 turns the live record to NONE, confirmed and notified.
        record = await(() -> live(T2, r -> r.getAlarmType() == OPAlarmType.NONE));
        assertTrue(record.getConfirmed() && record.getNotificationStatus());
        // The closed HL row ends with the value 50 that returned it to normal, and a NONE row
        // stays open.
        assertEquals(List.of("HL:true:50", "NONE:false:50"), rows(ruleId));
        // a GN that no rule watches is dropped
        assertNull(redis.opsForHash("opAlarm:real_alarm_record").get(unknown));
        assertEquals(0, jdbc.queryForObject("SELECT count(*) FROM warn_record WHERE open_plant_name_ = ?", Integer.class, unknown));
    }

    @Test
    void changeOfTypeClosesTheRecordAndOpensTheNext() throws Exception {
        String ruleId = watchT2();
        long t = now();
        publish(T2, 136, "85", t);
        String first = await(() -> live(T2, r -> true)).getId();
        publish(T2, 154, "101", t + 5);
        // A higher status with 101 above H4 100 changes the type, so a new record with its own id
        // begins at t+5.
        WarnRecord next = await(() -> live(T2, r -> r.getAlarmType() == OPAlarmType.H4));
        assertNotEquals(first, next.getId());
        assertEquals((t + 5) * 1000, next.getStatusBeginTime());
        // The HL row is closed with the value that ended it.
        assertEquals(List.of("HL:true:101", "H4:false:101"), rows(ruleId));
    }

    @Test
    void newRuleOnThePointOfADeletedRuleOpensANewLiveRecord() throws Exception {
        watchT2();
        publish(T2, 136, "85", now());
        String first = await(() -> live(T2, r -> true)).getId();
        String ruleId = watchT2(); // deletes the rule on T002 through DELETE /warnRules/batch
        // The old live record is gone at once, without waiting.
        assertNull(live(T2, r -> true));
        publish(T2, 136, "86", now());
        assertNotEquals(first, await(() -> live(T2, r -> ruleId.equals(r.getWarnId()))).getId());
        // Only one row belongs to the new rule: the old rule's record does not carry over.
        assertEquals(List.of("HL:false:86"), rows(ruleId));
    }

    @Test
    void silencedPointAndTypeAreDroppedUntilTheKeyExpires() throws Exception {
        String ruleId = watchT2();
        // The silence key is per GN and type and expires after 3 seconds.
        String key = "opAlarm:alarm_selent:" + T2 + ":HL";
        redis.setCacheObject(key, true, Duration.ofSeconds(3));
        // This HL message arrives while the key exists and is dropped.
        publish(T2, 136, "85", now());
        await(() -> !redis.hasKey(key));
        publish(T2, 136, "86", now());
        assertEquals("86", await(() -> live(T2, r -> true)).getStatusBeginValue());
        // The single row shows the silenced message left no record.
        assertEquals(List.of("HL:false:86"), rows(ruleId));
    }

    @Test
    void notificationGoesToTheReceiversNowOrOnceTheDelayHasPassed() throws Exception {
        // The notice sends both email and SMS to op1, with template codes MAIL and SMS.
        String notice = read(send(admin(post("/warnNotices")), Map.of("name", unique("notice"), "receiver", "op1",
                "sendEmail", true, "emailTemplateCode", "MAIL", "sendSms", true, "smsTemplateCode", "SMS"))
                .andExpect(status().isOk())).get("id").asText();
        freePoint("T002");
        String name = unique("rule-T002");
        // Built by hand instead of through watchT2 to set multiNotification and a NOW notification
        // on HL.
        Map<String, Object> rule = new HashMap<>(Map.of("ruleName", name, "warnType", 1, "pointCode", "T002",
                "pointType", "Double", "alarmLevel", "RED", "warnVariation", 0, "multiNotification", true));
        rule.put("warnInfos", List.of(Map.of("enabled", true, "alarmType", "HL", "alarmTypeLimit", 80.0,
                "notificationType", "NOW", "notificationId", notice)));
        String ruleId = ready(read(send(admin(post("/warnRules")), rule).andExpect(status().isOk())).get("id").asText(), T2);
        long t = now();
        // The long fraction checks the value's rounding in the message: 85.123456789 appears as
        // 85.12346.
        publish(T2, 136, "85.123456789", t);
        assertTrue(await(() -> live(T2, r -> true)).getNotificationStatus());
        // One alarm gives two lines, email and SMS, each holding the rule name.
        List<String> sent = await(() -> sent(name).size() == 2 ? sent(name) : null);
        assertTrue(sent.stream().anyMatch(m -> m.startsWith("message kind=email receivers=[op1@c01.example.com] templateCode=MAIL")));
        assertTrue(sent.stream().anyMatch(m -> m.startsWith("message kind=sms receivers=[13800000002] templateCode=SMS")));
        assertTrue(sent.get(0).contains("level=红, type=高限告警, time=") && sent.get(0).contains("value=85.12346"));

        publish(T2, 8, "50", t + 1);
        await(() -> live(T2, r -> r.getAlarmType() == OPAlarmType.NONE));
        // The HL notification becomes DELAY with a delay of 1; the wait below shows it is counted
        // as 60 seconds.
        rule.put("warnInfos", List.of(Map.of("enabled", true, "alarmType", "HL", "alarmTypeLimit", 80.0,
                "notificationType", "DELAY", "notificationDelay", 1, "notificationId", notice)));
        send(admin(put("/warnRules/{id}", ruleId)), rule).andExpect(status().isOk());
        // The edit reaches the type store asynchronously; publishing earlier would still see NOW.
        await(() -> Optional.ofNullable(OPAlarmTypeStore.getAlarmTypeMap().get(ruleId)).map(types -> types.get("HL"))
                .filter(hl -> hl.getNotificationType() == NotificationType.DELAY).orElse(null));
        // The alarm begins 55 seconds in the past, so the 60-second delay lapses after about 5
        // more seconds instead of a full minute.
        long begin = now() - 55;
        publish(T2, 136, "86", begin);
        // At 55 seconds the delay has not passed, so nothing is sent.
        assertFalse(await(() -> live(T2, r -> r.getAlarmType() == OPAlarmType.HL)).getNotificationStatus());
        await(() -> System.currentTimeMillis() >= (begin + 60) * 1000);
        // A further message after begin+60 finds the delay passed and sends.
        publish(T2, 136, "87", now());
        assertTrue(await(() -> live(T2, r -> "87".equals(r.getStatusEndValue()))).getNotificationStatus());
        // Two lines from the first alarm plus email and SMS for this one make 4, the last carrying
        // 87.
        assertEquals(4, sent(name).size());
        assertTrue(sent(name).get(3).contains("value=87"));
    }

    @Test
    void ruleChangeAndStartReloadTheStoresAndRenewTheSubscription() throws Exception {
        String ruleId = ready(pointRule("T003", "Boolean", List.of()).get("id").asText(), T3);
        // The rule on T003 puts C01.PLANT into the subscription.
        await(() -> subscribed().contains("C01.PLANT"));
        // the subscription takes the DB.TABLE nodes of the rules' point names
        send(admin(post("/warnRules")), Map.of("ruleName", unique("script"), "warnType", 2, "calculateFormulas", "T001+T002",
                "calculateType", 0, "pointType", "Double", "alarmLevel", "GREEN", "warnVariation", 0, "warnInfos", List.of()))
                .andExpect(status().isOk());
        // The script rule's GN lies in C01.EXPRESSION, which joins the subscription.
        await(() -> subscribed().contains("C01.PLANT") && subscribed().contains("C01.EXPRESSION"));
        // the handler the RTDB stand-in keeps turns a row into OPAlarmData on the MQ channel
        long t = now();
        Map<String, Object> row = Map.of("ID", 3, "GN", T3, "RT", 1, "AL", 1, "AC", 0, "TF", t, "TA", t, "TM", t, "DS", 130, "AV", "1");
        // The proxy answers every ResultSet call by looking up its first argument as a column
        // label in row, so the handler must read columns by name; this row's GN and DS 130 give a
        // DXLC record for the Boolean rule.
        handler().accept((ResultSet) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ResultSet.class},
                (proxy, method, args) -> row.get((String) args[0])));
        WarnRecord record = await(() -> live(T3, r -> true));
        assertEquals(OPAlarmType.DXLC, record.getAlarmType());
        assertEquals(ruleId, record.getWarnId());
        assertEquals(t * 1000, record.getStatusBeginTime());
        // the start refills the hash, the stores and the subscription
        redis.deleteObject("opAlarm:alarm_point_name");
        OPAlarmPointStore.loadData();
        // Locks log for the same reason as messages().
        synchronized (log) {
            // Cleared so subscribed() can only see a line the startup run writes.
            log.list.clear();
        }
        opAlarmStartup.run(null);
        await(() -> OPAlarmPointStore.contains(T3) && subscribed().contains("C01.PLANT"));
        // a disabled rule's GN leaves the point store
        mvc.perform(admin(put("/warnRules/{id}/false", ruleId))).andExpect(status().isNoContent());
        await(() -> !OPAlarmPointStore.contains(T3));
    }

    @Test
    void storesAnswerInFullWhileTheyReload() throws Exception {
        String ruleId = watchT2();
        // Reloads all three stores 100 times on another thread.
        Thread loads = new Thread(() -> {
            for (int i = 0; i < 100; i++) {
                OPAlarmPointStore.loadData();
                OPAlarmLevelStore.loadData();
                OPAlarmTypeStore.loadData();
            }
        });
        loads.start();
        // Spins on the main thread until the loads end, asserting at every pass that each store
        // still holds the rule, so a reload must never expose a partly filled store.
        while (loads.isAlive()) {
            assertTrue(OPAlarmPointStore.contains(T2) && OPAlarmLevelStore.getAlarmLevelMap().containsKey(ruleId)
                    && OPAlarmTypeStore.getAlarmTypeMap().containsKey(ruleId));
        }
    }

    private String watchT2() throws Exception {
        // H4 100 and HL 80 enabled on T002; pointRule comes from ApiTestSupport.
        return ready(pointRule("T002", "Double", List.of(Map.of("enabled", true, "alarmType", "H4", "alarmTypeLimit", 100.0),
                Map.of("enabled", true, "alarmType", "HL", "alarmTypeLimit", 80.0))).get("id").asText(), T2);
    }

    /** Waits until the rule change has reloaded the stores through their channels. */
    private String ready(String ruleId, String gn) throws Exception {
        // The GN must be in the point store and the rule id in both the level and type maps.
        await(() -> OPAlarmPointStore.contains(gn) && OPAlarmLevelStore.getAlarmLevelMap().containsKey(ruleId)
                && OPAlarmTypeStore.getAlarmTypeMap().containsKey(ruleId));
        return ruleId;
    }

    private void publish(String gn, int ds, String value, long seconds) {
        // pointType 0, with the same second for first, change and update times.
        OPAlarmData data = new OPAlarmData();
        data.setPointGn(gn);
        data.setPointType(0);
        data.setAlarmFirstTime(seconds);
        data.setAlarmChangeTime(seconds);
        data.setAlarmUpdateTime(seconds);
        data.setAlarmStatus(ds);
        data.setPointValue(value);
        // The channel name is prefixed through prefixChannel before sending.
        redis.convertAndSend(redis.prefixChannel(OpenPlantAlarmConstants.MQ_MESSAGE_OPALARM), data);
    }

    private WarnRecord live(String gn, Predicate<WarnRecord> test) {
        WarnRecord record = redis.<String, WarnRecord>opsForHash("opAlarm:real_alarm_record").get(gn);
        // Null for a missing record or one that fails the test, so callers can hand it straight to
        // await.
        return record != null && test.test(record) ? record : null;
    }

    private List<String> rows(String ruleId) {
        // Each row as type:finished:end value, ordered by begin time and then create_date.
        return jdbc.queryForList("SELECT alarm_type_ || ':' || finished_ || ':' || status_end_value_ FROM warn_record"
                + " WHERE warn_id_ = ? ORDER BY status_begin_time_, create_date", String.class, ruleId);
    }

    private List<String> messages() {
        // Logback's AppenderBase appends while holding the appender's monitor, so locking log
        // keeps the list from changing during the copy.
        synchronized (log) {
            return log.list.stream().map(ILoggingEvent::getFormattedMessage).toList();
        }
    }

    private List<String> sent(String ruleName) {
        // The rule name with its trailing comma keeps one rule's name from matching another that
        // begins with it.
        return messages().stream().filter(m -> m.contains("{name=" + ruleName + ",")).toList();
    }

    /** The latest subscription the RTDB stand-in logged. */
    private String subscribed() {
        // reduce keeps the last matching line, or "" when none matched.
        return messages().stream().filter(m -> m.startsWith("RTDB subscribeAlarm")).reduce("", (a, b) -> b);
    }

    @SuppressWarnings("unchecked")
    private Consumer<ResultSet> handler() {
        // The handler the RTDB service holds, read from its private alarmHandler field.
        return (Consumer<ResultSet>) ReflectionTestUtils.getField(rtdb, "alarmHandler");
    }

    private static long now() {
        // Epoch seconds, the unit publish() sends.
        return System.currentTimeMillis() / 1000;
    }
}

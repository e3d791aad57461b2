/*
 * Tests alarm records end to end. A rule is created for a point, an alarm state is published on
 * the Redis MQ channel, and alarm polls the live-record hash until a record for that rule and
 * start time appears. That record id then drives the live, history, export, confirm, detail and
 * client endpoints, with rows checked in the warn_record table and silence keys checked in Redis.
 * A new state for a point replaces its live record, and publishing NONE closes it, which is how
 * the tests get finished records. Non-admin calls run as op1, who can confirm only after grant
 * gives role R_OP the rule.
 */
package com.pellevel.cloud.opalarm.facade.api;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.asyncDispatch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.pellevel.cloud.opalarm.ApiTestSupport;
import com.pellevel.cloud.opalarm.base.config.OpenPlantAlarmConstants;
import com.pellevel.cloud.opalarm.base.model.enums.OPAlarmType;
import com.pellevel.cloud.opalarm.biz.entity.WarnRecord;
import com.pellevel.cloud.opalarm.biz.store.OPAlarmLevelStore;
import com.pellevel.cloud.opalarm.biz.store.OPAlarmPointStore;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Records are made by OPAlarmData messages on the MQ channel, as OpenPlant's subscription makes them. */
@ExtendWith(OutputCaptureExtension.class)
class WarnRecordsControllerTest extends ApiTestSupport {

    /**
     * Redis hash holding the current live record per point, keyed by the full point name.
     */
    private static final String LIVE = "opAlarm:real_alarm_record";

    /**
     * alarmStatus values sent in published messages, named after the alarm types they raise. NONE
     * raises none, so publishing it finishes the current record.
     */
    private static final int HL = 136, ZH = 152, LL = 132, ZL = 148, NONE = 0;

    /**
     * Whole seconds, as messages carry them; records store milliseconds, hence the begin * 1000
     * comparisons.
     */
    private final long now = System.currentTimeMillis() / 1000;

    @Autowired
    private StringRedisTemplate strings;

    /** A POINT rule on the point, once the stores know it; silences left by earlier runs are dropped. */
    private JsonNode rule(String code, Map<String, Object> extra) throws Exception {
        freePoint(code);
        // Silence keys left for this point by confirms in earlier runs would suppress new records,
        // so they are deleted before the rule exists.
        strings.delete(strings.keys("opAlarm:alarm_selent:C01.PLANT." + code + ":*"));
        // extra goes in first and the fixed fields are put on top. Callers can therefore add
        // fields such as knowledges or relationPoints, but cannot change the name, the point or
        // the single HL warnInfo with limit 80.0.
        Map<String, Object> body = new HashMap<>(extra);
        body.putAll(Map.of("ruleName", unique("rec-" + code), "warnType", 1, "pointCode", code, "pointType", "Double",
                "alarmLevel", "RED", "warnInfos", List.of(Map.of("enabled", true, "alarmType", "HL", "alarmTypeLimit", 80.0))));
        JsonNode rule = read(send(admin(post("/warnRules")), body).andExpect(status().isOk()));
        String id = rule.get("id").asText();
        // Waits until both in-memory stores know the new rule and point; a message published
        // before that might produce no record.
        await(() -> OPAlarmLevelStore.getAlarmLevelMap().containsKey(id) && OPAlarmPointStore.contains("C01.PLANT." + code));
        return rule;
    }

    private void publish(String code, int status, long begin) {
        // pointValue 91 is above the rule's HL limit of 80. All three timestamps equal begin, so
        // the record's status start time becomes begin * 1000, which alarm uses to recognise it.
        redis.convertAndSend(redis.prefixChannel(OpenPlantAlarmConstants.MQ_MESSAGE_OPALARM), Map.of("pointGn", "C01.PLANT." + code,
                "pointType", 4, "alarmStatus", status, "alarmFirstTime", begin, "alarmChangeTime", begin, "alarmUpdateTime", begin, "pointValue", "91"));
    }

    /** Publishes an alarm state and returns the id of the live record it leaves in the cache. */
    private String alarm(JsonNode rule, int status, long begin) throws Exception {
        String code = rule.get("pointCode").asText();
        // Polls for about 9 seconds in 100 ms steps, publishing again on tries 0, 30 and 60 in
        // case a message went unhandled.
        for (int i = 0; i < 90; i++) {
            if (i % 30 == 0) publish(code, status, begin);
            WarnRecord cached = redis.<String, WarnRecord>opsForHash(LIVE).get("C01.PLANT." + code);
            // The cached record must belong to this rule and carry this start time, so a record
            // from an earlier state or an earlier run is not mistaken for the new one.
            if (cached != null && cached.getWarnId().equals(rule.get("id").asText()) && cached.getStatusBeginTime() == begin * 1000) {
                return cached.getId();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no record for " + code + " status " + status);
    }

    private void grant(JsonNode rule) throws Exception {
        send(admin(post("/warnAuths")), Map.of("roleId", "R_OP", "ruleIds", List.of(rule.get("id").asText()))).andExpect(status().isOk());
    }

    /**
     * Sends the request as user op1; the tests call grant to give op1 access to a rule through
     * R_OP.
     */
    private static MockHttpServletRequestBuilder op1(MockHttpServletRequestBuilder request) {
        return as("op1", false, request);
    }

    /**
     * Accepts either a page, with its rows under content, or a plain array, and returns the ids in
     * response order.
     */
    private List<String> ids(JsonNode list) {
        List<String> ids = new ArrayList<>();
        (list.has("content") ? list.get("content") : list).forEach(r -> ids.add(r.get("id").asText()));
        return ids;
    }

    private Map<String, Object> row(String id) {
        // Reads the record row directly, bypassing the API, to check the stored flags and confirm
        // fields.
        return jdbc.queryForMap("SELECT * FROM warn_record WHERE id = ?", id);
    }

    private String csv(MockHttpServletRequestBuilder download) throws Exception {
        // The export runs asynchronously: the first perform only starts it, and asyncDispatch
        // completes it so the body can be read as UTF-8.
        MvcResult started = mvc.perform(download).andExpect(request().asyncStarted()).andReturn();
        return mvc.perform(asyncDispatch(started)).andExpect(status().isOk()).andReturn().getResponse()
                .getContentAsString(StandardCharsets.UTF_8);
    }

    @Test
    void livePageListsUnfinishedRecords() throws Exception {
        JsonNode rule = rule("T004", Map.of());
        // ZH replaces the HL record for the same point, so only live stays unfinished, while
        // closed is marked finished in the table.
        String closed = alarm(rule, HL, now - 60);
        String live = alarm(rule, ZH, now - 30);
        mvc.perform(admin(get("/warnRecords")).param("warnName", rule.get("ruleName").asText()))
                .andExpect(jsonPath("$.totalElements").value(1))
                .andExpect(jsonPath("$.content[0].id").value(live))
                .andExpect(jsonPath("$.content[0].levelName").value("红"))
                .andExpect(jsonPath("$.content[0].typeName").value("高2限告警"));
        assertThat(row(closed).get("finished_")).isEqualTo(true);
    }

    @Test
    void nonAdminSeesOnlyRecordsOfGrantedRules() throws Exception {
        JsonNode granted = rule("T004", Map.of()), other = rule("T005", Map.of());
        grant(granted);
        // Both records exist, but op1 sees only the one under its granted rule; size 200 keeps the
        // record on the first page, where the check looks.
        String mine = alarm(granted, HL, now - 60), notMine = alarm(other, HL, now - 60);
        assertThat(ids(read(mvc.perform(op1(get("/warnRecords")).param("size", "200")))))
                .contains(mine).doesNotContain(notMine);
        // Filtering op1 by the other rule's name gives an empty result rather than an error.
        assertThat(ids(read(mvc.perform(op1(get("/warnRecords")).param("warnName", other.get("ruleName").asText()))))).isEmpty();
        // guest has no granted rules, so it sees neither record.
        assertThat(ids(read(mvc.perform(as("guest", false, get("/warnRecords")).param("size", "200"))))).doesNotContain(mine, notMine);
    }

    @Test
    void historyPagesFinishedRecordsInTimeWindow() throws Exception {
        JsonNode rule = rule("T004", Map.of());
        // LL, then ZL, then NONE leaves two finished records: low from now-50 to now-40 and low2
        // from now-40 to now-30.
        String low = alarm(rule, LL, now - 50), low2 = alarm(rule, ZL, now - 40);
        alarm(rule, NONE, now - 30);
        String name = rule.get("ruleName").asText();
        // A window of now-55 to now, in ms, covers both records, newest first; a window ending at
        // now-45 catches only low, which began at now-50.
        assertThat(ids(read(mvc.perform(admin(get("/warnRecords/history")).param("warnName", name)
                .param("start_time", String.valueOf((now - 55) * 1000)).param("end_time", String.valueOf(now * 1000))))))
                .containsExactly(low2, low);
        assertThat(ids(read(mvc.perform(admin(get("/warnRecords/history")).param("warnName", name)
                .param("start_time", String.valueOf((now - 55) * 1000)).param("end_time", String.valueOf((now - 45) * 1000))))))
                .containsExactly(low);
    }

    @Test
    void historyPageFetchesIdsThenCountThenRows() throws Exception {
        JsonNode rule = rule("T004", Map.of());
        String low = alarm(rule, LL, now - 50);
        alarm(rule, ZL, now - 40);
        alarm(rule, NONE, now - 30);
        String name = rule.get("ruleName").asText();
        // With two finished records and size 1, page 2 holds the older one, low, so pages are
        // 1-based and newest first.
        mvc.perform(admin(get("/warnRecords/history")).param("warnName", name).param("page", "2").param("size", "1"))
                .andExpect(jsonPath("$.totalElements").value(2))
                .andExpect(jsonPath("$.content.length()").value(1))
                .andExpect(jsonPath("$.content[0].id").value(low));
        // A page past the end still reports the full total.
        mvc.perform(admin(get("/warnRecords/history")).param("warnName", name).param("page", "3").param("size", "1"))
                .andExpect(jsonPath("$.totalElements").value(2));
        // An unknown attr makes the query fail, and the failure comes back as a message starting
        // with the paging-error text.
        assertThat(read(mvc.perform(admin(get("/warnRecords/history")).param("attr", "bogus"))).get("message").asText())
                .startsWith("分页查询出错");
    }

    @Test
    void exportsLiveAndHistoryAsCsv() throws Exception {
        JsonNode rule = rule("T004", Map.of());
        // LL then ZL leaves one finished record and one live record.
        alarm(rule, LL, now - 50);
        alarm(rule, ZL, now - 40);
        String name = rule.get("ruleName").asText();
        String live = csv(admin(get("/warnRecords/export")).param("warnName", name));
        // The output begins with a UTF-8 byte order mark, followed by quoted header cells.
        assertThat(live).startsWith("\uFEFF\"告警规则\",\"告警等级\",\"测点编码\"");
        // Split on CRLF there is a header plus one row, since only the live ZL record is exported
        // here.
        assertThat(live.split("\r\n")).hasSize(2);
        assertThat(live.split("\r\n")[1]).startsWith("\"" + name + "\",\"红\",\"T004\",\"C01.PLANT.T004\",\"低2限告警\"").contains("\"否\"");
        // A history export from now-55 with no end time returns just the finished LL record.
        String history = csv(admin(get("/warnRecords/history/export")).param("warnName", name)
                .param("start_time", String.valueOf((now - 55) * 1000)));
        assertThat(history.split("\r\n")).hasSize(2);
        assertThat(history.split("\r\n")[1]).contains("\"低限告警\"");
    }

    @Test
    void confirmFinishesRecordTellsOpenPlantAndDropsLiveEntry(CapturedOutput output) throws Exception {
        JsonNode rule = rule("T004", Map.of());
        grant(rule);
        String id = alarm(rule, HL, now - 60);
        // delay is in minutes: 5 gives the 300-second silence checked in the next test.
        mvc.perform(op1(put("/warnRecords/confirm/" + id)).param("delay", "5").param("confirmInfo", "seen"))
                .andExpect(status().isNoContent());
        // Confirming a live record also finishes it and stores who confirmed it and the given
        // info.
        assertThat(row(id)).containsEntry("confirmed_", true).containsEntry("finished_", true)
                .containsEntry("confirm_by_", "op1").containsEntry("confirm_info_", "seen");
        // The RTDB confirm call is seen only through the log line it prints, captured by
        // OutputCaptureExtension.
        assertThat(output.getOut()).contains("RTDB confirmAlarm [C01.PLANT.T004]");
        assertThat(redis.opsForHash(LIVE).hasKey("C01.PLANT.T004")).isFalse();
        // A second confirm of the same id is refused with the duplicate-confirm message, and an
        // unknown id gets a 404.
        assertThat(read(mvc.perform(op1(put("/warnRecords/confirm/" + id)).param("delay", "5"))).get("message").asText())
                .isEqualTo("报警确认重复");
        mvc.perform(op1(put("/warnRecords/confirm/none")).param("delay", "5")).andExpect(status().isNotFound());
    }

    @Test
    void confirmNeedsAGrantedRole() throws Exception {
        JsonNode rule = rule("T004", Map.of());
        String id = alarm(rule, HL, now - 60);
        // Neither op1, whose role has no grant here, nor guest may confirm, and the row stays
        // unconfirmed.
        for (MockHttpServletRequestBuilder request : List.of(op1(put("/warnRecords/confirm/" + id)),
                as("guest", false, put("/warnRecords/confirm/" + id)))) {
            assertThat(read(mvc.perform(request.param("delay", "5"))).get("message").asText()).isEqualTo("无操作权限");
        }
        assertThat(row(id).get("confirmed_")).isEqualTo(false);
    }

    @Test
    void confirmSilencesPointAndTypeForDelayMinutes() throws Exception {
        JsonNode rule = rule("T004", Map.of());
        grant(rule);
        String id = alarm(rule, HL, now - 60);
        mvc.perform(op1(put("/warnRecords/confirm/" + id)).param("delay", "5")).andExpect(status().isNoContent());
        // The silence key is per point and alarm type. 290 to 300 s allows for the time that
        // passes between the confirm and this check.
        assertThat(strings.getExpire("opAlarm:alarm_selent:C01.PLANT.T004:HL")).isBetween(290L, 300L);
        // This HL state falls inside the silence and makes no record, which the count of 1 below
        // proves. The ZH record that follows shows other types are not silenced.
        publish("T004", HL, now - 20);
        alarm(rule, ZH, now - 10); // another type still makes a record
        assertThat(jdbc.queryForObject("SELECT count(*) FROM warn_record WHERE warn_id_ = ? AND alarm_type_ = 'HL'",
                Long.class, rule.get("id").asText())).isEqualTo(1);
    }

    @Test
    void confirmListAndConfirmAll() throws Exception {
        JsonNode granted = rule("T004", Map.of()), other = rule("T005", Map.of());
        grant(granted);
        String mine = alarm(granted, HL, now - 60), notMine = alarm(other, HL, now - 60);
        assertThat(ids(read(mvc.perform(op1(get("/warnRecords/confirmList")))))).contains(mine).doesNotContain(notMine);
        // An empty id list is rejected with a 400.
        mvc.perform(op1(put("/warnRecords/confirmAll")).contentType("application/json").content("[]")).andExpect(status().isBadRequest());
        // One ungranted id makes the whole batch fail with the no-permission message, and even the
        // granted record stays unconfirmed.
        assertThat(read(send(op1(put("/warnRecords/confirmAll")).param("delay", "1"), List.of(mine, notMine))).get("message").asText())
                .isEqualTo("无操作权限");
        assertThat(row(mine).get("confirmed_")).isEqualTo(false);
        send(op1(put("/warnRecords/confirmAll")).param("delay", "1").param("confirmAllInfo", "batch"), List.of(mine))
                .andExpect(status().isNoContent());
        assertThat(row(mine)).containsEntry("confirmed_", true).containsEntry("finished_", true).containsEntry("confirm_info_", "batch");
        assertThat(row(notMine).get("confirmed_")).isEqualTo(false);
        assertThat(redis.opsForHash(LIVE).hasKey("C01.PLANT.T004")).isFalse();
        // delay 1 gives a 60-second silence, checked as 50 to 60.
        assertThat(strings.getExpire("opAlarm:alarm_selent:C01.PLANT.T004:HL")).isBetween(50L, 60L);
    }

    @Test
    void confirmsFinishedRecords() throws Exception {
        JsonNode rule = rule("T004", Map.of());
        grant(rule);
        String low = alarm(rule, LL, now - 50), low2 = alarm(rule, ZL, now - 40);
        alarm(rule, NONE, now - 30);
        // History confirm works on finished records, needs no delay and refuses a repeat.
        mvc.perform(op1(put("/warnRecords/history/confirm/" + low)).param("confirmInfo", "hist")).andExpect(status().isNoContent());
        assertThat(row(low)).containsEntry("confirmed_", true).containsEntry("confirm_info_", "hist");
        assertThat(read(mvc.perform(op1(put("/warnRecords/history/confirm/" + low)))).get("message").asText()).isEqualTo("报警确认重复");
        assertThat(row(low2).get("confirmed_")).isEqualTo(false);
        // confirmAll with no ids also confirms low2, although it was never named.
        mvc.perform(op1(put("/warnRecords/history/confirmAll")).param("confirmAllInfo", "all")).andExpect(status().isNoContent());
        assertThat(row(low2)).containsEntry("confirmed_", true).containsEntry("confirm_by_", "op1").containsEntry("confirm_info_", "all");
    }

    @Test
    void detailsGiveKnowledgeAndRelatedPoints() throws Exception {
        // A group and entry whose code the rule lists in knowledges; the knowledge endpoint
        // returns the detail as plain text.
        String group = read(send(admin(post("/knowledges/groups")), Map.of("name", unique("grp")))).get("id").asText();
        String code = unique("KN");
        send(admin(post("/knowledges")), Map.of("groupId", group, "knowledgeEncode", code, "knowledgeTitle", "Overspeed",
                "knowledgeDetail", "Check the governor")).andExpect(status().isOk());
        // relationPoints adds T005, with reference "vib", as a point related to the alarmed T004.
        JsonNode rule = rule("T004", Map.of("knowledges", List.of(code),
                "relationPoints", List.of(Map.of("relationPoints", "T005", "reference", "vib"))));
        String id = alarm(rule, HL, now - 60);
        assertThat(mvc.perform(admin(get("/warnRecords/knowledge")).param("knowledgeCode", code)).andReturn().getResponse()
                .getContentAsString()).isEqualTo("Check the governor");
        for (String path : List.of("/warnRecords/details/", "/warnRecords/client/details/")) {
            // The admin and client detail paths must return the same rule name, knowledge entry
            // and related points.
            mvc.perform(admin(get(path + id))).andExpect(jsonPath("$.warnName").value(rule.get("ruleName").asText()))
                    .andExpect(jsonPath("$.knowledges[0].knowledgeEncode").value(code))
                    .andExpect(jsonPath("$.relationPoints[?(@.pointCode == 'T004')].warnStatus").value(true))
                    .andExpect(jsonPath("$.relationPoints[?(@.pointCode == 'T005')].reference").value("vib"));
        }
        for (String path : List.of("/warnRecords/realTimeInfo/", "/warnRecords/client/realTimeInfo/")) {
            // T004, the rule's own point, is not auxiliary, while the related T005 is.
            mvc.perform(admin(get(path + id)))
                    .andExpect(jsonPath("$[?(@.pointCode == 'T004')].auxiliary").value(false))
                    .andExpect(jsonPath("$[?(@.pointCode == 'T005')].auxiliary").value(true));
            // An unknown record id gets a 404 on both paths.
            mvc.perform(admin(get(path + "none"))).andExpect(status().isNotFound());
        }
    }

    @Test
    void countsLiveRecords() throws Exception {
        alarm(rule("T004", Map.of()), HL, now - 60);
        // The expected count is read from the table, because other tests leave live records as
        // well.
        long live = jdbc.queryForObject("SELECT count(*) FROM warn_record WHERE finished_ = false", Long.class);
        mvc.perform(admin(get("/warnRecords/realAlarmCount"))).andExpect(jsonPath("$.data").value(live));
        // The client findAll with an empty body returns every live record.
        assertThat(read(send(admin(post("/warnRecords/client/current/findAll")), Map.of()))).hasSize((int) live);
    }

    @Test
    void clientQueriesAndConfirm() throws Exception {
        JsonNode rule = rule("T004", Map.of());
        String low = alarm(rule, LL, now - 50), live = alarm(rule, ZL, now - 40);
        List<String> ruleIds = List.of(rule.get("id").asText());
        // Times in ms. Page 1 with size 10 is wide enough for both records.
        Map<String, Object> window = Map.of("ruleIdIn", ruleIds, "beginTime", (now - 55) * 1000, "endTime", now * 1000, "page", 1, "size", 10);
        // low is finished and live is not, so queryAll returns both, the current queries only
        // live, and the history queries only low.
        Map<String, List<String>> expected = Map.of("queryAll", List.of(low, live), "current/findAll", List.of(live),
                "current/pageAll", List.of(live), "history/findAll", List.of(low), "history/pageAll", List.of(low));
        for (Map.Entry<String, List<String>> query : expected.entrySet()) {
            assertThat(ids(read(send(admin(post("/warnRecords/client/" + query.getKey())), window))))
                    .as(query.getKey()).containsExactlyInAnyOrderElementsOf(query.getValue());
        }
        Map<String, Object> authFiltered = new HashMap<>(window);
        authFiltered.put("authFilter", true);
        // With authFilter on, op1 sees nothing, because the rule is not yet granted.
        assertThat(ids(read(send(op1(post("/warnRecords/client/current/findAll")), authFiltered)))).isEmpty();
        Map<String, Object> confirm = Map.of("ids", List.of(live), "delay", 1, "confirmInfo", "client");
        // The client confirm refuses op1 until the grant below, then succeeds and stores the given
        // info.
        assertThat(read(send(op1(post("/warnRecords/client/confirm")), confirm)).get("message").asText()).isEqualTo("无操作权限");
        assertThat(row(live).get("confirmed_")).isEqualTo(false);
        grant(rule);
        send(op1(post("/warnRecords/client/confirm")), confirm).andExpect(status().isOk());
        assertThat(row(live)).containsEntry("confirmed_", true).containsEntry("confirm_info_", "client");
    }
}

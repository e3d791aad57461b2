/*
 * Exercises the warn rule HTTP API end to end as an admin through MockMvc, then checks each
 * outcome where it lands: the warn_rule tables through JDBC, the RTDB service's in-memory point
 * map through reflection, and the Redis config hashes. Request bodies are plain maps: rule()
 * builds a point rule, info() one limit entry for its warnInfos, and script() reshapes a point
 * rule into a formula rule. added() frees the rule's point before posting and answers the new id,
 * which the tests pass to column() and to the load, edit, state and delete endpoints. Export tests
 * download the xlsx asynchronously, delete the rules and import the file again, comparing
 * snapshots taken by rulesTagged().
 */
package com.pellevel.cloud.opalarm.facade.api;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.everyItem;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.asyncDispatch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.excel.EasyExcel;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pellevel.cloud.framework.rtdb.domain.request.PointRequest;
import com.pellevel.cloud.framework.rtdb.service.RTDBService;
import com.pellevel.cloud.opalarm.ApiTestSupport;
import com.pellevel.cloud.opalarm.base.model.OPAlarmLevelConfig;
import com.pellevel.cloud.opalarm.base.model.OPAlarmTypeConfig;
import com.pellevel.cloud.opalarm.base.model.enums.AlarmRuleType;
import com.pellevel.cloud.opalarm.facade.model.excel.WarnRuleExcel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * mvc, jdbc, redis and the helpers admin, as, send, read, unique, await and freePoint are not
 * declared here, so they come from ApiTestSupport.
 */
class WarnRuleControllerTest extends ApiTestSupport {

    /**
     * The RTDB service bean; rtdbPoint() reads its private points map to see what a rule change
     * wrote to a point.
     */
    @Autowired
    private RTDBService rtdb;

    /**
     * Map.of gives an immutable entry with the limit boxed as a Double and notificationDelay fixed
     * at 0; tests that need a colour, notice or delay write the map out themselves.
     */
    private static Map<String, Object> info(String type, double limit, boolean enabled) {
        return Map.of("enabled", enabled, "alarmType", type, "alarmTypeLimit", limit, "notificationDelay", 0);
    }

    /**
     * Wrapped in a HashMap because Map.of is immutable and callers put, putAll and remove keys
     * afterwards. Each call gets a fresh rule name from unique(), so two rules on one point differ
     * by name and only the point code can clash. With no infos, warnInfos is an empty list.
     */
    private static Map<String, Object> rule(String pointCode, String pointType, Object... infos) {
        return new HashMap<>(Map.of("ruleName", unique("r-" + pointCode), "warnType", 1, "pointCode", pointCode,
                "pointType", pointType, "alarmLevel", "RED", "warnVariation", 0, "warnInfos", List.of(infos)));
    }

    /**
     * Starts from a point rule with an empty code, drops pointCode entirely and switches to
     * warnType 2 with the formula, keeping the single enabled HL limit of 50; with no pointCode,
     * added() skips freePoint.
     */
    private static Map<String, Object> script(String formula) {
        Map<String, Object> rule = rule("", "Double", info("HL", 50, true));
        rule.remove("pointCode");
        rule.putAll(Map.of("warnType", 2, "calculateFormulas", formula, "calculateType", 0, "alarmLevel", "GREEN"));
        return rule;
    }

    /**
     * Answers the unchecked result so a test can assert either success or a refusal message.
     */
    private ResultActions add(Map<String, Object> rule) throws Exception {
        return send(admin(post("/warnRules")), rule);
    }

    /** Adds the rule after freeing its catalogue point; answers its id. */
    private String added(Map<String, Object> rule) throws Exception {
        // Script rules carry no pointCode, so get answers null and nothing is freed; freeing first
        // matters because a second rule on a point already held is refused.
        if (rule.get("pointCode") != null) freePoint((String) rule.get("pointCode"));
        // Fails unless the add answered 200, then reads id from the JSON body.
        return read(add(rule).andExpect(status().isOk())).get("id").asText();
    }

    /**
     * Checks only the message field of the body, not the HTTP status.
     */
    private static void refused(ResultActions result, String message) throws Exception {
        result.andExpect(jsonPath("$.message").value(message));
    }

    @SuppressWarnings("unchecked")
    private PointRequest rtdbPoint(String gn) {
        // RTDBService keeps its points in a private map keyed by GN, read here through
        // ReflectionTestUtils; get answers null when the service holds no point for that GN, as
        // the delete test expects for a removed script point.
        return ((Map<String, PointRequest>) ReflectionTestUtils.getField(rtdb, "points")).get(gn);
    }

    private String column(String column, String id) {
        // Casting to text makes booleans compare as "true" or "false" and dates as their text
        // form; the column name is spliced into the SQL while the id is bound, and queryForObject
        // throws when no row has that id.
        return jdbc.queryForObject("SELECT " + column + "::text FROM warn_rule WHERE id = ?", String.class, id);
    }

    private byte[] download(MockHttpServletRequestBuilder download) throws Exception {
        // The export endpoints answer asynchronously, so the first perform must only start async
        // processing, and asyncDispatch then completes it to give the file bytes.
        MvcResult started = mvc.perform(admin(download)).andExpect(request().asyncStarted()).andReturn();
        return mvc.perform(asyncDispatch(started)).andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
    }

    private ResultActions importFile(byte[] xlsx) throws Exception {
        // The part must be named file; the content type is left null.
        return mvc.perform(admin(multipart("/warnRules/import").file(new MockMultipartFile("file", "rules.xlsx", null, xlsx))));
    }

    /** Two rules tagged tag-a (T001, RED) and tag-b (T002, YELLOW), added in that order. */
    private List<Object> taggedRules(String tag) throws Exception {
        // Rule a also carries the tag other, so its tags field is a comma-separated list of two; b
        // differs in level as well, YELLOW, which the filter tests rely on.
        Map<String, Object> a = rule("T001", "Double");
        a.put("tags", tag + "-a,other");
        Map<String, Object> b = rule("T002", "Double");
        b.putAll(Map.of("tags", tag + "-b", "alarmLevel", "YELLOW"));
        // Order matters: b is added last, so newest-first listings show b before a.
        added(a);
        added(b);
        return List.of(a.get("ruleName"), b.get("ruleName"));
    }

    private String knowledgeGroup(String... codes) throws Exception {
        // The group's create status is not asserted; only its id is read.
        String group = read(send(admin(post("/knowledges/groups")), Map.of("name", unique("group")))).get("id").asText();
        for (String code : codes) {
            // Each knowledge is titled "title " plus its code, which
            // editorReadsNoticesAndKnowledge matches.
            send(admin(post("/knowledges")), Map.of("groupId", group, "knowledgeEncode", code, "knowledgeTitle", "title " + code))
                    .andExpect(status().isOk());
        }
        return group;
    }

    @Test
    void pagesRulesByFiltersAndTagsNewestFirst() throws Exception {
        String tag = unique("tag");
        List<Object> names = taggedRules(tag);
        // Both tags match, and the newer rule b comes first.
        mvc.perform(admin(get("/warnRules")).param("tags", tag + "-a", tag + "-b"))
                .andExpect(jsonPath("$.content[*].ruleName").value(contains(names.get(1), names.get(0))));
        // Adding level RED and a's exact name leaves only a, since b is YELLOW.
        mvc.perform(admin(get("/warnRules")).param("tags", tag + "-a", tag + "-b").param("alarmLevel", "RED")
                        .param("warnType", "1").param("enabled", "true").param("ruleName", (String) names.get(0)))
                .andExpect(jsonPath("$.content[*].ruleName").value(contains(names.get(0))));
    }

    @Test
    void loadsRuleWithDataSyncKnowledgesAndRelationPoints() throws Exception {
        String code = unique("K");
        // Knowledges are created and referenced in the order -2, -1, yet the load lists them -1
        // then -2.
        knowledgeGroup(code + "-2", code + "-1");
        Map<String, Object> rule = rule("T002", "Double");
        rule.put("knowledges", List.of(code + "-2", code + "-1"));
        // The relation entry names point T004 under the key relationPoints; the load resolves its
        // catalogue name and keeps the reference text.
        rule.put("relationPoints", List.of(Map.of("relationPoints", "T004", "reference", "3000")));
        String id = added(rule);
        mvc.perform(admin(get("/warnRules/load/" + id)))
                .andExpect(jsonPath("$.dataSync").value(""))
                .andExpect(jsonPath("$.knowledges[*].knowledgeEncode").value(contains(code + "-1", code + "-2")))
                .andExpect(jsonPath("$.relationPoints[0].pointName").value("Turbine speed"))
                .andExpect(jsonPath("$.relationPoints[0].reference").value("3000"));
        // With the stored GN overwritten it no longer matches the catalogue's GN for T002, so the
        // load reports the mismatch in dataSync instead of the empty string.
        jdbc.update("UPDATE warn_rule SET open_plant_name_ = 'OLD.PLANT.T002' WHERE id = ?", id);
        mvc.perform(admin(get("/warnRules/load/" + id))).andExpect(jsonPath("$.dataSync").value("测点信息不一致，请同步测点"));
        // An unknown id is answered with 404.
        mvc.perform(admin(get("/warnRules/load/none"))).andExpect(status().isNotFound());
    }

    @Test
    void addsPointRuleOnItsGnAndSetsTheRtdbPoint() throws Exception {
        // H4 100 and HL 80 are enabled, LL 5 is disabled.
        String id = added(rule("T001", "Double", info("H4", 100, true), info("HL", 80, true), info("LL", 5, false)));
        // The GN is the catalogue's for T001, C01.PLANT.T001.
        assertEquals("C01.PLANT.T001", column("open_plant_name_", id));
        PointRequest point = rtdbPoint("C01.PLANT.T001");
        // LC sums the enabled types only: H4 gives 128 and HL 2, so 130; the disabled LL adds
        // nothing.
        assertEquals(128 + 2, point.getLc());
        assertEquals(1, point.getAp());
        // All three limits are written as floats, including the disabled LL's 5.
        assertEquals(List.of(100f, 80f, 5f), List.of(point.getH4(), point.getHl(), point.getLl()));
        // Each limit type has its own colour field: C8 for H4, C5 for HL and C1 for LL.
        assertEquals(List.of(0x660000, 0xFF0000, 0xFF0000), List.of(point.getC8(), point.getC5(), point.getC1()));
    }

    @Test
    void refusesUnknownPointAndDuplicateNameOrPointCode() throws Exception {
        // A point code the catalogue lacks is refused.
        refused(add(rule("NOPE", "Double")), "没有匹配对应的实时库测点");
        Map<String, Object> first = rule("T002", "Double");
        added(first);
        // A second rule on T002 is refused even with its own unique name.
        refused(add(rule("T002", "Double")), "已存在的告警测点");
        Map<String, Object> second = rule("T004", "Number");
        String secondId = added(second);
        // second keeps its own point T004 but takes first's name, which both the add and the edit
        // of second's own id refuse.
        second.put("ruleName", first.get("ruleName"));
        refused(add(second), "已存在的规则名称");
        refused(send(admin(put("/warnRules/" + secondId)), second), "已存在的规则名称");
        // A fresh name but first's point T002 makes the edit clash on the point instead.
        second.putAll(Map.of("ruleName", unique("r"), "pointCode", "T002"));
        refused(send(admin(put("/warnRules/" + secondId)), second), "已存在的告警测点");
    }

    @Test
    void checksEnabledLimitsInTypeOrderExceptOnSwitchPoints() throws Exception {
        // Two enabled limits of 80 are refused: HL must lie strictly below H4, so equal counts as
        // a breach.
        refused(add(rule("T002", "Double", info("H4", 80, true), info("HL", 80, true))), "高限告警不能小于或者等于{1}高4限告警");
        // Accepted although listed out of type order and with H3 at 200 above H4 100, because H3
        // is disabled and only enabled limits are compared.
        added(rule("T002", "Double", info("HL", 80, true), info("H3", 200, false), info("H4", 100, true)));
        // On a Boolean point HL 2 above H4 1 is accepted, as no order is checked there.
        added(rule("T003", "Boolean", info("H4", 1, true), info("HL", 2, true)));
    }

    @Test
    void addsScriptRuleWithGnFormulaAndNewRtdbPoint() throws Exception {
        String id = added(script("T001+T002*2"));
        // A script rule gets a new GN in the C01.EXPRESSION table rather than a catalogue one.
        String gn = column("open_plant_name_", id);
        assertTrue(gn.startsWith("C01.EXPRESSION.P"));
        // Each point code in the formula is replaced by its GN: T001+T002*2 becomes
        // C01.PLANT.T001+C01.PLANT.T002*2.
        assertEquals("C01.PLANT.T001+C01.PLANT.T002*2", column("change_calculate_formulas_", id));
        // The expression table's own LC is set to 1.
        assertEquals(1, rtdb.getTable("C01.EXPRESSION").getLc());
        PointRequest point = rtdbPoint(gn);
        assertEquals("C01.PLANT.T001+C01.PLANT.T002*2", point.getEx());
        // LC 2 comes from the one enabled HL limit, the same value an HL-only point rule gets; AP
        // is 4 here against 1 on a point rule.
        assertEquals(List.of(2, 4, 0xFF0000), List.of(point.getLc(), point.getAp(), point.getC5()));
    }

    @Test
    void ruleChangeRefillsTheCaches() throws Exception {
        Map<String, Object> rule = rule("T003", "Boolean");
        String id = added(rule);
        // The caches fill asynchronously, hence the await on both the rule's type-config entry and
        // the GN in the point-name hash.
        await(() -> redis.opsForHash("opAlarm:alarm_type_config").hasKey(id)
                && redis.opsForHash("opAlarm:alarm_point_name").hasKey("C01.PLANT.T003"));
        OPAlarmLevelConfig level = redis.<String, OPAlarmLevelConfig>opsForHash("opAlarm:alarm_level_config").get(id);
        assertEquals(rule.get("ruleName"), level.getRuleName());
        // The type config maps type names to configs; sorting the keys makes the check independent
        // of map order. A Boolean rule with no infos still gets DXLC, DXLC0, DXLC1 and NONE.
        Map<String, OPAlarmTypeConfig> types = redis.<String, Map<String, OPAlarmTypeConfig>>opsForHash("opAlarm:alarm_type_config").get(id);
        assertEquals(List.of("DXLC", "DXLC0", "DXLC1", "NONE"), types.keySet().stream().sorted().toList());
        // Disabling the rule takes its GN out of the point-name hash.
        mvc.perform(admin(put("/warnRules/" + id + "/false"))).andExpect(status().isNoContent());
        await(() -> !redis.opsForHash("opAlarm:alarm_point_name").hasKey("C01.PLANT.T003"));
    }

    @Test
    void editKeepsIdGnEnabledDeletedAndCreateDate() throws Exception {
        Map<String, Object> rule = rule("T001", "Double", info("HL", 80, true));
        String id = added(rule);
        // create_date is read as text before the edit so the comparison below is exact.
        String created = column("create_date", id);
        // The edit body asks for enabled false and replaces HL 80 with H3 95.
        rule.putAll(Map.of("ruleName", unique("edited"), "enabled", false, "warnInfos", List.of(info("H3", 95, true))));
        send(admin(put("/warnRules/" + id)), rule)
                .andExpect(jsonPath("$.id").value(id))
                .andExpect(jsonPath("$.ruleName").value(rule.get("ruleName")));
        // The edit keeps the stored GN, leaves enabled_ true despite the body's false, keeps
        // deleted false and create_date unchanged.
        assertEquals(List.of("C01.PLANT.T001", "true", "false", created),
                List.of(column("open_plant_name_", id), column("enabled_", id), column("deleted", id), column("create_date", id)));
        // Only H3 is enabled now, so LC is 32 and HL's 2 is gone.
        assertEquals(32, rtdbPoint("C01.PLANT.T001").getLc());
        assertEquals(95f, rtdbPoint("C01.PLANT.T001").getH3());
        // Editing an unknown id answers 404.
        send(admin(put("/warnRules/none")), rule).andExpect(status().isNotFound());
        // a new point code moves the rule onto that point's Gn; an unknown one is refused
        freePoint("T005");
        rule.put("pointCode", "T005");
        send(admin(put("/warnRules/" + id)), rule).andExpect(status().isOk());
        // Both the code and the GN follow the new point, and the H3 limit is written to T005's
        // RTDB point.
        assertEquals(List.of("T005", "C01.PLANT.T005"), List.of(column("point_code_", id), column("open_plant_name_", id)));
        assertEquals(95f, rtdbPoint("C01.PLANT.T005").getH3());
        rule.put("pointCode", "NOPE");
        refused(send(admin(put("/warnRules/" + id)), rule), "没有匹配对应的实时库测点");
        // The refused edit leaves the rule on T005.
        assertEquals("T005", column("point_code_", id));
    }

    @Test
    void stateSetsEnabledAndLc() throws Exception {
        // Its only enabled limit is HL, which gives LC 2 while the rule is enabled.
        String id = added(rule("T005", "Double", info("HL", 50, true)));
        mvc.perform(admin(put("/warnRules/" + id + "/false"))).andExpect(status().isNoContent());
        // Disabling sets enabled_ false and zeroes the point's LC; enabling again restores 2.
        assertEquals(List.of("false", "0"), List.of(column("enabled_", id), String.valueOf(rtdbPoint("C01.PLANT.T005").getLc())));
        mvc.perform(admin(put("/warnRules/" + id + "/true"))).andExpect(status().isNoContent());
        assertEquals(List.of("true", "2"), List.of(column("enabled_", id), String.valueOf(rtdbPoint("C01.PLANT.T005").getLc())));
        // An unknown id is answered with a message body, checked here instead of a status.
        refused(mvc.perform(admin(put("/warnRules/none/true"))), "变更状态失败");
    }

    @Test
    void deletesRulesWithRecordsAndGrants() throws Exception {
        String point = added(rule("T003", "Boolean"));
        String script = added(script("T004"));
        String gn = column("open_plant_name_", script);
        // Both rules are granted to role R_OP so deletion must also clear warn_auth rows.
        send(admin(post("/warnAuths")), Map.of("roleId", "R_OP", "ruleIds", List.of(point, script))).andExpect(status().isOk());
        for (String id : List.of(point, script)) {
            // One finished record per rule gives the deletion warn_record rows to remove.
            jdbc.update("INSERT INTO warn_record (id, warn_id_, finished_) VALUES (?, ?, true)", unique("rec"), id);
        }
        mvc.perform(admin(delete("/warnRules/" + point))).andExpect(status().isNoContent());
        // The batch contains the unknown id none and still answers 204.
        send(admin(delete("/warnRules/batch")), List.of(script, "none")).andExpect(status().isNoContent());
        // Summing the three counts checks in one query that rules, grants and records of both ids
        // are all gone.
        assertEquals(0, jdbc.queryForObject("SELECT (SELECT count(*) FROM warn_rule WHERE id IN (?, ?))"
                + " + (SELECT count(*) FROM warn_auth WHERE warn_rule_id_ IN (?, ?))"
                + " + (SELECT count(*) FROM warn_record WHERE warn_id_ IN (?, ?))", Integer.class, point, script, point, script, point, script));
        // The catalogue point stays in the RTDB with LC 0, while the script's expression point is
        // removed from the map.
        assertEquals(0, rtdbPoint("C01.PLANT.T003").getLc());
        assertNull(rtdbPoint(gn));
    }

    /** The rules of a tag by name, without what an import sets afresh: ids, dates, point names and the disabled limits. */
    private Map<String, JsonNode> rulesTagged(String tag) throws Exception {
        // A TreeMap keyed by rule name makes the equality check independent of listing order.
        Map<String, JsonNode> rules = new TreeMap<>();
        for (JsonNode rule : read(send(admin(post("/warnRules/client/list")), Map.of("warnTags", List.of(tag))))) {
            // A copy, so the original node still has id and warnInfos for the lines below.
            ObjectNode kept = rule.deepCopy();
            // ObjectNode.remove with a collection drops all four fields at once.
            kept.remove(List.of("id", "createDate", "pointName", "warnInfos"));
            ArrayNode enabled = kept.putArray("enabledInfos");
            rule.get("warnInfos").forEach(info -> {
                // Only enabled infos are compared, in their listed order.
                if (info.get("enabled").asBoolean()) enabled.add(info);
            });
            // Relations are not part of the list answer, so they are read from the table as
            // "code=reference" strings and stored as one text field.
            kept.put("relations", jdbc.queryForList("SELECT salver_point_code_ || '=' || reference_ FROM warn_rule_point_realation"
                    + " WHERE master_warn_id_ = ?", String.class, rule.get("id").asText()).toString());
            rules.put(rule.get("ruleName").asText(), kept);
        }
        return rules;
    }

    @Test
    void exportedRulesImportAgainAsTheSameRules() throws Exception {
        String tag = unique("xlsx");
        // The same notice id is used by the analog and the switch rule, so the notice reference
        // must survive the round trip.
        String notice = read(send(admin(post("/warnNotices")), Map.of("name", unique("notice"), "receiver", "op1"))).get("id").asText();
        // The analog rule carries a disabled L4 and a fully set ZH entry: colour, delayed
        // notification of 30 and the notice.
        Map<String, Object> analog = rule("T005", "Double", info("L4", -3, false), Map.of("enabled", true, "alarmType", "ZH",
                "alarmTypeLimit", 120.5, "alarmTypeColor", "#123456", "notificationType", "DELAY", "notificationDelay", 30, "notificationId", notice));
        // Variation, multiNotification, category, description and a relation point add columns the
        // export must carry.
        analog.putAll(Map.of("tags", tag, "warnVariation", 1, "multiNotification", true, "category", "turbine", "warnDesc", "vibration",
                "relationPoints", List.of(Map.of("relationPoints", "T004", "reference", "3000"))));
        Map<String, Object> switchRule = rule("T006", "Boolean");
        // A switch rule on Boolean point T006 with level WHITE and variation 2.
        switchRule.putAll(Map.of("tags", tag, "warnVariation", 2, "notificationId", notice, "alarmLevel", "WHITE"));
        Map<String, Object> scriptRule = script("T001+T002*2");
        scriptRule.put("tags", tag);
        List<String> ids = List.of(added(analog), added(switchRule), added(scriptRule));
        // Disabling the script rule checks that a disabled state is exported and imported back.
        mvc.perform(admin(put("/warnRules/" + ids.get(2) + "/false"))).andExpect(status().isNoContent());
        Map<String, JsonNode> before = rulesTagged(tag);
        // All three rules share the tag, so the snapshot must hold exactly three.
        assertEquals(3, before.size());

        byte[] xlsx = download(get("/warnRules/export").param("tags", tag));
        // Deleting the originals frees their points and names, which the import would otherwise
        // refuse as duplicates.
        send(admin(delete("/warnRules/batch")), ids).andExpect(status().isNoContent());
        // The message reports 3 records imported and 0 failed.
        importFile(xlsx).andExpect(jsonPath("$.msg").value("共导入记录3条，失败0条！"));
        assertEquals(before, rulesTagged(tag));
    }

    @Test
    void templateOpensAndImportReportsErrorsPerRow() throws Exception {
        // headRowNumber(0) reads the header row as data, so row 0 holds the column titles keyed by
        // column index.
        List<Map<Integer, String>> template = EasyExcel.read(new ByteArrayInputStream(download(get("/warnRules/export/model"))))
                .headRowNumber(0).sheet().doReadSync();
        // Column 6 of the template is the rule-name column.
        assertEquals("告警名称", template.get(0).get(6));

        Map<String, Object> existing = rule("T002", "Double", info("H4", 120, true), info("HL", 95, true));
        existing.putAll(Map.of("alarmLevel", "YELLOW", "tags", "boiler,drum", "warnDesc", "drum level"));
        String existingId = added(existing);
        // The load answer as raw text, compared after the import to show the rule was not touched.
        String before = mvc.perform(admin(get("/warnRules/load/{id}", existingId))).andReturn().getResponse().getContentAsString();
        // T004 is freed so the good row can take it.
        freePoint("T004");

        // A point row with no name.
        WarnRuleExcel noName = new WarnRuleExcel();
        noName.setWarnType(AlarmRuleType.POINT.getName());
        // Named and on T002, with enabled H3 at 50 and enabled H2 at 70, which the import refuses
        // for its limits.
        WarnRuleExcel badLimits = new WarnRuleExcel();
        badLimits.setName(unique("bad"));
        badLimits.setWarnType(AlarmRuleType.POINT.getName());
        badLimits.setPointCode("T002");
        badLimits.setAlarmLevel("红");
        badLimits.setH3state("是");
        badLimits.setH3value(50d);
        badLimits.setH2state("是");
        badLimits.setH2value(70d);
        // A point code the catalogue lacks.
        WarnRuleExcel unknownPoint = new WarnRuleExcel();
        unknownPoint.setName(unique("unknown"));
        unknownPoint.setWarnType(AlarmRuleType.POINT.getName());
        unknownPoint.setPointCode("NOPE");
        // The only valid row, on freed T004.
        WarnRuleExcel good = new WarnRuleExcel();
        good.setName(unique("good"));
        good.setWarnType(AlarmRuleType.POINT.getName());
        good.setPointCode("T004");
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        // Written with the WarnRuleExcel header row first, so the four rules land on sheet rows 2
        // to 5.
        EasyExcel.write(xlsx, WarnRuleExcel.class).sheet().doWrite(List.of(noName, badLimits, unknownPoint, good));
        // Four rows read, three refused; each error starts with the four-digit sheet row, and
        // data[0] is matched only on that since its row has no name.
        importFile(xlsx.toByteArray())
                .andExpect(jsonPath("$.msg").value("共导入记录4条，失败3条！"))
                .andExpect(jsonPath("$.data[0]").value(startsWith("[0002]")))
                .andExpect(jsonPath("$.data[1]").value(startsWith("[0003][" + badLimits.getName() + "]:告警限值不合规")))
                .andExpect(jsonPath("$.data[2]").value(startsWith("[0004][" + unknownPoint.getName() + "]")));
        // the refused row leaves the rule on T002 as it was, while the good row after it is saved
        assertEquals(before, mvc.perform(admin(get("/warnRules/load/{id}", existingId))).andReturn().getResponse().getContentAsString());
        // Exactly one rule bears the good row's name.
        assertEquals(1, jdbc.queryForObject("SELECT count(*) FROM warn_rule WHERE rule_name_ = ?", Integer.class, good.getName()));
        // An empty upload is answered with the empty-file message.
        importFile(new byte[0]).andExpect(jsonPath("$.msg").value("空的Excel文件"));
    }

    @Test
    void dataSynchronizeForAdminsDisablesRulesWhosePointLeftTheCatalogue() throws Exception {
        // Both guest and op1, passed with false, are refused; only admin() runs the sync below.
        refused(mvc.perform(as("guest", false, get("/warnRules/dataSynchronize"))), "请联系管理员进行此操作!");
        refused(mvc.perform(as("op1", false, get("/warnRules/dataSynchronize"))), "请联系管理员进行此操作!");
        // A rule whose point the catalogue no longer has, and one whose point has moved to another GN.
        String gone = added(rule("T004", "Number"));
        String moved = added(rule("T002", "Double", info("HL", 80, true)));
        String code = unique("GONE");
        // The rule is pointed at a unique code no catalogue point has, with a matching made-up GN.
        jdbc.update("UPDATE warn_rule SET point_code_ = ?, open_plant_name_ = ? WHERE id = ?", code, "C01.PLANT." + code, gone);
        // moved keeps T002 but stores a GN that differs from the catalogue's.
        jdbc.update("UPDATE warn_rule SET open_plant_name_ = 'OLD.PLANT.T002' WHERE id = ?", moved);
        // The answer holds an entry per affected point code with its info text, picked out here by
        // code.
        mvc.perform(admin(get("/warnRules/dataSynchronize")))
                .andExpect(jsonPath("$[?(@.pointCode == '" + code + "')].info").value("该测点已经不存在，此规则已被自动禁用。"))
                .andExpect(jsonPath("$[?(@.pointCode == 'T002')].info").value("该测点已改变，已自动更新。"));
        // gone is disabled; moved has its GN rewritten to the catalogue's.
        assertEquals(List.of("false", "C01.PLANT.T002"), List.of(column("enabled_", gone), column("open_plant_name_", moved)));
        assertEquals(2, rtdbPoint("C01.PLANT.T002").getLc()); // the moved point keeps the rule's HL
        jdbc.update("DELETE FROM warn_rule WHERE id = ?", gone);
    }

    @Test
    void defaultWarnInfoListsTheLimitTypesDisabled() throws Exception {
        // The eight limit types come back in this fixed order, each disabled.
        mvc.perform(admin(get("/warnRules/default/warnInfo")))
                .andExpect(jsonPath("$[*].alarmType").value(contains("H4", "H3", "ZH", "HL", "LL", "ZL", "L3", "L4")))
                .andExpect(jsonPath("$[*].enabled").value(everyItem(is(false))));
    }

    @Test
    void editorReadsNoticesAndKnowledge() throws Exception {
        String notice = unique("notice");
        // The notice list used by the rule editor includes a notice just created.
        send(admin(post("/warnNotices")), Map.of("name", notice, "receiver", "op1")).andExpect(status().isOk());
        mvc.perform(admin(get("/warnRules/NoticeList"))).andExpect(jsonPath("$[?(@.name == '" + notice + "')]").exists());
        String code = unique("K");
        String group = knowledgeGroup(code);
        // The knowledge tree answers groups as entityId nodes under data.
        mvc.perform(admin(get("/warnRules/knowledgeGroupTree"))).andExpect(jsonPath("$.data[?(@.entityId == '" + group + "')]").exists());
        // The page for the group holds its only entry and embeds the group itself.
        mvc.perform(admin(get("/warnRules/page").param("groupId", group)))
                .andExpect(jsonPath("$.content[*].knowledgeEncode").value(contains(code)))
                .andExpect(jsonPath("$.content[0].group.id").value(group));
        // the page is written after the session closed, so an entry comes with its group and the group's parents
        String child = read(send(admin(post("/knowledges/groups")), Map.of("name", unique("child"), "parentId", group))).get("id").asText();
        send(admin(post("/knowledges")), Map.of("groupId", child, "knowledgeEncode", unique("K"), "knowledgeTitle", "child")).andExpect(status().isOk());
        mvc.perform(admin(get("/warnRules/page").param("groupId", child))).andExpect(jsonPath("$.content[0].group.parent.id").value(group));
        // KnowledgeList filters by encode and answers the matching titles.
        mvc.perform(admin(get("/warnRules/KnowledgeList").param("encode", code)))
                .andExpect(jsonPath("$[*].knowledgeTitle").value(contains("title " + code)));
    }

    @Test
    void pointTreeAndPointPageComeFromTheCatalogue() throws Exception {
        // containsInAnyOrder demands exactly G1 and G2, in any order.
        mvc.perform(admin(get("/warnRules/pointTree"))).andExpect(jsonPath("$.data[*].entityId").value(containsInAnyOrder("G1", "G2")));
        // Within package G2 only T006 is Boolean.
        send(admin(post("/warnRules/pagePoint")), Map.of("dataPackageId", "G2", "valueType", "Boolean"))
                .andExpect(jsonPath("$.content[*].pointCode").value(contains("T006")));
        // Pages are 1-based: page 2 of size 2 holds the third and fourth of the six catalogue
        // points, T003 and T004.
        send(admin(post("/warnRules/pagePoint")), Map.of("page", 2, "size", 2))
                .andExpect(jsonPath("$.content[*].pointCode").value(contains("T003", "T004")))
                .andExpect(jsonPath("$.totalElements").value(6));
    }

    @Test
    void clientPageAndListFilterByQueryBodyWithTags() throws Exception {
        String tag = unique("tag");
        List<Object> names = taggedRules(tag);
        // The same filters as the GET listing but in a JSON body with warnTags, again newest
        // first.
        send(admin(post("/warnRules/client/page")), Map.of("warnTags", List.of(tag + "-a", tag + "-b"), "page", 1, "size", 10))
                .andExpect(jsonPath("$.content[*].ruleName").value(contains(names.get(1), names.get(0))));
        // YELLOW and pointCodeIn T002 both match only rule b.
        send(admin(post("/warnRules/client/list")), Map.of("warnTags", List.of(tag + "-a", tag + "-b"), "alarmLevel", "YELLOW", "pointCodeIn", List.of("T002")))
                .andExpect(jsonPath("$[*].ruleName").value(contains(names.get(1))));
    }
}

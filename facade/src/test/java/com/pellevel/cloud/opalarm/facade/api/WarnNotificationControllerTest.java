/*
 * Tests the notification-config endpoints: notices are created, edited, paged, read and deleted
 * over MockMvc. The Redis hash under CONFIG is read directly to check that writes are mirrored
 * into the cache and that deletes remove the cached entry. A notice bound to a warn rule, either
 * on the rule itself or on one of its warnInfos entries, cannot be deleted until the rule is gone.
 * The receiver lookup is checked for filtering by login id and for paging.
 */
package com.pellevel.cloud.opalarm.facade.api;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.pellevel.cloud.opalarm.ApiTestSupport;
import com.pellevel.cloud.opalarm.base.model.AlarmNotificationConfig;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class WarnNotificationControllerTest extends ApiTestSupport {

    /**
     * Redis hash of cached AlarmNotificationConfig objects, keyed by notice id.
     */
    private static final String CONFIG = "opAlarm:alarm_notification_config";

    /**
     * Creates a notice with email sending on and returns its id. sendEmail matters later, because
     * an edit that omits it must leave it true.
     */
    private String notice(String name, String receiver) throws Exception {
        return read(send(admin(post("/warnNotices")), Map.of("name", name, "receiver", receiver, "sendEmail", true))
                .andExpect(status().isOk())).get("id").asText();
    }

    private AlarmNotificationConfig cached(String id) {
        // Reads straight from the cache hash, bypassing the API, so assertions see what the
        // service wrote to Redis; it returns null when the id has no entry.
        return (AlarmNotificationConfig) redis.opsForHash(CONFIG).get(id);
    }

    @Test
    void noticesAreAddedEditedPagedAndRead() throws Exception {
        // All names share this prefix, so the paging filters below match only this test's notices.
        String prefix = unique("notice");
        String first = notice(prefix + "-a", "op1"), second = notice(prefix + "-b", "admin");
        // A blank name is rejected with a 500.
        send(admin(post("/warnNotices")), Map.of("name", " ", "remark", prefix))
                .andExpect(status().isInternalServerError());
        // The rejected notice carried the prefix only as its remark; a count of 0 shows it was
        // never saved.
        mvc.perform(admin(get("/warnNotices")).param("ruleDesc", prefix)).andExpect(jsonPath("$.totalElements").value(0));

        // The edit omits sendEmail, and the read below shows the stored true is kept. receiver and
        // receiverName are comma-separated lists paired by position, so index 1 of receiverInfos
        // is guest, named Guest.
        send(admin(put("/warnNotices/" + first)), Map.of("name", prefix + "-a2", "receiver", "op1,guest", "receiverName", "Operator One,Guest"))
                .andExpect(status().isOk());
        mvc.perform(admin(get("/warnNotices/" + first)))
                .andExpect(jsonPath("$.name").value(prefix + "-a2"))
                .andExpect(jsonPath("$.sendEmail").value(true))
                .andExpect(jsonPath("$.receiverInfos[1].userName").value("Guest"));
        // Both notices match the name prefix; size 1 returns one of them while totalElements still
        // counts 2.
        mvc.perform(admin(get("/warnNotices")).param("ruleName", prefix).param("page", "1").param("size", "1"))
                .andExpect(jsonPath("$.totalElements").value(2)).andExpect(jsonPath("$.content.length()").value(1));
        mvc.perform(admin(get("/warnNotices/" + unique("none")))).andExpect(status().isNotFound());

        // The cache holds the edited receivers for first and the original receiver for second.
        assertThat(cached(first).getReceiver()).isEqualTo("op1,guest");
        assertThat(cached(second).getReceiver()).isEqualTo("admin");
    }

    @Test
    void deleteIsRefusedWhileARuleOrOneOfItsAlarmTypesUsesTheNotice() throws Exception {
        // One notice is bound on the rule itself and the other only through a warnInfos entry, to
        // show that both kinds of binding block deletion.
        String byRule = notice(unique("rule-notice"), "op1"), byType = notice(unique("type-notice"), "op1");
        freePoint("T006");
        String ruleName = unique("rule-T006");
        Map<String, Object> rule = Map.of("ruleName", ruleName, "warnType", 1, "pointCode", "T006", "pointType", "Double",
                "alarmLevel", "RED", "warnVariation", 0, "notificationId", byRule,
                "warnInfos", List.of(Map.of("enabled", true, "alarmType", "HL", "alarmTypeLimit", 1.0,
                        "notificationType", "NOW", "notificationId", byType)));
        String ruleId = read(send(admin(post("/warnRules")), rule).andExpect(status().isOk())).get("id").asText();

        for (String id : List.of(byRule, byType)) {
            // Each refused delete is a 500 whose message names the binding rule, and the notice
            // stays readable afterwards.
            mvc.perform(admin(delete("/warnNotices/" + id))).andExpect(status().isInternalServerError())
                    .andExpect(jsonPath("$.message").value("该数据已被告警规则[" + ruleName + "]绑定，不允许删除"));
            mvc.perform(admin(get("/warnNotices/" + id))).andExpect(status().isOk());
        }

        // Removing the rule releases both bindings, so the deletes then succeed and the cache
        // entries are dropped too.
        mvc.perform(admin(delete("/warnRules/" + ruleId))).andExpect(status().isNoContent());
        for (String id : List.of(byRule, byType)) {
            mvc.perform(admin(delete("/warnNotices/" + id))).andExpect(status().isNoContent());
            mvc.perform(admin(get("/warnNotices/" + id))).andExpect(status().isNotFound());
            assertThat(cached(id)).isNull();
        }
    }

    @Test
    void receiversArePagedFromTheDirectory() throws Exception {
        // Filtering on loginId "op" leaves a single user, whose id, mobile and email are returned.
        mvc.perform(admin(get("/warnNotices/userInfo")).param("loginId", "op"))
                .andExpect(jsonPath("$.totalElements").value(1))
                .andExpect(jsonPath("$.content[0].userGuid").value("op1"))
                .andExpect(jsonPath("$.content[0].mobile").value("13800000002"))
                .andExpect(jsonPath("$.content[0].email").value("op1@c01.example.com"));
        // Without a filter there are 3 users. Page 2 with size 2 leaves 1, so this page is
        // 1-based.
        mvc.perform(admin(get("/warnNotices/userInfo")).param("page", "2").param("size", "2"))
                .andExpect(jsonPath("$.totalElements").value(3))
                .andExpect(jsonPath("$.content.length()").value(1));
    }
}

/*
 * Tests role-to-rule grants: the role tree, the granted (/roleRule) and not-yet-granted (/list)
 * rule lists for a role, and the grant and revoke calls. Each list check filters on the rule-name
 * prefix of this test's rules and matches the names exactly, so rules left by other tests do not
 * disturb it. The two rules are made, granted, partly revoked and finally deleted.
 */
package com.pellevel.cloud.opalarm.facade.api;

import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.pellevel.cloud.opalarm.ApiTestSupport;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class WarnPermissionControllerTest extends ApiTestSupport {

    @Test
    void treeListsTheRolesWithoutAdminOnes() throws Exception {
        // Admin roles are kept out of the tree, checked both by id and by type.
        mvc.perform(admin(get("/warnAuths/tree"))).andExpect(status().isOk())
                .andExpect(jsonPath("$[*].id").value(hasItem("R_OP")))
                .andExpect(jsonPath("$[*].id").value(not(hasItem("R_ADMIN"))))
                .andExpect(jsonPath("$[*].type").value(not(hasItem("admin"))));
    }

    /** The names of the role's granted (/roleRule) or lacking (/list) rules among this test's rules. */
    private void expect(String path, String role, String prefix, String... names) throws Exception {
        // With no names given, containsInAnyOrder asserts that the filtered content is empty.
        mvc.perform(admin(get(path)).param("id", role).param("ruleName", prefix))
                .andExpect(jsonPath("$.content[*].ruleName").value(containsInAnyOrder((Object[]) names)));
    }

    @Test
    void grantsAndTakeBacksChangeTheRolesRules() throws Exception {
        String role = "R_OP";
        JsonNode pointRule = pointRule("T006", "Double", List.of(Map.of("enabled", true, "alarmType", "HL", "alarmTypeLimit", 1.0)));
        // The point rule's name becomes the prefix, and the script rule's name extends it, so one
        // ruleName filter finds both.
        String point = pointRule.get("id").asText(), prefix = pointRule.get("ruleName").asText();
        String scriptName = prefix + "-script";
        // The second rule carries calculateFormulas over T006 instead of a pointCode.
        String script = read(send(admin(post("/warnRules")), Map.of("ruleName", scriptName, "warnType", 2, "pointType", "Double",
                "calculateFormulas", "T006*2", "alarmLevel", "RED", "warnVariation", 0)).andExpect(status().isOk())).get("id").asText();

        // Before any grant, R_OP holds neither rule and both are listed as lacking.
        expect("/warnAuths/roleRule", role, prefix);
        expect("/warnAuths/list", role, prefix, prefix, scriptName);

        // Granting moves both rules from /list to /roleRule, and findByRole returns their bare
        // ids.
        send(admin(post("/warnAuths")), Map.of("roleId", role, "ruleIds", List.of(point, script))).andExpect(status().isOk());
        expect("/warnAuths/roleRule", role, prefix, prefix, scriptName);
        expect("/warnAuths/list", role, prefix);
        mvc.perform(admin(get("/warnAuths/client/findByRole")).param("roleId", role))
                .andExpect(jsonPath("$").value(hasItem(point))).andExpect(jsonPath("$").value(hasItem(script)));

        // Revoking only script leaves point granted, so each list now holds one rule.
        send(admin(delete("/warnAuths")), Map.of("roleId", role, "ruleIds", List.of(script))).andExpect(status().isNoContent());
        expect("/warnAuths/roleRule", role, prefix, prefix);
        expect("/warnAuths/list", role, prefix, scriptName);
        mvc.perform(admin(get("/warnAuths/client/findByRole")).param("roleId", role))
                .andExpect(jsonPath("$").value(hasItem(point))).andExpect(jsonPath("$").value(not(hasItem(script))));

        // Removes both rules so later runs start without them.
        send(admin(delete("/warnRules/batch")), List.of(point, script)).andExpect(status().isNoContent());
    }
}

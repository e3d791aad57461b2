/*
 * Exercises the knowledge-base REST endpoints through MockMvc as an admin. Groups are created with
 * group and entries with entry, and each test then reads, pages, edits and deletes them, checking
 * the JSON returned. Names and codes come from unique, so tests can share one database without
 * clashing. Tree responses are searched with the recursive node helper, which finds a group by its
 * entityId at any depth.
 */
package com.pellevel.cloud.opalarm.facade.api;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.pellevel.cloud.opalarm.ApiTestSupport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class WarnKnowledgeControllerTest extends ApiTestSupport {

    /**
     * Posts a group under parentId, where null makes a root as the tests use it, and returns the
     * id from the 201 Created body. A HashMap is needed because Map.of rejects the null parentId.
     */
    private String group(String name, String parentId) throws Exception {
        Map<String, String> body = new HashMap<>();
        body.put("name", name);
        body.put("parentId", parentId);
        return read(send(admin(post("/knowledges/groups")), body).andExpect(status().isCreated())).get("id").asText();
    }

    /**
     * Asserts a 200 whose body echoes the code, so a failed create stops the test here rather than
     * at a later read.
     */
    private void entry(String groupId, String encode, String title) throws Exception {
        send(admin(post("/knowledges")), Map.of("groupId", groupId, "knowledgeEncode", encode, "knowledgeTitle", title))
                .andExpect(status().isOk()).andExpect(jsonPath("$.knowledgeEncode").value(encode));
    }

    /** The node of this group anywhere in the tree, or null. */
    private static JsonNode node(JsonNode nodes, String id) {
        // Depth-first search: each node's entityId is checked before its children array is
        // searched, so the first match in document order wins.
        for (JsonNode n : nodes) {
            JsonNode found = id.equals(n.get("entityId").asText()) ? n : node(n.get("children"), id);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    void entriesAreAddedReadPagedEditedAndDeleted() throws Exception {
        // Two root groups, so entries can be counted per group and one entry can be moved between
        // them.
        String g1 = group(unique("kg"), null), g2 = group(unique("kg"), null);
        String a = unique("KA"), b = unique("KB"), c = unique("KC");
        entry(g1, a, "Pump trip");
        entry(g1, b, "Fan stop");
        entry(g2, c, "Valve stuck");
        // Reusing code a in the other group still fails, so codes are unique across all groups,
        // not per group. The service reports this as a 500 with its duplicate-code message.
        send(admin(post("/knowledges")), Map.of("groupId", g2, "knowledgeEncode", a, "knowledgeTitle", "again"))
                .andExpect(status().isInternalServerError()).andExpect(jsonPath("$.message").value("已存在的知识库编码"));

        mvc.perform(admin(get("/knowledges/" + a))).andExpect(jsonPath("$.knowledgeTitle").value("Pump trip"));
        // g1 holds only a and b; the content filter confirms that c from g2 does not leak into
        // this page.
        mvc.perform(admin(get("/knowledges/page")).param("groupId", g1))
                .andExpect(jsonPath("$.totalElements").value(2))
                .andExpect(jsonPath("$.content[?(@.knowledgeEncode=='" + c + "')]").isEmpty());
        // An 8-character prefix of a real group id matches nothing, so groupId is matched exactly,
        // not as a prefix.
        mvc.perform(admin(get("/knowledges/page")).param("groupId", g1.substring(0, 8))).andExpect(jsonPath("$.totalElements").value(0));

        // The encode in the body is ignored; the one in the path stays.
        send(admin(put("/knowledges/" + a)), Map.of("groupId", g2, "knowledgeEncode", "other", "knowledgeTitle", "Pump trip 2"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.knowledgeEncode").value(a));
        // The title changed, and the next line shows that no entry was created under the body's
        // code "other".
        mvc.perform(admin(get("/knowledges/" + a))).andExpect(jsonPath("$.knowledgeTitle").value("Pump trip 2"));
        mvc.perform(admin(get("/knowledges/other"))).andExpect(status().isNotFound());
        // The edit moved a from g1 into g2, so g2 now counts c and a.
        mvc.perform(admin(get("/knowledges/page")).param("groupId", g2)).andExpect(jsonPath("$.totalElements").value(2));

        // Single delete by path and batch delete by a JSON list of codes both answer 204; the loop
        // then checks that all three are gone.
        mvc.perform(admin(delete("/knowledges/" + a))).andExpect(status().isNoContent());
        send(admin(delete("/knowledges")), List.of(b, c)).andExpect(status().isNoContent());
        for (String encode : List.of(a, b, c)) {
            mvc.perform(admin(get("/knowledges/" + encode))).andExpect(status().isNotFound());
        }
    }

    @Test
    void groupTreeShowsChildrenUnderTheirParents() throws Exception {
        // Three levels: top is a root, child sits under top, and leaf sits under child.
        String top = group(unique("top"), null), child = group(unique("child"), top), leaf = group(unique("leaf"), child);
        // The admin and client group paths must both return the same tree, wrapped in a data
        // field.
        for (String path : List.of("/knowledges/groups", "/knowledges/client/groups")) {
            JsonNode roots = read(mvc.perform(admin(get(path))).andExpect(status().isOk())).get("data");
            JsonNode topNode = node(roots, top);
            // top must be one of the roots themselves, not only found deeper in the tree.
            assertThat(roots).contains(topNode);
            assertThat(topNode.get("nodePid").asText()).isEmpty();
            // top is new to this test, so its first child is the one created here.
            JsonNode childNode = topNode.get("children").get(0);
            assertThat(childNode.get("entityId").asText()).isEqualTo(child);
            // nodePid prefixes the parent id with the entity type and an underscore, while
            // entityId stays bare; a root's nodePid is empty.
            assertThat(childNode.get("nodePid").asText()).isEqualTo("WarnKnowledgeGroup_" + top);
            // leaf is false for a node with children and true for leaf, which has none.
            assertThat(childNode.get("leaf").asBoolean()).isFalse();
            assertThat(childNode.get("children").get(0).get("entityId").asText()).isEqualTo(leaf);
            assertThat(childNode.get("children").get(0).get("leaf").asBoolean()).isTrue();
        }
        // The children endpoint lists direct children only: leaf sits under child, so top has
        // exactly one.
        mvc.perform(admin(get("/knowledges/groups/children")).param("id", top))
                .andExpect(jsonPath("$.length()").value(1)).andExpect(jsonPath("$[0].id").value(child));
    }

    @Test
    void groupEditCannotMoveTheGroupAndAParentWithAChildCanBeDeleted() throws Exception {
        String top = group(unique("top"), null), other = group(unique("other"), null), child = group(unique("child"), top);
        String name = unique("renamed");
        // parentId in the edit body is ignored. The response still shows top, and the read below
        // confirms the rename took effect while the parent did not change.
        send(admin(put("/knowledges/groups/" + child)), Map.of("name", name, "parentId", other))
                .andExpect(status().isOk()).andExpect(jsonPath("$.parentId").value(top));
        mvc.perform(admin(get("/knowledges/groups/" + child)))
                .andExpect(jsonPath("$.name").value(name)).andExpect(jsonPath("$.parentId").value(top));

        // the child outlives its parent: the tree still answers and lists it, and it can be deleted
        mvc.perform(admin(delete("/knowledges/groups/" + top))).andExpect(status().isNoContent());
        // Deleting top does not cascade: child still appears in the tree, which must still answer
        // even though the child's parent is gone.
        assertThat(node(read(mvc.perform(admin(get("/knowledges/groups"))).andExpect(status().isOk())).get("data"), child)).isNotNull();
        mvc.perform(admin(delete("/knowledges/groups/" + child))).andExpect(status().isNoContent());
        // A 404 after the delete shows the child was removed, not just hidden.
        mvc.perform(admin(get("/knowledges/groups/" + child))).andExpect(status().isNotFound());
    }

    @Test
    void clientEndpointsFindAndPageEntries() throws Exception {
        String g = group(unique("kg"), null), a = unique("KA"), b = unique("KB");
        entry(g, a, "Pump trip");
        entry(g, b, "Fan stop");
        mvc.perform(admin(get("/knowledges/client/findByCode")).param("code", a))
                .andExpect(jsonPath("$.knowledgeTitle").value("Pump trip"));
        // The title "Fan" matches only the Fan stop entry. Page 1 with size 5 returns that match,
        // so paging here is 1-based.
        send(admin(post("/knowledges/client/page")), Map.of("groupId", g, "title", "Fan", "page", 1, "size", 5))
                .andExpect(jsonPath("$.totalElements").value(1)).andExpect(jsonPath("$.content[0].knowledgeEncode").value(b));
        // As with the admin page, a truncated group id matches nothing.
        send(admin(post("/knowledges/client/page")), Map.of("groupId", g.substring(0, 8), "page", 1, "size", 5))
                .andExpect(jsonPath("$.totalElements").value(0));
        // Unknown codes are skipped rather than failing the batch, so three codes yield two
        // entries.
        send(admin(post("/knowledges/client/batch/findByCode")), List.of(a, b, unique("none")))
                .andExpect(jsonPath("$.length()").value(2));
    }
}

package com.pellevel.cloud.opalarm;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pellevel.cloud.framework.redis.service.RedisService;

import java.util.UUID;
import java.util.concurrent.Callable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Runs the jobs through the real controllers, against the PostgreSQL and Redis that scripts/services.sh starts,
 * on their own database, Redis database and channel prefix, so a running program's data is left alone.
 * The tables outlive a run, so each test makes its own data and names it uniquely.
 */
@SpringBootTest(properties = {"spring.datasource.url=jdbc:postgresql://localhost:5432/opalarm_test",
        "framework.datasource.db-name=opalarm_test", "spring.data.redis.database=1",
        "framework.redis.channel-prefix=opalarm-test:"})
@AutoConfigureMockMvc
public abstract class ApiTestSupport {

    @Autowired
    protected MockMvc mvc;

    @Autowired
    protected ObjectMapper json;

    @Autowired
    protected JdbcTemplate jdbc;

    @Autowired
    protected RedisService redis;

    /** The request as sent by the gateway for a user of company C01. */
    protected static MockHttpServletRequestBuilder as(String loginId, boolean admin, MockHttpServletRequestBuilder request) {
        return request.header("X-Comp-Code", "C01").header("X-Login-Id", loginId)
                .header("X-User-Name", loginId).header("X-Admin", String.valueOf(admin));
    }

    protected static MockHttpServletRequestBuilder admin(MockHttpServletRequestBuilder request) {
        return as("admin", true, request);
    }

    protected ResultActions send(MockHttpServletRequestBuilder request, Object body) throws Exception {
        return mvc.perform(request.contentType(MediaType.APPLICATION_JSON).content(json.writeValueAsString(body)));
    }

    protected JsonNode read(ResultActions result) throws Exception {
        return json.readTree(result.andReturn().getResponse().getContentAsString());
    }

    /** Polls until the probe gives a value other than null or false (async handling), for 15 s at most. */
    protected static <T> T await(Callable<T> probe) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        for (T value = probe.call(); ; value = probe.call()) {
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(100);
        }
    }

    protected static String unique(String prefix) {
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    /** Deletes the rules that earlier tests left on a catalogue point (DELETE /warnRules/batch), so a POINT rule can be added on it again. */
    protected void freePoint(String pointCode) throws Exception {
        send(admin(delete("/warnRules/batch")), jdbc.queryForList("SELECT id FROM warn_rule WHERE point_code_ = ?", String.class, pointCode))
                .andExpect(status().isNoContent());
    }

    /** Adds an enabled POINT rule on a catalogue point through POST /warnRules; warnInfos are WarnAlarmTypeRequest maps. */
    protected JsonNode pointRule(String pointCode, String pointType, Object warnInfos) throws Exception {
        freePoint(pointCode);
        var request = new java.util.LinkedHashMap<String, Object>();
        request.put("ruleName", unique("rule-" + pointCode));
        request.put("warnType", 1);
        request.put("pointCode", pointCode);
        request.put("pointType", pointType);
        request.put("alarmLevel", "RED");
        request.put("warnVariation", 0);
        request.put("warnInfos", warnInfos);
        return read(send(admin(post("/warnRules")), request).andExpect(status().isOk()));
    }
}

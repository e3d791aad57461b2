package com.pellevel.cloud.opalarm;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class OpAlarmApplicationTest extends ApiTestSupport {

    @Test
    void startsAndPagesRules() throws Exception {
        pointRule("T001", "Double", List.of(Map.of("enabled", true, "alarmType", "HL", "alarmTypeLimit", 80.0)));
        mvc.perform(admin(get("/warnRules")).param("page", "1").param("size", "10"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.content[0].pointCode").exists());
    }
}

package com.pellevel.cloud.opalarm;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class OpAlarmApplicationTest {

    @Autowired
    private MockMvc mockMvc;

    @Test
    void startsAndPagesRules() throws Exception {
        mockMvc.perform(get("/warnRules").param("page", "1").param("size", "10")
                        .header("X-Comp-Code", "C01").header("X-Login-Id", "admin"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.content").isArray());
    }
}

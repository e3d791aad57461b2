// Stand-in for the framework's JSON helpers (Jackson with JavaTimeModule; Optional on failure).
package com.pellevel.cloud.framework.common.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import lombok.extern.slf4j.Slf4j;
import org.springframework.util.StringUtils;

import java.util.List;
import java.util.Optional;

@Slf4j
public class JsonUtils {

    private static final ObjectMapper MAPPER = JsonMapper.builder()
            .addModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .build();

    public static Optional<String> toJson(Object obj) {
        try {
            return Optional.of(MAPPER.writeValueAsString(obj));
        } catch (Exception e) {
            log.warn("to json failed", e);
            return Optional.empty();
        }
    }

    public static String toJsonStr(Object obj) {
        return toJson(obj).orElse(null);
    }

    public static <T> Optional<T> toObject(String json, Class<T> clazz) {
        if (!StringUtils.hasText(json)) {
            return Optional.empty();
        }
        try {
            return Optional.ofNullable(MAPPER.readValue(json, clazz));
        } catch (Exception e) {
            log.warn("json to {} failed", clazz.getSimpleName(), e);
            return Optional.empty();
        }
    }

    public static <T> Optional<List<T>> toObjects(String json, Class<T> clazz) {
        if (!StringUtils.hasText(json)) {
            return Optional.empty();
        }
        try {
            return Optional.ofNullable(MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, clazz)));
        } catch (Exception e) {
            log.warn("json to list of {} failed", clazz.getSimpleName(), e);
            return Optional.empty();
        }
    }
}

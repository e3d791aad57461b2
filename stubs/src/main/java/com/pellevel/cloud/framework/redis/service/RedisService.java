// Stand-in for the framework's Redis service: string keys, JSON values that keep their Java type, plain-text pub/sub.
package com.pellevel.cloud.framework.redis.service;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.jsontype.impl.LaissezFaireSubTypeValidator;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.pellevel.cloud.framework.common.utils.JsonUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.BoundHashOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.stereotype.Component;

import java.time.Duration;

@Component
public class RedisService {

    private final RedisTemplate<String, Object> redisTemplate = new RedisTemplate<>();
    private final StringRedisTemplate stringRedisTemplate;
    private final String channelPrefix;

    public RedisService(RedisConnectionFactory connectionFactory,
                        @Value("${framework.redis.channel-prefix:opalarm:}") String channelPrefix) {
        // EVERYTHING typing so that Long (final, not a JSON-native type) also comes back as a Long.
        ObjectMapper mapper = JsonMapper.builder()
                .addModule(new JavaTimeModule())
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .build();
        mapper.activateDefaultTyping(LaissezFaireSubTypeValidator.instance, ObjectMapper.DefaultTyping.EVERYTHING, JsonTypeInfo.As.PROPERTY);
        GenericJackson2JsonRedisSerializer valueSerializer = new GenericJackson2JsonRedisSerializer(mapper);
        redisTemplate.setConnectionFactory(connectionFactory);
        redisTemplate.setKeySerializer(StringRedisSerializer.UTF_8);
        redisTemplate.setHashKeySerializer(StringRedisSerializer.UTF_8);
        redisTemplate.setValueSerializer(valueSerializer);
        redisTemplate.setHashValueSerializer(valueSerializer);
        redisTemplate.afterPropertiesSet();
        this.stringRedisTemplate = new StringRedisTemplate(connectionFactory);
        this.channelPrefix = channelPrefix;
    }

    public <HK, HV> BoundHashOperations<String, HK, HV> opsForHash(String key) {
        return redisTemplate.boundHashOps(key);
    }

    public <T> void setCacheObject(String key, T value, Duration timeout) {
        redisTemplate.opsForValue().set(key, value, timeout);
    }

    public boolean deleteObject(String key) {
        return Boolean.TRUE.equals(redisTemplate.delete(key));
    }

    public Boolean hasKey(String key) {
        return Boolean.TRUE.equals(redisTemplate.hasKey(key));
    }

    /** Publishes plain text: a String as it is, a number as its digits, anything else as JSON without type info. */
    public void convertAndSend(String channel, Object message) {
        String text = message instanceof String || message instanceof Number
                ? String.valueOf(message) : JsonUtils.toJsonStr(message);
        stringRedisTemplate.convertAndSend(channel, text);
    }

    public String prefixChannel(String channel) {
        return channelPrefix + channel;
    }
}

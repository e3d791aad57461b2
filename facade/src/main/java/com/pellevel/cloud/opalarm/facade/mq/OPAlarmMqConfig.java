/*
 * Registers one Redis listener container with four channel listeners, each channel name formed by
 * redisService.prefixChannel. The alarm channel parses the body and hands it to the consumer; the
 * three store channels ignore the body and reload their store. All four run on the container's
 * single worker thread, so a store reload also delays the alarms queued behind it.
 */
package com.pellevel.cloud.opalarm.facade.mq;

import com.pellevel.cloud.framework.common.utils.JsonUtils;
import com.pellevel.cloud.framework.redis.service.RedisService;
import com.pellevel.cloud.opalarm.base.config.OpenPlantAlarmConstants;
import com.pellevel.cloud.opalarm.base.config.OpenPlantAlarmRedisKey;
import com.pellevel.cloud.opalarm.biz.model.OPAlarmData;
import com.pellevel.cloud.opalarm.biz.store.OPAlarmLevelStore;
import com.pellevel.cloud.opalarm.biz.store.OPAlarmPointStore;
import com.pellevel.cloud.opalarm.biz.store.OPAlarmTypeStore;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;
import org.springframework.scheduling.concurrent.ConcurrentTaskExecutor;

/**
 * The MQ is Redis pub/sub: alarm messages (OPAlarmData as JSON) go to the consumer, and the
 * timestamps published after a cache reload make every instance reload the matching store.
 */
@Configuration
public class OPAlarmMqConfig {

    @Bean
    public RedisMessageListenerContainer opAlarmListenerContainer(RedisConnectionFactory connectionFactory, RedisService redisService,
                                                                  OPAlarmDataConsumerService consumerService) {
        RedisMessageListenerContainer container = new RedisMessageListenerContainer();
        container.setConnectionFactory(connectionFactory);
        // One thread, in arrival order: a point's next message must find the record its last one cached.
        container.setTaskExecutor(new ConcurrentTaskExecutor(Executors.newSingleThreadExecutor()));
        // The body is decoded as UTF-8; when the conversion gives an empty result, the message is
        // skipped without calling the consumer.
        container.addMessageListener((message, pattern) -> JsonUtils.toObject(new String(message.getBody(), StandardCharsets.UTF_8), OPAlarmData.class)
                .ifPresent(consumerService::handlingAlarms), new ChannelTopic(redisService.prefixChannel(OpenPlantAlarmConstants.MQ_MESSAGE_OPALARM)));
        // The body is not read: any message on this channel reloads the whole point store, one
        // that this instance published included.
        container.addMessageListener((message, pattern) -> OPAlarmPointStore.loadData(),
                new ChannelTopic(redisService.prefixChannel(OpenPlantAlarmRedisKey.ALARM_POINT_NAME)));
        // Levels and types follow the same pattern; each channel is named after the Redis key of
        // the cache its store mirrors.
        container.addMessageListener((message, pattern) -> OPAlarmLevelStore.loadData(),
                new ChannelTopic(redisService.prefixChannel(OpenPlantAlarmRedisKey.ALARM_LEVEL_CONFIG)));
        container.addMessageListener((message, pattern) -> OPAlarmTypeStore.loadData(),
                new ChannelTopic(redisService.prefixChannel(OpenPlantAlarmRedisKey.ALARM_TYPE_CONFIG)));
        return container;
    }
}

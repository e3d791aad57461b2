package com.pellevel.cloud.opalarm.biz.store;

import com.pellevel.cloud.framework.common.utils.SpringContextUtils;
import com.pellevel.cloud.framework.redis.service.RedisService;
import com.pellevel.cloud.opalarm.base.config.OpenPlantAlarmRedisKey;
import com.pellevel.cloud.opalarm.base.model.OPAlarmTypeConfig;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.BoundHashOperations;

public class OPAlarmTypeStore {

    private static final Logger logger = LoggerFactory.getLogger(OPAlarmTypeStore.class);

    private static final Object lock = new Object();
    // Replaced whole by each load, so a reader sees the old map or the new one, never one being
    // filled.
    private static volatile Map<String, Map<String, OPAlarmTypeConfig>> configMap = new HashMap<>();

    /**
     * Read-only only at the outer level; the nested maps it holds are the ones loaded from Redis.
     */
    public static Map<String, Map<String, OPAlarmTypeConfig>> getAlarmTypeMap() {
        return Collections.unmodifiableMap(configMap);
    }

    public static void loadData() {
        RedisService redisService = SpringContextUtils.getBean(RedisService.class);

        synchronized (lock) {
            try {
                // Filled aside and then swapped in, so a Redis failure is only logged and leaves
                // the last loaded map until the next load.
                Map<String, Map<String, OPAlarmTypeConfig>> loaded = new HashMap<>();

                BoundHashOperations<String, String, Map<String, OPAlarmTypeConfig>> ops = redisService.opsForHash(OpenPlantAlarmRedisKey.ALARM_TYPE_CONFIG);

                Map<String, Map<String, OPAlarmTypeConfig>> entries = ops.entries();
                if (entries != null) {
                    loaded.putAll(entries);
                }
                configMap = loaded;
            } catch (Exception e) {
                logger.error("从Redis加载告警状态缓存数据失败", e);
            }
        }
    }
}

package com.pellevel.cloud.opalarm.biz.store;

import com.pellevel.cloud.framework.common.utils.SpringContextUtils;
import com.pellevel.cloud.framework.redis.service.RedisService;
import com.pellevel.cloud.opalarm.base.config.OpenPlantAlarmRedisKey;
import com.pellevel.cloud.opalarm.base.model.OPAlarmLevelConfig;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.BoundHashOperations;

public class OPAlarmLevelStore {

    private static final Logger logger = LoggerFactory.getLogger(OPAlarmLevelStore.class);

    private static final Object lock = new Object();
    // Replaced whole by each load, so a reader sees the old map or the new one, never one being
    // filled.
    private static volatile Map<String, OPAlarmLevelConfig> levelMap = new HashMap<>();

    /**
     * Returns a read-only view of the map of the latest load.
     */
    public static Map<String, OPAlarmLevelConfig> getAlarmLevelMap() {
        return Collections.unmodifiableMap(levelMap);
    }

    public static void loadData() {
        RedisService redisService = SpringContextUtils.getBean(RedisService.class);

        synchronized (lock) {
            try {
                // Filled aside and then swapped in: if the Redis read throws, the error is only
                // logged and the last loaded map stays until the next load.
                Map<String, OPAlarmLevelConfig> loaded = new HashMap<>();

                BoundHashOperations<String, String, OPAlarmLevelConfig> ops = redisService.opsForHash(OpenPlantAlarmRedisKey.ALARM_LEVEL_CONFIG);

                Map<String, OPAlarmLevelConfig> entries = ops.entries();
                if (entries != null) {
                    loaded.putAll(entries);
                }
                levelMap = loaded;
            } catch (Exception e) {
                logger.error("从Redis加载告警等级缓存数据失败", e);
            }
        }
    }
}

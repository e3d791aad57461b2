package com.pellevel.cloud.opalarm.biz.store;

import com.pellevel.cloud.framework.common.utils.SpringContextUtils;
import com.pellevel.cloud.framework.redis.service.RedisService;
import com.pellevel.cloud.opalarm.base.config.OpenPlantAlarmRedisKey;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.BoundHashOperations;
import org.springframework.util.CollectionUtils;

public class OPAlarmPointStore {

    private static final Logger logger = LoggerFactory.getLogger(OPAlarmPointStore.class);

    private static final Object lock = new Object();
    // Replaced whole by each load, so a lookup sees the old set or the new one, never one being
    // filled.
    private static volatile Set<String> points = new HashSet<>();

    /**
     * Lookups go against the set filled by the latest loadData call; before any load it is empty.
     */
    public static boolean contains(String pointName) {
        return points.contains(pointName);
    }

    public static void loadData() {
        RedisService redisService = SpringContextUtils.getBean(RedisService.class);

        synchronized (lock) {
            try {
                // Filled aside and then swapped in: an empty Redis read leaves no points, and a
                // failed one leaves the last loaded points, until the next load.
                Set<String> loaded = new HashSet<>();

                BoundHashOperations<String, String, String> ops = redisService.opsForHash(OpenPlantAlarmRedisKey.ALARM_POINT_NAME);

                Map<String, String> entries = ops.entries();
                if (!CollectionUtils.isEmpty(entries)) {
                    // Only hash field names are kept; their values are ignored.
                    Set<String> cache = entries.keySet();
                    loaded.addAll(cache);
                }
                points = loaded;
            } catch (Exception e) {
                logger.error("从Redis加载告警状态缓存数据失败", e);
            }
        }
    }
}

package com.pellevel.cloud.opalarm.biz.store;

import com.pellevel.cloud.framework.common.utils.SpringContextUtils;
import com.pellevel.cloud.framework.redis.service.RedisService;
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
    private static final Map<String, OPAlarmLevelConfig> levelMap = new HashMap<>();

    /**
     * Returns a read-only view of the live map, so callers see later reloads rather than a
     * snapshot.
     */
    public static Map<String, OPAlarmLevelConfig> getAlarmLevelMap() {
        return Collections.unmodifiableMap(levelMap);
    }

    public static void loadData() {
        RedisService redisService = SpringContextUtils.getBean(RedisService.class);

        synchronized (lock) {
            try {
                // Cleared before the fetch: if the Redis read throws, the error is only logged and
                // the map stays empty until the next load.
                levelMap.clear();

                BoundHashOperations<String, String, OPAlarmLevelConfig> ops = redisService.opsForHash("opAlarm:alarm_level_config");

                Map<String, OPAlarmLevelConfig> entries = ops.entries();
                if (entries != null) {
                    levelMap.putAll(entries);
                }
            } catch (Exception e) {
                logger.error("从Redis加载告警等级缓存数据失败", e);
            }
        }
    }
}

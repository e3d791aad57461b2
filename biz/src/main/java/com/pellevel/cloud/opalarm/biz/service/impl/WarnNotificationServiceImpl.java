/*
 * Wraps the inherited save and delete so that the Redis hash changes the same way as the table,
 * and rebuilds the whole hash on demand. cacheReload reads each listed company's notifications by
 * switching the data source per company, then replaces the hash with one delete followed by one
 * putAll. toConfig is the single entity-to-config mapping used by all three paths.
 */
package com.pellevel.cloud.opalarm.biz.service.impl;

import com.pellevel.cloud.auth.api.CompanyRestApi;
import com.pellevel.cloud.framework.jpa.service.impl.BaseServiceImpl;
import com.pellevel.cloud.framework.redis.service.RedisService;
import com.pellevel.cloud.opalarm.base.config.OpenPlantAlarmRedisKey;
import com.pellevel.cloud.opalarm.base.model.AlarmNotificationConfig;
import com.pellevel.cloud.opalarm.biz.entity.WarnNotification;
import com.pellevel.cloud.opalarm.biz.service.DataSourceUtils;
import com.pellevel.cloud.opalarm.biz.service.WarnNotificationService;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Keeps the Redis hash that the alarm consumer reads (field: notification id, value: its config)
 * in step with the table.
 */
@Service
public class WarnNotificationServiceImpl extends BaseServiceImpl<WarnNotification, String> implements WarnNotificationService {

    @Autowired
    private RedisService redisService;

    @Autowired
    private CompanyRestApi companyRestApi;

    @Override
    public WarnNotification save(WarnNotification entity) {
        WarnNotification saved = super.save(entity);
        // The field is the id that save returned, so a new notification is cached under its
        // generated id; a save that throws leaves Redis untouched.
        redisService.opsForHash(OpenPlantAlarmRedisKey.ALARM_NOTIFICATION_CONFIG).put(saved.getId(), toConfig(saved));
        return saved;
    }

    @Override
    public void delete(WarnNotification entity) {
        super.delete(entity);
        // Runs after the row delete, so if that delete throws, the hash entry stays.
        redisService.opsForHash(OpenPlantAlarmRedisKey.ALARM_NOTIFICATION_CONFIG).delete(entity.getId());
    }

    @Override
    public void cacheReload() {
        // Filled in full before the hash is cleared, so an exception while reading any company
        // leaves the old hash as it was. If two companies share an id, the company listed later
        // overwrites the earlier one here.
        Map<String, AlarmNotificationConfig> configs = new HashMap<>();
        // Like the rule cache, the hash holds the notifications of every company.
        companyRestApi.list().getList().forEach(company -> {
            try {
                DataSourceUtils.set(company.getCode());
                findAll().forEach(notification -> configs.put(notification.getId(), toConfig(notification)));
            } finally {
                // In a finally block, so the selection made above is cleared even when findAll
                // throws.
                DataSourceUtils.clear();
            }
        });
        // Cleared first so that notifications deleted from a table do not linger in the hash.
        redisService.deleteObject(OpenPlantAlarmRedisKey.ALARM_NOTIFICATION_CONFIG);
        redisService.opsForHash(OpenPlantAlarmRedisKey.ALARM_NOTIFICATION_CONFIG).putAll(configs);
    }

    private AlarmNotificationConfig toConfig(WarnNotification notification) {
        AlarmNotificationConfig config = new AlarmNotificationConfig();
        // Copies readable properties by matching name; properties the config does not have are
        // skipped.
        BeanUtils.copyProperties(notification, config);
        return config;
    }
}

/*
 * Redis key names, all starting with the service name and a colon so that keys written by this
 * service can be told apart.
 */
package com.pellevel.cloud.opalarm.base.config;

public class OpenPlantAlarmRedisKey {

    private OpenPlantAlarmRedisKey() {
    }

    /**
     * 前缀，方便查找redis中用了的key是来自哪个服务
     */
    public static final String REDIS_KEY_PR = OpenPlantAlarmConstants.SERVICE_NAME + ":";

    /**
     * Ends with a colon, so it serves as a prefix that takes further segments rather than as a
     * complete key.
     */
    public static final String ALARM_SILENT_PR = REDIS_KEY_PR + "alarm_selent:";
    public static final String REAL_WARN_RECORD = REDIS_KEY_PR + "real_alarm_record";
    /**
     * Evaluates to 1800, computed in long arithmetic from 30 × 60.
     */
    public static final Long REAL_WARN_RECORD_TIMEOUT = 30 * 60L;
    public static final String ALARM_TYPE_CONFIG = REDIS_KEY_PR + "alarm_type_config";

    public static final String ALARM_LEVEL_CONFIG = REDIS_KEY_PR + "alarm_level_config";

    /**
     * 缓存测点对应的名字
     */
    public static final String ALARM_POINT_NAME = REDIS_KEY_PR + "alarm_point_name";

    public static final String ALARM_NOTIFICATION_CONFIG = REDIS_KEY_PR + "alarm_notification_config";
}

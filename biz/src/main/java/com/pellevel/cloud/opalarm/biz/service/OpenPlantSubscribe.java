/*
 * Bridges OpenPlant alarms onto Redis. subscribe registers a callback with RTDBService, and the
 * callback wraps each alarm row in OPAlarmData and publishes it as JSON on the alarm channel.
 */
package com.pellevel.cloud.opalarm.biz.service;

import com.pellevel.cloud.framework.common.utils.JsonUtils;
import com.pellevel.cloud.framework.redis.service.RedisService;
import com.pellevel.cloud.framework.rtdb.service.RTDBService;
import com.pellevel.cloud.opalarm.base.config.OpenPlantAlarmConstants;
import com.pellevel.cloud.opalarm.biz.model.OPAlarmData;

import java.sql.SQLException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class OpenPlantSubscribe {

    @Autowired
    private RTDBService rtdbService;

    @Autowired
    private RedisService redisService;

    @Autowired
    private WarnRuleService warnRuleService;

    /**
     * Subscribes to the OpenPlant alarms of the rules' nodes (DB.TABLE of their point names) and
     * publishes each row as OPAlarmData JSON on the MQ channel.
     */
    public void subscribe() {
        // The channel name gets the Redis service's prefix, so listeners must subscribe to the
        // same prefixed name.
        String channel = redisService.prefixChannel(OpenPlantAlarmConstants.MQ_MESSAGE_OPALARM);
        // The nodes are read once per call, so rules added later are not covered until subscribe
        // runs again.
        rtdbService.subscribeAlarm(warnRuleService.getNodes(), resultSet -> {
            try {
                // OPAlarmData reads the current row of the result set, which is where the
                // SQLException can come from.
                redisService.convertAndSend(channel, JsonUtils.toJsonStr(new OPAlarmData(resultSet)));
            } catch (SQLException e) {
                // A row that cannot be read is logged and skipped, and the subscription keeps
                // running.
                log.error("读取OpenPlant告警数据失败", e);
            }
        });
    }
}

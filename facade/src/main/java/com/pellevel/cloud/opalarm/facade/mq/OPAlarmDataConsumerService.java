/*
 * Turns alarm data for a point into warn records and sends the configured notifications for them.
 * handlingAlarms drops points that are blank, unregistered or lack a company mapping in Redis. It
 * then either extends the point's cached open record or closes it and opens a new one, and writes
 * the result back to a Redis hash keyed by point. newRecord and updateRecord both read the
 * alarm-type configuration from OPAlarmTypeStore. They call notification once the configured delay
 * has passed, and mark the record notified so later updates do not send again. notification looks
 * up receivers and template settings in Redis and sends through each enabled message channel.
 */
package com.pellevel.cloud.opalarm.facade.mq;

import com.pellevel.cloud.auth.api.UserRestApi;
import com.pellevel.cloud.auth.dto.req.UserListReq;
import com.pellevel.cloud.auth.dto.rsp.UserRsp;
import com.pellevel.cloud.framework.common.context.HeaderContextHolder;
import com.pellevel.cloud.framework.common.domain.rsp.ListRsp;
import com.pellevel.cloud.framework.common.utils.JsonUtils;
import com.pellevel.cloud.framework.redis.service.RedisService;
import com.pellevel.cloud.messagecenter.base.model.request.EmailMessage;
import com.pellevel.cloud.messagecenter.base.model.request.InnerMessage;
import com.pellevel.cloud.messagecenter.base.model.request.KingsoftMessage;
import com.pellevel.cloud.messagecenter.base.model.request.SmsMessage;
import com.pellevel.cloud.messagecenter.base.model.request.WeChatAppMessage;
import com.pellevel.cloud.messagecenter.client.api.RemoteMessageService;
import com.pellevel.cloud.opalarm.base.config.OpenPlantAlarmConstants;
import com.pellevel.cloud.opalarm.base.config.OpenPlantAlarmRedisKey;
import com.pellevel.cloud.opalarm.base.model.AlarmNotificationConfig;
import com.pellevel.cloud.opalarm.base.model.OPAlarmTypeConfig;
import com.pellevel.cloud.opalarm.base.model.enums.OPAlarmType;
import com.pellevel.cloud.opalarm.base.model.response.UserResponse;
import com.pellevel.cloud.opalarm.base.model.response.WarnRecordResponse;
import com.pellevel.cloud.opalarm.biz.entity.WarnRecord;
import com.pellevel.cloud.opalarm.biz.entity.WarnRule;
import com.pellevel.cloud.opalarm.biz.model.OPAlarmData;
import com.pellevel.cloud.opalarm.biz.service.DataSourceUtils;
import com.pellevel.cloud.opalarm.biz.service.WarnRecordService;
import com.pellevel.cloud.opalarm.biz.service.WarnRuleService;
import com.pellevel.cloud.opalarm.biz.store.OPAlarmPointStore;
import com.pellevel.cloud.opalarm.biz.store.OPAlarmTypeStore;
import com.pellevel.cloud.opalarm.facade.model.factory.WarnFactory;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.data.redis.core.BoundHashOperations;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * Spring bean whose collaborators are all supplied through the constructor. The only state kept
 * between calls is in Redis: open records, tenant mapping, silence keys and notification settings.
 */
@Component
public class OPAlarmDataConsumerService {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final WarnRecordService recordService;

    private final WarnRuleService ruleService;

    private final RedisService redisService;

    private final RemoteMessageService messageService;

    private final UserRestApi userService;

    private final WarnFactory warnFactory;

    public OPAlarmDataConsumerService(WarnRecordService recordService, WarnRuleService ruleService, RedisService redisService, RemoteMessageService messageService, UserRestApi userService, WarnFactory warnFactory) {
        this.recordService = recordService;
        this.ruleService = ruleService;
        this.redisService = redisService;
        this.messageService = messageService;
        this.userService = userService;
        this.warnFactory = warnFactory;
    }

    /**
     * <p>
     * OPAlarmData 转 WarnRecord
     * </p>
     *
     * @param alarmData OPAlarmData对象
     */
    public void handlingAlarms(OPAlarmData alarmData) {
        // The JSON dump is built only when debug logging is on, because serialising every incoming
        // message costs time.
        if (logger.isDebugEnabled()) logger.debug(JsonUtils.toJson(alarmData).orElse("OPAlarmData to json error!"));
        String pointGn = alarmData.getPointGn();
        // A blank point name means leftover data for a deleted point, so the message is logged and
        // dropped.
        if (!StringUtils.hasText(pointGn)) {
            logger.warn("已删除未清理的数据，等待清理程序自动清理。");
            return;
        }
        // Points not registered in OPAlarmPointStore are ignored silently.
        if (!OPAlarmPointStore.contains(pointGn)) return;
        // A non-alarm status is still handled, as type NONE, so the end of an alarm closes or
        // updates the open record instead of being lost.
        boolean isAlarm = OPAlarmType.isAlarm(alarmData.getAlarmStatus());
        OPAlarmType alarmType;
        if (isAlarm) {
            // The second argument is whether the point type equals 1; a status that maps to no
            // type for that point is logged and dropped.
            alarmType = OPAlarmType.findByDsValue(alarmData.getAlarmStatus(), alarmData.getPointType() == 1);
            if (alarmType == null) {
                logger.warn("未识别的告警机制：{}", JsonUtils.toJson(alarmData).orElse("OPAlarmData to json error!"));
                return;
            }
        } else {
            alarmType = OPAlarmType.NONE;
        }

        // The ALARM_POINT_NAME hash maps each point name to its company, and the whole hash is
        // read on every call.
        BoundHashOperations<String, String, String> ops = redisService.opsForHash(OpenPlantAlarmRedisKey.ALARM_POINT_NAME);
        Map<String, String> pointGnMap = ops.entries();
        // An empty or missing hash becomes an empty map, so the lookup below yields null and takes
        // the unknown-tenant path instead of failing.
        if (CollectionUtils.isEmpty(pointGnMap)) {
            pointGnMap = new HashMap<>();
        }
        String company = pointGnMap.get(pointGn);
        if (company == null) {
            logger.warn("未识别的租户," + "点" + pointGn);
            return;
        }
        try {
            // The company is set before any record or rule access and cleared in finally, so the
            // next message handled on this thread does not inherit it.
            DataSourceUtils.set(company);
            // REAL_WARN_RECORD holds at most one open record per point name, the one later
            // messages extend.
            BoundHashOperations<String, String, WarnRecord> redisOps = redisService.opsForHash(OpenPlantAlarmRedisKey.REAL_WARN_RECORD);
            WarnRecord cachedRecord = redisOps.get(pointGn);
            // The key is the silent prefix, the point name, a colon and the type name, for example
            // prefix + "P1:NONE" for point P1 with no alarm. While the key exists, data of that
            // type for that point is skipped entirely.
            String alarm_slient_key = OpenPlantAlarmRedisKey.ALARM_SILENT_PR + pointGn + ":" + alarmType.name();
            if (redisService.hasKey(alarm_slient_key)) {
                return;
            }
            WarnRecord record;
            if (Objects.nonNull(cachedRecord)) {
                // Alarm times arrive in seconds and are stored in milliseconds, so 1700000000
                // becomes 1700000000000; the end time and value always move forward, even on a
                // record about to be closed.
                cachedRecord.setStatusEndTime(alarmData.getAlarmUpdateTime() * 1000L);
                cachedRecord.setStatusEndValue(alarmData.getPointValue());
                //如果最新的告警类型与当前告警类型不同,需要结束原来的记录并新建记录
                if (!cachedRecord.getAlarmType().equals(alarmType) || OPAlarmType.LC.equals(alarmType)) {
                    cachedRecord.setFinished(true);
                    // The closed record is saved (which can still send its pending notification)
                    // before the new one is created.
                    updateRecord(cachedRecord);
                    record = newRecord(alarmData, alarmType);
                } else {
                    cachedRecord.setFinished(false);
                    record = updateRecord(cachedRecord);
                }
            } else {
                record = newRecord(alarmData, alarmType);
            }
            // newRecord returns null when the point has no rule. The cache entry is then removed,
            // so the next message starts a fresh record rather than extending a stale one.
            if (record != null) {
                redisOps.put(pointGn, record);
            } else {
                redisOps.delete(pointGn);
            }
        } finally {
            DataSourceUtils.clear();
        }
    }

    /**
     * Builds and saves a new open record from the point's rule and the data's times and value,
     * then notifies according to the alarm type's configuration. Returns null when no rule matches
     * the point.
     */
    private WarnRecord newRecord(OPAlarmData alarmData, OPAlarmType alarmType) {
        WarnRule warnRule = ruleService.findByPointGn(alarmData.getPointGn());
        if (warnRule == null || alarmType == null) {
            logger.error("未匹配的告警测点或类型，测点:{},状态值:{}", alarmData.getPointGn(), alarmData.getAlarmStatus());
            return null;
        }
        boolean noAlarm = OPAlarmType.NONE.equals(alarmType);
        WarnRecord record = new WarnRecord();
        record.setWarnId(warnRule.getId());
        record.setPointCode(warnRule.getPointCode());
        record.setOpenPlantName(alarmData.getPointGn());
        // Alarm time is the first-alarm time, the status begins at the change time, and the status
        // end starts at the update time; all three are converted from seconds to milliseconds.
        record.setAlarmTime(alarmData.getAlarmFirstTime() * 1000L);
        record.setStatusBeginTime(alarmData.getAlarmChangeTime() * 1000L);
        record.setStatusBeginValue(alarmData.getPointValue());
        record.setStatusEndTime(alarmData.getAlarmUpdateTime() * 1000L);
        record.setStatusEndValue(alarmData.getPointValue());
        record.setFinished(Boolean.FALSE);

        record.setAlarmType(alarmType);
        // A NONE record is created already confirmed and marked notified, so updateRecord never
        // tries to notify for it.
        record.setConfirmed(noAlarm);
        record.setNotificationStatus(noAlarm);
        WarnRecord saved = recordService.save(record);
        Map<String, Map<String, OPAlarmTypeConfig>> alarmTypeMap = OPAlarmTypeStore.getAlarmTypeMap();
        // The config is looked up by rule id, then by alarm type name. With no entry or no
        // notification id, the record keeps its initial notification flag and nothing is sent.
        if (alarmTypeMap.containsKey(record.getWarnId())) {
            Map<String, OPAlarmTypeConfig> typeConfig = alarmTypeMap.get(record.getWarnId());
            OPAlarmTypeConfig config = typeConfig.get(record.getAlarmType().name());
            if (config != null && StringUtils.hasText(config.getNotificationId())) {
                try {
                    switch (config.getNotificationType()) {
                        // The record is saved a second time after sending so the notified flag is
                        // persisted.
                        case NOW:
                            notification(warnFactory.toResponse(saved), config.getNotificationId());
                            record.setNotificationStatus(true);
                            saved = recordService.save(record);
                            break;
                        case DELAY:
                            // The delay is configured in minutes and a null delay counts as 0. For
                            // example, 5 gives 300000 ms; if the status began 200000 ms ago,
                            // nothing is sent now and the flag stays false, so updateRecord
                            // retries on a later message for this point.
                            long delay = (config.getNotificationDelay() != null ? config.getNotificationDelay() : 0) * 60 * 1000;
                            long time = System.currentTimeMillis() - record.getStatusBeginTime();
                            if (time >= delay) {
                                notification(warnFactory.toResponse(saved), config.getNotificationId());
                                record.setNotificationStatus(true);
                                saved = recordService.save(record);
                            }
                            break;
                        // Type NONE means no message is wanted, so the record is just marked
                        // notified.
                        case NONE:
                            record.setNotificationStatus(true);
                            saved = recordService.save(record);
                            break;
                    }
                } catch (Exception e) {
                    logger.error("发送消息通知失败！", e);
                }
            }
        }
        return saved;
    }

    /**
     * Saves an existing record on every call, and first tries any notification still pending,
     * using the same rules as newRecord. The time check therefore runs again on each message until
     * the delay has passed.
     */
    private WarnRecord updateRecord(WarnRecord record) {
        // Only records not yet notified are considered, which keeps a message from being sent
        // again on every update.
        if (Boolean.FALSE.equals(record.getNotificationStatus())) {
            Map<String, Map<String, OPAlarmTypeConfig>> alarmTypeMap = OPAlarmTypeStore.getAlarmTypeMap();
            if (alarmTypeMap.containsKey(record.getWarnId())) {
                Map<String, OPAlarmTypeConfig> typeConfig = alarmTypeMap.get(record.getWarnId());
                OPAlarmTypeConfig config = typeConfig.get(record.getAlarmType().name());
                if (config != null && StringUtils.hasText(config.getNotificationId())) {
                    try {
                        switch (config.getNotificationType()) {
                            case NOW:
                                notification(warnFactory.toResponse(record), config.getNotificationId());
                                record.setNotificationStatus(true);
                                break;
                            case DELAY:
                                long delay = (config.getNotificationDelay() != null ? config.getNotificationDelay() : 0) * 60 * 1000;
                                long time = System.currentTimeMillis() - record.getStatusBeginTime();
                                if (time >= delay) {
                                    notification(warnFactory.toResponse(record), config.getNotificationId());
                                    record.setNotificationStatus(true);
                                }
                                break;
                            case NONE:
                                record.setNotificationStatus(true);
                                break;
                        }
                    } catch (Exception e) {
                        // On failure the flag stays false, so the next update for this point tries
                        // again.
                        logger.error("发送消息通知失败！", e);
                    }
                }
            }
        }
        // forceModify is called on every path before saving, whether or not a notification was
        // sent.
        record.forceModify();
        return recordService.save(record);
    }

    @Async
    void notification(WarnRecordResponse recordResponse, String notificationId) {
        BoundHashOperations<String, String, AlarmNotificationConfig> notificationOps =
                redisService.opsForHash(OpenPlantAlarmRedisKey.ALARM_NOTIFICATION_CONFIG);
        Map<String, AlarmNotificationConfig> notificationMap = notificationOps.entries();
        if (notificationMap != null && notificationMap.containsKey(notificationId)) {
            AlarmNotificationConfig notification = notificationMap.get(notificationId);
            // Receivers are stored as one comma-separated string of login ids; "a,b" gives [a, b],
            // and these ids are used to fetch user details and as receivers for in-app messages.
            List<String> loginIds = Arrays.stream(notification.getReceiver().split(",")).toList();
            UserListReq userListReq = new UserListReq();
            userListReq.setLoginIds(loginIds);
            ListRsp<UserRsp> userRspListRsp = userService.list(userListReq);

            List<UserResponse> users = new ArrayList<>();
            if (!ObjectUtils.isEmpty(userRspListRsp.getList())) {
                userRspListRsp.getList().forEach(userRsp -> {
                    UserResponse response = new UserResponse();

                    // The property copy fills fields with matching names, and the explicit sets
                    // then map fields whose names differ, such as phone to mobile and state to
                    // status. Fields not set explicitly, such as wechat, come only from the copy.
                    BeanUtils.copyProperties(userRsp, response);
                    response.setId(userRsp.getId());
                    response.setEmail(userRsp.getEmail());
                    response.setMobile(userRsp.getPhone());
                    response.setUserName(userRsp.getUserName());
                    response.setLoginId(userRsp.getLoginId());
                    response.setStatus(userRsp.getState());

                    users.add(response);
                });
            }

            DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss");
            // The status begin time, in epoch milliseconds, is shown in the server's default time
            // zone.
            LocalDateTime beginTime = LocalDateTime.ofInstant(Instant
                    .ofEpochMilli(recordResponse.getStatusBeginTime()), ZoneId.systemDefault());
            String value = recordResponse.getStatusEndValue();
            try {
                // Numeric values are rounded to five decimals and trailing zeros are removed, so
                // "12.3400000" becomes "12.34" and "3.123456" becomes "3.12346". A non-numeric or
                // null value throws here, is ignored, and is kept unchanged.
                value = new BigDecimal(value).setScale(5, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
            } catch (Exception ignored) {
            }

            // Every channel gets the same template parameters in this fixed insertion order;
            // missing fields become empty strings, so no parameter is null.
            LinkedHashMap<String, String> templateParams = new LinkedHashMap<>();
            templateParams.put("name", Optional.ofNullable(recordResponse.getWarnName()).orElse(""));
            templateParams.put("level", Optional.ofNullable(recordResponse.getLevelName()).orElse(""));
            templateParams.put("type", Optional.ofNullable(recordResponse.getTypeName()).orElse(""));
            templateParams.put("time", Optional.of(dateFormat.format(beginTime)).orElse(""));
            templateParams.put("value", Optional.ofNullable(value).orElse(""));
            templateParams.put("remark", Optional.ofNullable(recordResponse.getWarnDesc()).orElse(""));

            // ObjectUtils.isEmpty is true for a null Boolean, so a channel flag left unset counts
            // as off. In-app messages go to the login ids themselves, not to user details.
            if (!ObjectUtils.isEmpty(notification.getSendMsg()) && notification.getSendMsg() && !loginIds.isEmpty()) {
                InnerMessage msgMessage = new InnerMessage();
                msgMessage.setCode(HeaderContextHolder.getUser().getCompCode());
                msgMessage.setOwner(OpenPlantAlarmConstants.SERVICE_NAME);
                msgMessage.setSender("告警通知");
                msgMessage.setUseTemplate(true);
                msgMessage.setReceivers(loginIds.toArray(new String[0]));
                msgMessage.setCategoryId(notification.getMsgCategoryId());
                msgMessage.setSubCategoryId(notification.getMsgSubCategoryId());
                msgMessage.setTemplateCode(notification.getMsgTemplateCode());
                msgMessage.setTemplateParams(templateParams);
                messageService.sendMsg(msgMessage);
            }
            if (!ObjectUtils.isEmpty(notification.getSendEmail()) && notification.getSendEmail()) {
                // Users without an email address are dropped, and if none remain no email is sent.
                String[] emails = users.stream()
                        .map(UserResponse::getEmail)
                        .filter(StringUtils::hasText)
                        .toArray(String[]::new);
                if (!ObjectUtils.isEmpty(emails)) {
                    EmailMessage emailMessage = new EmailMessage();
                    emailMessage.setCode(HeaderContextHolder.getUser().getCompCode());
                    emailMessage.setOwner(OpenPlantAlarmConstants.SERVICE_NAME);
                    emailMessage.setSender("告警通知");
                    emailMessage.setUseTemplate(true);
                    emailMessage.setTo(emails);
                    emailMessage.setTemplateCode(notification.getEmailTemplateCode());
                    emailMessage.setTemplateParams(templateParams);
                    messageService.sendEmail(emailMessage);
                }
            }
            if (!ObjectUtils.isEmpty(notification.getSendSms()) && notification.getSendSms()) {
                // SMS goes to the mobile field copied from the user's phone, and blank numbers are
                // dropped.
                String[] mobiles = users.stream()
                        .map(UserResponse::getMobile)
                        .filter(StringUtils::hasText)
                        .toArray(String[]::new);
                if (!ObjectUtils.isEmpty(mobiles)) {
                    SmsMessage smsMessage = new SmsMessage();
                    smsMessage.setCode(HeaderContextHolder.getUser().getCompCode());
                    smsMessage.setOwner(OpenPlantAlarmConstants.SERVICE_NAME);
                    smsMessage.setSender("告警通知");
                    smsMessage.setMobiles(mobiles);
                    smsMessage.setTemplateCode(notification.getSmsTemplateCode());
                    smsMessage.setTemplateParams(templateParams);
                    messageService.sendSms(smsMessage);
                }
            }
            if (!ObjectUtils.isEmpty(notification.getSendWeChatApp()) && notification.getSendWeChatApp()) {
                // Only users whose wechat field has text are sent to; if none do, this channel
                // sends nothing.
                String[] wechats = users.stream()
                        .map(UserResponse::getWechat)
                        .filter(StringUtils::hasText)
                        .toArray(String[]::new);
                if (!ObjectUtils.isEmpty(wechats)) {
                    WeChatAppMessage weChatAppMessage = new WeChatAppMessage();
                    weChatAppMessage.setCode(HeaderContextHolder.getUser().getCompCode());
                    weChatAppMessage.setOwner(OpenPlantAlarmConstants.SERVICE_NAME);
                    weChatAppMessage.setSender("告警通知");
                    weChatAppMessage.setToUser(wechats);
                    weChatAppMessage.setUseTemplate(true);
                    weChatAppMessage.setTemplateCode(notification.getWeChatAppTemplateCode());
                    weChatAppMessage.setTemplateParams(templateParams);
                    messageService.sendWeChatApp(weChatAppMessage);
                }
            }
            // This last channel, like in-app messages, addresses the login ids directly and is
            // skipped only when that list is empty.
            if (!ObjectUtils.isEmpty(notification.getSendKingsoft()) && notification.getSendKingsoft()) {
                logger.info("sendKingsoft");
                if (!loginIds.isEmpty()) {
                    KingsoftMessage kingsoftMessage = new KingsoftMessage();
                    kingsoftMessage.setCode(HeaderContextHolder.getUser().getCompCode());
                    kingsoftMessage.setOwner(OpenPlantAlarmConstants.SERVICE_NAME);
                    kingsoftMessage.setSender("告警通知");
                    kingsoftMessage.setUseTemplate(true);
                    kingsoftMessage.setTemplateCode(notification.getKingsoftTemplateCode());
                    kingsoftMessage.setTemplateParams(templateParams);
                    kingsoftMessage.setReceivers(loginIds.toArray(new String[0]));
                    messageService.sendKingsoft(kingsoftMessage);
                }
            }

        }

    }


}

/*
 * Translates rule requests into entities and entities into responses; the alarm-type list is the
 * one nested part. On the way in, each warnInfo becomes an OPAlarmTypeVo with defaults for missing
 * values, and the service serialises the list. On the way out, the service parses the stored form
 * back and each VO becomes a WarnInfoResponse. The service owns that format in both directions, so
 * a change to OPAlarmTypeVo touches both methods.
 */
package com.pellevel.cloud.opalarm.facade.model.factory;

import com.pellevel.cloud.opalarm.base.model.enums.NotificationType;
import com.pellevel.cloud.opalarm.base.model.enums.OPAlarmLevel;
import com.pellevel.cloud.opalarm.base.model.response.WarnInfoResponse;
import com.pellevel.cloud.opalarm.base.model.response.WarnRuleResponse;
import com.pellevel.cloud.opalarm.biz.entity.WarnRule;
import com.pellevel.cloud.opalarm.biz.model.OPAlarmTypeVo;
import com.pellevel.cloud.opalarm.biz.service.WarnRuleService;
import com.pellevel.cloud.opalarm.facade.model.request.WarnRuleRequest;

import java.time.ZoneId;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Maps rule requests and entities; the names that differ (ruleName/name, warnDesc/remark,
 * calculateFormulas/scriptFormulas, calculateType/scriptCalcType, warnVariation/changeAlarmType,
 * warnInfos/alarmTypes) are set by hand, the rest is copied by name.
 */
@Component
@RequiredArgsConstructor
public class WarnRuleFactory {

    /**
     * Used here only to convert the alarm-type list to and from its stored form.
     */
    private final WarnRuleService warnRuleService;

    public WarnRule toDomain(WarnRuleRequest request) {
        WarnRule rule = new WarnRule();
        // The copy runs first, so the explicit sets below, such as the alarmLevel default, win
        // over it.
        BeanUtils.copyProperties(request, rule);
        rule.setName(request.getRuleName());
        rule.setRemark(request.getWarnDesc());
        rule.setScriptFormulas(request.getCalculateFormulas());
        rule.setScriptCalcType(request.getCalculateType());
        rule.setChangeAlarmType(request.getWarnVariation());
        // A missing level becomes OPAlarmLevel.NONE, never null.
        rule.setAlarmLevel(Optional.ofNullable(request.getAlarmLevel()).orElse(OPAlarmLevel.NONE));
        // The VO list and its JSON form are both set, as the Excel import does.
        List<OPAlarmTypeVo> vos = Optional.ofNullable(request.getWarnInfos()).orElse(List.of()).stream().map(info -> {
            // Each info becomes one VO, in the same order; a null warnInfos list gives an empty
            // one.
            OPAlarmTypeVo vo = new OPAlarmTypeVo();
            vo.setType(info.getAlarmType());
            // A null enabled flag counts as disabled.
            vo.setEnabled(Boolean.TRUE.equals(info.getEnabled()));
            // A blank colour falls back to the type's default colour, so alarmType must be set.
            vo.setColor(StringUtils.hasText(info.getAlarmTypeColor()) ? info.getAlarmTypeColor() : info.getAlarmType().getColor());
            // The limit is kept as text: 85 gives "85.0", and a missing limit gives "0.0".
            vo.setLimit(Double.toString(Optional.ofNullable(info.getAlarmTypeLimit()).orElse(0D)));
            // A missing notification type becomes NONE; delay and notification id pass through as
            // they are, null included.
            vo.setNotificationType(Optional.ofNullable(info.getNotificationType()).orElse(NotificationType.NONE));
            vo.setNotificationDelay(info.getNotificationDelay());
            vo.setNotificationId(info.getNotificationId());
            return vo;
        }).toList();
        rule.setAlarmTypeVos(vos);
        // Built from the VO list set just above, so the two forms agree.
        rule.setAlarmTypes(warnRuleService.alarmTypesToJson(vos));
        return rule;
    }

    public WarnRuleResponse toResponse(WarnRule rule) {
        WarnRuleResponse response = new WarnRuleResponse();
        BeanUtils.copyProperties(rule, response);
        response.setRuleName(rule.getName());
        response.setWarnDesc(rule.getRemark());
        response.setCalculateFormulas(rule.getScriptFormulas());
        response.setCalculateType(rule.getScriptCalcType());
        response.setWarnVariation(rule.getChangeAlarmType());
        // The value type's name, so the edit form can post it back as it is.
        response.setPointType(rule.getPointType() == null ? null : rule.getPointType().name());
        // Without a level, none of the three level fields is set here.
        if (rule.getAlarmLevel() != null) {
            // name() is the constant name, such as "RED", which a request can post back; getName
            // and getColor are display values.
            response.setAlarmLevel(rule.getAlarmLevel().name());
            response.setLevelName(rule.getAlarmLevel().getName());
            response.setLevelColor(rule.getAlarmLevel().getColor());
        }
        if (rule.getCreateDate() != null) {
            // Epoch milliseconds in the JVM default zone, converted the same way as knowledge
            // entries.
            response.setCreateDate(rule.getCreateDate().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        }
        // Read from the stored JSON: the VO list is transient and empty after loading.
        response.setWarnInfos(warnRuleService.jsonToAlarmTypes(rule).stream().map(vo -> {
            WarnInfoResponse info = new WarnInfoResponse();
            info.setEnabled(vo.getEnabled());
            // The type is read without a null check, so every stored entry needs one.
            info.setAlarmType(vo.getType().name());
            // The declaration position in OPAlarmType, so reordering its constants changes the
            // order clients see.
            info.setAlarmTypeOrder(vo.getType().ordinal());
            info.setAlarmTypeName(vo.getType().getName());
            info.setAlarmTypeColor(vo.getColor());
            // The stored text is parsed back, "85.0" giving 85.0; text that is not a number throws
            // NumberFormatException.
            info.setAlarmTypeLimit(Double.valueOf(vo.getLimit()));
            info.setNotificationType(vo.getNotificationType());
            info.setNotificationDelay(vo.getNotificationDelay());
            info.setNotificationId(vo.getNotificationId());
            return info;
        }).toList());
        return response;
    }
}

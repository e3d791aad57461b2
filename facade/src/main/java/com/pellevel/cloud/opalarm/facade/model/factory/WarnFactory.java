/*
 * Builds an alarm record response in steps. It copies the record by property name, then fills the
 * rule and level fields from the level entry for the record's warn id. It then sets the alarm
 * type's name and colour, preferring the rule's own type config over the enum's defaults. A
 * confirmed record that has a duration also gets it as readable text.
 */
package com.pellevel.cloud.opalarm.facade.model.factory;

import com.pellevel.cloud.opalarm.base.model.OPAlarmLevelConfig;
import com.pellevel.cloud.opalarm.base.model.OPAlarmTypeConfig;
import com.pellevel.cloud.opalarm.base.model.response.WarnRecordResponse;
import com.pellevel.cloud.opalarm.biz.entity.WarnRecord;
import com.pellevel.cloud.opalarm.biz.store.OPAlarmLevelStore;
import com.pellevel.cloud.opalarm.biz.store.OPAlarmTypeStore;

import java.util.Map;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Component;

/**
 * Maps alarm records. The rule fields and the type's name and colour come from the in-memory
 * stores, not from the database or the request, so this also works on the MQ threads.
 */
@Component
public class WarnFactory {

    public WarnRecordResponse toResponse(WarnRecord record) {
        WarnRecordResponse response = new WarnRecordResponse();
        BeanUtils.copyProperties(record, response);
        // A warn id that is absent from the level store leaves these fields as the property copy
        // set them.
        OPAlarmLevelConfig level = OPAlarmLevelStore.getAlarmLevelMap().get(record.getWarnId());
        if (level != null) {
            response.setWarnName(level.getRuleName());
            response.setWarnDesc(level.getRuleDesc());
            response.setWarnCategory(level.getRuleCategory());
            response.setWarnTags(level.getRuleTags());
            response.setLevelIndex(level.getLevelIndex());
            response.setLevelName(level.getLevelName());
            response.setLevelColor(level.getLevelColor());
        }
        if (record.getAlarmType() != null) {
            // Keyed first by warn id, then by the type's constant name; a missing rule or type
            // falls back to the enum's own name and colour.
            Map<String, OPAlarmTypeConfig> types = OPAlarmTypeStore.getAlarmTypeMap().get(record.getWarnId());
            OPAlarmTypeConfig type = types == null ? null : types.get(record.getAlarmType().name());
            response.setTypeName(type != null ? type.getName() : record.getAlarmType().getName());
            response.setTypeColor(type != null ? type.getColor() : record.getAlarmType().getColor());
        }
        // Boolean.TRUE.equals treats a null confirmed flag as not confirmed.
        if (Boolean.TRUE.equals(record.getConfirmed()) && record.getConfirmDuration() != null) {
            long s = record.getConfirmDuration();
            // Seconds become text: 3725 gives 1小时2分5秒, 125 gives 2分5秒 and 45 gives 45秒. Once hours
            // are shown, minutes are too, so 3600 gives 1小时0分0秒.
            response.setPrettyConfirmDuration((s >= 3600 ? s / 3600 + "小时" : "") + (s >= 60 ? s % 3600 / 60 + "分" : "") + s % 60 + "秒");
        }
        return response;
    }
}

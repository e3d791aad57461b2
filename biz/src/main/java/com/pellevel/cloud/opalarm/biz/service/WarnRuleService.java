package com.pellevel.cloud.opalarm.biz.service;

import com.pellevel.cloud.framework.jpa.service.BaseService;
import com.pellevel.cloud.opalarm.base.model.response.WarnDataSyncResponse;
import com.pellevel.cloud.opalarm.biz.entity.WarnRule;
import com.pellevel.cloud.opalarm.biz.model.OPAlarmTypeVo;
import com.pellevel.cloud.opalarm.biz.model.request.RelationPoint;

import java.util.Collection;
import java.util.List;

public interface WarnRuleService extends BaseService<WarnRule, String> {

    WarnRule saveOrUpdate(WarnRule warnRule, Collection<String> knowledges, Collection<RelationPoint> relationPoints);

    boolean updateState(String ruleId, Boolean enabled);

    WarnRule findByPointGn(String pointGn);

    List<WarnDataSyncResponse> dataSynchronize();

    /**
     * The distinct "DB.TABLE" nodes of the rules' real-time points.
     */
    List<String> getNodes();

    /**
     * Refills the Redis caches of rule points, levels and alarm types from every company's rules.
     */
    void cacheReload();

    /**
     * The rule's alarm type settings parsed from its alarmTypes JSON; empty when there is none.
     */
    List<OPAlarmTypeVo> jsonToAlarmTypes(WarnRule rule);

    String alarmTypesToJson(List<OPAlarmTypeVo> alarmTypeVos);
}

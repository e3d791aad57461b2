/*
 * Service for the point relations of rules, adding to the base CRUD a lookup of every relation
 * under a master rule id.
 */
package com.pellevel.cloud.opalarm.biz.service;

import com.pellevel.cloud.framework.jpa.service.BaseService;
import com.pellevel.cloud.opalarm.biz.entity.WarnRulePointRelation;

import java.io.Serializable;
import java.util.List;

public interface WarnRulePointRelationService extends BaseService<WarnRulePointRelation, Serializable> {

    List<WarnRulePointRelation> findAllByMasterWarnId(String masterWarnId);
}

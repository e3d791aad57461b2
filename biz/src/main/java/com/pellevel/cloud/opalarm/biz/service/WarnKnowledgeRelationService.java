package com.pellevel.cloud.opalarm.biz.service;

import com.pellevel.cloud.framework.jpa.service.BaseService;
import com.pellevel.cloud.opalarm.biz.entity.WarnKnowledgeRelation;

import java.util.List;

public interface WarnKnowledgeRelationService extends BaseService<WarnKnowledgeRelation, String> {

    /**
     * The rule's knowledge links, as a mutable list.
     */
    List<WarnKnowledgeRelation> findAllByWarnId(String warnId);
}

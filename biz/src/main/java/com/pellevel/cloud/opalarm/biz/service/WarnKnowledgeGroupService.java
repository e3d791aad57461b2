package com.pellevel.cloud.opalarm.biz.service;

import com.pellevel.cloud.framework.jpa.service.BaseService;
import com.pellevel.cloud.opalarm.biz.entity.WarnKnowledgeGroup;

import java.util.Optional;

public interface WarnKnowledgeGroupService extends BaseService<WarnKnowledgeGroup, String> {

    /**
     * The group with its parent loaded in the same query.
     */
    Optional<WarnKnowledgeGroup> findByIdFetchParent(String id);
}

/*
 * Knowledge relation service built on BaseServiceImpl. It adds a per-rule lookup of links, backed
 * by the repository's derived findAllByWarnId query.
 */
package com.pellevel.cloud.opalarm.biz.service.impl;

import com.pellevel.cloud.framework.jpa.service.impl.BaseServiceImpl;
import com.pellevel.cloud.opalarm.biz.entity.WarnKnowledgeRelation;
import com.pellevel.cloud.opalarm.biz.repository.WarnKnowledgeRelationRepository;
import com.pellevel.cloud.opalarm.biz.service.WarnKnowledgeRelationService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WarnKnowledgeRelationServiceImpl extends BaseServiceImpl<WarnKnowledgeRelation, String> implements WarnKnowledgeRelationService {

    @Autowired
    private WarnKnowledgeRelationRepository repository;

    @Override
    public List<WarnKnowledgeRelation> findAllByWarnId(String warnId) {
        // Copied, since callers sort the list in place.
        return new ArrayList<>(repository.findAllByWarnId(warnId));
    }
}

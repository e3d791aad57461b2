/*
 * Spring service for rule–point relation entities; it inherits generic operations from
 * BaseServiceImpl with a Serializable id type and adds one lookup by master warn id.
 */
package com.pellevel.cloud.opalarm.biz.service.impl;

import com.pellevel.cloud.framework.jpa.service.impl.BaseServiceImpl;
import com.pellevel.cloud.opalarm.biz.entity.WarnRulePointRelation;
import com.pellevel.cloud.opalarm.biz.repository.WarnRulePointRelationRepository;
import com.pellevel.cloud.opalarm.biz.service.WarnRulePointRelationService;

import java.io.Serializable;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WarnRulePointRelationServiceImpl extends BaseServiceImpl<WarnRulePointRelation, Serializable> implements WarnRulePointRelationService {

    @Autowired
    private WarnRulePointRelationRepository warnRulePointRelationRepository;

    @Override
    public List<WarnRulePointRelation> findAllByMasterWarnId(String masterWarnId) {
        // Returns every relation with the given master warn id straight from the repository, with
        // no filtering or caching added here.
        return warnRulePointRelationRepository.findAllByMasterWarnId(masterWarnId);
    }
}

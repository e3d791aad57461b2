/*
 * Knowledge group service built on BaseServiceImpl's CRUD. It adds a lookup that loads a group and
 * its parent in one query through the repository's entity graph.
 */
package com.pellevel.cloud.opalarm.biz.service.impl;

import com.pellevel.cloud.framework.jpa.service.impl.BaseServiceImpl;
import com.pellevel.cloud.opalarm.biz.entity.WarnKnowledgeGroup;
import com.pellevel.cloud.opalarm.biz.repository.WarnKnowledgeGroupRepository;
import com.pellevel.cloud.opalarm.biz.service.WarnKnowledgeGroupService;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WarnKnowledgeGroupServiceImpl extends BaseServiceImpl<WarnKnowledgeGroup, String> implements WarnKnowledgeGroupService {

    @Autowired
    private WarnKnowledgeGroupRepository repository;

    @Override
    public Optional<WarnKnowledgeGroup> findByIdFetchParent(String id) {
        // Empty Optional when no group has the id; a root group comes back with a null parent.
        return repository.findWithParentById(id);
    }
}

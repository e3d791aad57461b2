package com.pellevel.cloud.opalarm.biz.service.impl;

import com.pellevel.cloud.framework.common.exception.BaseException;
import com.pellevel.cloud.framework.jpa.service.impl.BaseServiceImpl;
import com.pellevel.cloud.opalarm.biz.entity.WarnKnowledgeEntity;
import com.pellevel.cloud.opalarm.biz.entity.WarnKnowledgeGroup;
import com.pellevel.cloud.opalarm.biz.repository.WarnKnowledgeGroupRepository;
import com.pellevel.cloud.opalarm.biz.repository.WarnKnowledgeRepository;
import com.pellevel.cloud.opalarm.biz.service.WarnKnowledgeService;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class WarnKnowledgeServiceImpl extends BaseServiceImpl<WarnKnowledgeEntity, String> implements WarnKnowledgeService {

    @Autowired
    private WarnKnowledgeRepository repository;

    @Autowired
    private WarnKnowledgeGroupRepository groupRepository;

    /**
     * The rule page writes the entries with their groups and the groups' parents after the session
     * has closed, so these are loaded here, one query for each level of groups. A group that is
     * gone stays unloaded, and the other pages, which write no groups, still answer.
     */
    @Override
    @Transactional(readOnly = true)
    public Page<WarnKnowledgeEntity> findAll(Specification<WarnKnowledgeEntity> spec, Pageable pageable) {
        Page<WarnKnowledgeEntity> page = super.findAll(spec, pageable);
        List<WarnKnowledgeGroup> groups = page.map(WarnKnowledgeEntity::getGroup).getContent();
        while (!groups.isEmpty()) {
            Set<String> ids = groups.stream().filter(Objects::nonNull).map(WarnKnowledgeGroup::getId).collect(Collectors.toSet());
            groups = groupRepository.findAllById(ids).stream().map(WarnKnowledgeGroup::getParent).toList();
        }
        return page;
    }

    @Override
    public WarnKnowledgeEntity add(WarnKnowledgeEntity entity) {
        // The encode is the key that rules and clients look entries up by, so it must stay unique.
        if (repository.existsByKnowledgeEncode(entity.getKnowledgeEncode())) {
            throw new BaseException("已存在的知识库编码");
        }
        return repository.save(entity);
    }

    @Override
    public WarnKnowledgeEntity update(WarnKnowledgeEntity entity) {
        return repository.save(entity);
    }

    @Override
    public void delete(String encode) {
        repository.deleteAllByKnowledgeEncodeIn(List.of(encode));
    }

    @Override
    public void batchDelete(Collection<String> encodes) {
        repository.deleteAllByKnowledgeEncodeIn(encodes);
    }

    @Override
    public WarnKnowledgeEntity findByEncode(String encode) {
        return repository.findByKnowledgeEncode(encode);
    }

    @Override
    public List<WarnKnowledgeEntity> findByEncodes(Collection<String> encodes) {
        return repository.findAllByKnowledgeEncodeIn(encodes);
    }
}

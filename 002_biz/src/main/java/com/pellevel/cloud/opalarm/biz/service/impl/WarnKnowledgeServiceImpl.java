package com.pellevel.cloud.opalarm.biz.service.impl;

import com.pellevel.cloud.framework.common.exception.BaseException;
import com.pellevel.cloud.framework.jpa.service.impl.BaseServiceImpl;
import com.pellevel.cloud.opalarm.biz.entity.WarnKnowledgeEntity;
import com.pellevel.cloud.opalarm.biz.repository.WarnKnowledgeRepository;
import com.pellevel.cloud.opalarm.biz.service.WarnKnowledgeService;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WarnKnowledgeServiceImpl extends BaseServiceImpl<WarnKnowledgeEntity, String> implements WarnKnowledgeService {

    @Autowired
    private WarnKnowledgeRepository repository;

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

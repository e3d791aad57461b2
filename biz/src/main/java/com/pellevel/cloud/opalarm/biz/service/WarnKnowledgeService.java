package com.pellevel.cloud.opalarm.biz.service;

import com.pellevel.cloud.framework.jpa.service.BaseService;
import com.pellevel.cloud.opalarm.biz.entity.WarnKnowledgeEntity;

import java.util.Collection;
import java.util.List;

public interface WarnKnowledgeService extends BaseService<WarnKnowledgeEntity, String> {

    /**
     * Saves a new entry; its encode must not be in use yet.
     */
    WarnKnowledgeEntity add(WarnKnowledgeEntity entity);

    WarnKnowledgeEntity update(WarnKnowledgeEntity entity);

    /**
     * Deletes the entry with this encode (not id).
     */
    void delete(String encode);

    void batchDelete(Collection<String> encodes);

    /**
     * The entry with exactly this encode, or null.
     */
    WarnKnowledgeEntity findByEncode(String encode);

    List<WarnKnowledgeEntity> findByEncodes(Collection<String> encodes);
}

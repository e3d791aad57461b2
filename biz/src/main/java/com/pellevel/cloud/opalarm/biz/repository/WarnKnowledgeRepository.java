/*
 * Spring Data JPA repository for knowledge entries, addressed by their knowledgeEncode rather than
 * their id: single and bulk lookup, an existence check and bulk delete.
 */
package com.pellevel.cloud.opalarm.biz.repository;

import com.pellevel.cloud.opalarm.biz.entity.WarnKnowledgeEntity;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.transaction.annotation.Transactional;

public interface WarnKnowledgeRepository extends JpaRepository<WarnKnowledgeEntity, String>, JpaSpecificationExecutor<WarnKnowledgeEntity> {

    /**
     * Returns null, not an exception, when no entry has this encode.
     */
    WarnKnowledgeEntity findByKnowledgeEncode(String knowledgeEncode);

    List<WarnKnowledgeEntity> findAllByKnowledgeEncodeIn(Collection<String> knowledgeEncodes);

    boolean existsByKnowledgeEncode(String knowledgeEncode);

    /**
     * Transactional, so the derived bulk delete, which loads and then removes each match, also
     * runs for callers without a transaction.
     */
    @Transactional
    void deleteAllByKnowledgeEncodeIn(Collection<String> knowledgeEncodes);
}

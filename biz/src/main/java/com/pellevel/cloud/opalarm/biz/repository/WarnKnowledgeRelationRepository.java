/*
 * Spring Data JPA repository for the links between rules and knowledge entries, looked up and
 * removed by the rule's warnId.
 */
package com.pellevel.cloud.opalarm.biz.repository;

import com.pellevel.cloud.opalarm.biz.entity.WarnKnowledgeRelation;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.transaction.annotation.Transactional;

public interface WarnKnowledgeRelationRepository extends JpaRepository<WarnKnowledgeRelation, String>, JpaSpecificationExecutor<WarnKnowledgeRelation> {

    List<WarnKnowledgeRelation> findAllByWarnId(String warnId);

    /**
     * Derived deletes need a transaction, and this annotation lets callers that have none invoke
     * it.
     */
    @Transactional
    void deleteAllByWarnId(String warnId);
}

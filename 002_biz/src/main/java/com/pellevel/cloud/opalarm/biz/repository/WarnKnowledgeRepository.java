package com.pellevel.cloud.opalarm.biz.repository;

import com.pellevel.cloud.opalarm.biz.entity.WarnKnowledgeEntity;

import java.util.Collection;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.transaction.annotation.Transactional;

public interface WarnKnowledgeRepository extends JpaRepository<WarnKnowledgeEntity, String>, JpaSpecificationExecutor<WarnKnowledgeEntity> {

    /** The page is written out as entities after the session has closed, so it comes with its groups. */
    @Override
    @EntityGraph(attributePaths = "group", type = EntityGraph.EntityGraphType.LOAD)
    Page<WarnKnowledgeEntity> findAll(Specification<WarnKnowledgeEntity> spec, Pageable pageable);

    WarnKnowledgeEntity findByKnowledgeEncode(String knowledgeEncode);

    List<WarnKnowledgeEntity> findAllByKnowledgeEncodeIn(Collection<String> knowledgeEncodes);

    boolean existsByKnowledgeEncode(String knowledgeEncode);

    @Transactional
    void deleteAllByKnowledgeEncodeIn(Collection<String> knowledgeEncodes);
}

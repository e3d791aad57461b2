/*
 * Spring Data JPA repository for knowledge groups, with specification queries and one finder that
 * loads a group together with its parent.
 */
package com.pellevel.cloud.opalarm.biz.repository;

import com.pellevel.cloud.opalarm.biz.entity.WarnKnowledgeGroup;

import java.util.Optional;

import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface WarnKnowledgeGroupRepository extends JpaRepository<WarnKnowledgeGroup, String>, JpaSpecificationExecutor<WarnKnowledgeGroup> {

    /**
     * The entity graph joins the lazy parent into the same select, so it can be read after the
     * persistence session has closed.
     */
    @EntityGraph(attributePaths = "parent")
    Optional<WarnKnowledgeGroup> findWithParentById(String id);
}

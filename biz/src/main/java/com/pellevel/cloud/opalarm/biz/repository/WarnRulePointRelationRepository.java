/*
 * Spring Data JPA repository for the point relations under a master rule, listed and removed by
 * masterWarnId.
 */
package com.pellevel.cloud.opalarm.biz.repository;

import com.pellevel.cloud.opalarm.biz.entity.WarnRulePointRelation;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.transaction.annotation.Transactional;

public interface WarnRulePointRelationRepository extends JpaRepository<WarnRulePointRelation, String>, JpaSpecificationExecutor<WarnRulePointRelation> {

    List<WarnRulePointRelation> findAllByMasterWarnId(String masterWarnId);

    /**
     * Transactional so the derived delete, which loads and then removes each relation, can run
     * without a caller transaction.
     */
    @Transactional
    void deleteAllByMasterWarnId(String masterWarnId);
}

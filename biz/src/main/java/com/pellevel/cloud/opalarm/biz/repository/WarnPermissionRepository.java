/*
 * Spring Data JPA repository for rule-to-role grants. It deletes a rule's grants and maps in both
 * directions between rule ids and role ids with JPQL projections.
 */
package com.pellevel.cloud.opalarm.biz.repository;

import com.pellevel.cloud.opalarm.biz.entity.WarnPermission;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public interface WarnPermissionRepository extends JpaRepository<WarnPermission, String>, JpaSpecificationExecutor<WarnPermission> {

    @Transactional
    void deleteAllByWarnRuleId(String warnRuleId);

    /**
     * distinct makes a rule granted to several of the given roles appear once.
     */
    @Query("select distinct p.warnRuleId from WarnPermission p where p.roleId in ?1")
    List<String> findWarnRuleIdsByRoleIds(Collection<String> roleIds);

    /**
     * Returned as a Set, so duplicate grant rows for the same role collapse into one.
     */
    @Query("select p.roleId from WarnPermission p where p.warnRuleId = ?1")
    Set<String> findRoleIdsByWarnRuleId(String warnRuleId);
}

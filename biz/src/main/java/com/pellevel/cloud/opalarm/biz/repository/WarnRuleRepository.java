/*
 * Spring Data JPA repository for alarm rules, with single-result finders by name, point code and
 * real-time point name.
 */
package com.pellevel.cloud.opalarm.biz.repository;

import com.pellevel.cloud.opalarm.biz.entity.WarnRule;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

public interface WarnRuleRepository extends JpaRepository<WarnRule, String>, JpaSpecificationExecutor<WarnRule> {

    WarnRule findByName(String name);

    /**
     * Matches a rule with this name other than the one whose id is given.
     */
    WarnRule findByNameAndIdNot(String name, String id);

    WarnRule findByPointCode(String pointCode);

    WarnRule findByPointCodeAndIdNot(String pointCode, String id);

    /**
     * findTop returns the first match only, so several rules sharing one GN raise no error.
     */
    WarnRule findTopByPointGn(String pointGn);

    /**
     * The real-time point names (GN) of all rules that have one.
     */
    @Query("select r.pointGn from WarnRule r where r.pointGn is not null")
    List<String> findOpenPlantName();
}

/*
 * Spring Data JPA repository for alarm records. It looks up records by finished state, counts the
 * active ones, bulk-confirms a rule's history and deletes all records of a rule.
 */
package com.pellevel.cloud.opalarm.biz.repository;

import com.pellevel.cloud.opalarm.biz.entity.WarnRecord;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public interface WarnRecordRepository extends JpaRepository<WarnRecord, String>, JpaSpecificationExecutor<WarnRecord> {

    /**
     * Spring Data turns a null argument into a finished is null condition instead of matching
     * false.
     */
    List<WarnRecord> findAllByFinished(Boolean finished);

    /**
     * Matches finished = false only, so records whose finished is null are not counted.
     */
    Long countByFinishedFalse();

    /**
     * Confirms a rule's finished (history) records that are not confirmed yet, and returns their
     * count. Unfinished records are left to confirm/confirmAll.
     */
    @Transactional
    @Modifying(clearAutomatically = true)
    @Query("update WarnRecord r set r.confirmed = ?1, r.confirmBy = ?2, r.confirmTime = ?3, "
            + "r.confirmDuration = (?3 - r.statusBeginTime) / 1000, r.confirmInfo = ?5 "
            + "where r.warnId = ?4 and r.finished = true and (r.confirmed = false or r.confirmed is null)")
    int confirmHistory(Boolean confirmed, String confirmBy, Long confirmTime, String warnId, String confirmInfo);

    /**
     * Transactional so the derived delete, which loads each record before removing it, can run
     * without a caller transaction.
     */
    @Transactional
    void deleteAllByWarnId(String warnId);
}

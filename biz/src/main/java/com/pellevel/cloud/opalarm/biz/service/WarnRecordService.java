/*
 * Service contract for alarm records. It covers queries by specification, confirmation of single
 * and several live records, and confirmation of history records one at a time or for a whole rule.
 * It also offers lookups and counts of live records and a reload of the Redis record cache.
 */
package com.pellevel.cloud.opalarm.biz.service;

import com.pellevel.cloud.framework.jpa.service.BaseService;
import com.pellevel.cloud.opalarm.biz.entity.WarnRecord;

import java.util.Collection;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.lang.Nullable;

public interface WarnRecordService extends BaseService<WarnRecord, String> {

    /**
     * spec is marked nullable, so implementations must accept a call without a filter.
     */
    Page<WarnRecord> page(@Nullable Specification<WarnRecord> spec, Pageable pageable);

    Page<WarnRecord> slice(@Nullable Specification<WarnRecord> spec, Pageable pageable);

    void confirm(WarnRecord warnRecord);

    void confirmAll(Collection<WarnRecord> records, String confirmInfo, String username, Integer delay);

    void historyConfirm(WarnRecord warnRecord);

    int historyConfirmAll(String warnId, String confirmInfo, String username);

    List<WarnRecord> findRealRecords();

    Long countByFinishedFalse();

    /**
     * Refills the Redis hash of real-time alarm records from every company's unfinished records.
     */
    void cacheReload();
}

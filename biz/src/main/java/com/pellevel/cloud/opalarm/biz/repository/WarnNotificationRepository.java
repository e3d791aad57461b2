/*
 * Spring Data JPA repository for notification settings, offering only the inherited CRUD, paging
 * and specification queries.
 */
package com.pellevel.cloud.opalarm.biz.repository;

import com.pellevel.cloud.opalarm.biz.entity.WarnNotification;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface WarnNotificationRepository extends JpaRepository<WarnNotification, String>, JpaSpecificationExecutor<WarnNotification> {
}

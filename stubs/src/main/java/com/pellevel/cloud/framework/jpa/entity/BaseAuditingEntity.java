// Stand-in for the framework's auditing entity: create/modify dates and the soft-delete flag.
package com.pellevel.cloud.framework.jpa.entity;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import lombok.Getter;
import lombok.Setter;

import java.time.LocalDateTime;

@MappedSuperclass
@Getter
@Setter
public abstract class BaseAuditingEntity extends BaseEntity {

    /** Not updatable: an edit that copies a null createDate onto a stored entity keeps the stored value. */
    @Column(name = "create_date", updatable = false)
    private LocalDateTime createDate;

    @Column(name = "modify_date")
    private LocalDateTime modifyDate;

    @Column(name = "deleted")
    private Boolean deleted = false;

    public void forceModify() {
        modifyDate = LocalDateTime.now();
    }

    @PrePersist
    protected void onCreate() {
        if (createDate == null) {
            createDate = LocalDateTime.now();
        }
        modifyDate = LocalDateTime.now();
    }

    @PreUpdate
    protected void onUpdate() {
        modifyDate = LocalDateTime.now();
    }
}

package com.pellevel.cloud.opalarm.biz.service;

import com.pellevel.cloud.framework.jpa.service.BaseService;
import com.pellevel.cloud.opalarm.biz.entity.WarnNotification;

public interface WarnNotificationService extends BaseService<WarnNotification, String> {

    /**
     * Refills the Redis hash of notification configs from every company's notifications.
     */
    void cacheReload();
}

package com.pellevel.cloud.opalarm.biz.service;

import com.pellevel.cloud.framework.common.context.HeaderContextHolder;
import com.pellevel.cloud.framework.common.domain.base.BaseUser;

/**
 * Sets the tenant of the current thread: the company code in the HeaderContextHolder user, which
 * EntityManagerFactoryRegistry reads. Used on threads that serve no request.
 */
public class DataSourceUtils {

    private DataSourceUtils() {
    }

    public static void set(String compCode) {
        BaseUser user = HeaderContextHolder.getUser();
        if (user == null) {
            user = new BaseUser();
            HeaderContextHolder.setUser(user);
        }
        user.setCompCode(compCode);
    }

    public static void clear() {
        HeaderContextHolder.clear();
    }
}

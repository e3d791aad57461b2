// Stand-in for the framework's header context: the current thread's user.
package com.pellevel.cloud.framework.common.context;

import com.pellevel.cloud.framework.common.domain.base.BaseUser;

public class HeaderContextHolder {

    private static final ThreadLocal<BaseUser> USER = new ThreadLocal<>();

    public static BaseUser getUser() {
        return USER.get();
    }

    public static void setUser(BaseUser user) {
        USER.set(user);
    }

    public static void clear() {
        USER.remove();
    }
}

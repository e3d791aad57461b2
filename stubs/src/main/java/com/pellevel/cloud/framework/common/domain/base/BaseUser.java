// Stand-in for the framework's request user (filled from the gateway's headers).
package com.pellevel.cloud.framework.common.domain.base;

import lombok.Data;

@Data
public class BaseUser {
    private String compCode;
    private String loginId;
    private String userName;
    private Boolean admin = false;

    public Boolean getAdmin() {
        return Boolean.TRUE.equals(admin);
    }
}

// Stand-in for the auth service's user response.
package com.pellevel.cloud.auth.dto.rsp;

import lombok.Data;

@Data
public class UserRsp {
    private String id;
    private String loginId;
    private String userName;
    private String state;
    private String email;
    private String phone;
    private String wechat;
}

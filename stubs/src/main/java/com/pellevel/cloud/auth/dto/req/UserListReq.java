// Stand-in for the auth service's user list request: users by login id.
package com.pellevel.cloud.auth.dto.req;

import lombok.Data;

import java.util.List;

@Data
public class UserListReq {
    private List<String> loginIds;
}

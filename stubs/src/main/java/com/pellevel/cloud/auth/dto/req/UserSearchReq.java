// Stand-in for the auth service's user search request: filters and a 1-based page.
package com.pellevel.cloud.auth.dto.req;

import lombok.Data;

@Data
public class UserSearchReq {
    private String loginId;
    private String userName;
    private Integer page;
    private Integer size;
    private String attr;
    private String sort;
}

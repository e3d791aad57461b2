// Stand-in for the auth service's user API (a remote client); answered by UserRestApiStub.
package com.pellevel.cloud.auth.api;

import com.pellevel.cloud.auth.dto.req.UserListReq;
import com.pellevel.cloud.auth.dto.req.UserSearchReq;
import com.pellevel.cloud.auth.dto.rsp.UserRsp;
import com.pellevel.cloud.framework.common.domain.rsp.ListRsp;
import com.pellevel.cloud.framework.common.domain.rsp.PageRsp;

public interface UserRestApi {

    PageRsp<UserRsp> page(String tenantCode, UserSearchReq req);

    ListRsp<UserRsp> list(UserListReq req);
}

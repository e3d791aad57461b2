// Stand-in for the system service's role API (a remote client); answered by RoleRestApiStub.
package com.pellevel.cloud.system.api;

import com.pellevel.cloud.framework.common.domain.rsp.ListRsp;
import com.pellevel.cloud.system.dto.rsp.RoleRsp;

public interface RoleRestApi {

    ListRsp<RoleRsp> list();

    ListRsp<RoleRsp> listByUser(String loginId, String compCode);
}

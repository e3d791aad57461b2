// Stand-in for the system service's role API: the roles of the directory file and their members.
package com.pellevel.cloud.system.stub;

import com.pellevel.cloud.auth.stub.Directory;
import com.pellevel.cloud.framework.common.domain.rsp.ListRsp;
import com.pellevel.cloud.system.api.RoleRestApi;
import com.pellevel.cloud.system.dto.rsp.RoleRsp;
import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class RoleRestApiStub implements RoleRestApi {

    private final Directory directory;

    /**
     * Roles of the calling company (every company outside a request).
     */
    @Override
    public ListRsp<RoleRsp> list() {
        return new ListRsp<>(directory.roles(Directory.currentTenant()).toList());
    }

    @Override
    public ListRsp<RoleRsp> listByUser(String loginId, String compCode) {
        return new ListRsp<>(directory.roles(compCode).filter(r -> r.getMembers().contains(loginId)).toList());
    }
}

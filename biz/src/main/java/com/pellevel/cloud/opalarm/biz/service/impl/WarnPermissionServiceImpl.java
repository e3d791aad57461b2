/*
 * Resolves the warn rules a user may see through the user's roles. The role service gives the
 * roles for a login id within a company, and the permission repository maps role ids to rule ids
 * and back. A user without roles gets an empty list and no repository query runs.
 */
package com.pellevel.cloud.opalarm.biz.service.impl;

import com.pellevel.cloud.framework.common.domain.base.BaseUser;
import com.pellevel.cloud.framework.jpa.service.impl.BaseServiceImpl;
import com.pellevel.cloud.opalarm.biz.entity.WarnPermission;
import com.pellevel.cloud.opalarm.biz.repository.WarnPermissionRepository;
import com.pellevel.cloud.opalarm.biz.service.WarnPermissionService;
import com.pellevel.cloud.system.api.RoleRestApi;
import com.pellevel.cloud.system.dto.rsp.RoleRsp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class WarnPermissionServiceImpl extends BaseServiceImpl<WarnPermission, String> implements WarnPermissionService {

    @Autowired
    private WarnPermissionRepository repository;

    @Autowired
    private RoleRestApi roleRestApi;

    @Override
    public List<String> findAllWarnIdByUser(BaseUser user) {
        // Login id and company code go together, so the roles, and the rules, are those of the
        // user in that company.
        List<RoleRsp> roles = roleRestApi.listByUser(user.getLoginId(), user.getCompCode()).getList();
        // A null or empty role list ends here with a fresh mutable list, so callers can narrow
        // this result too.
        if (CollectionUtils.isEmpty(roles)) {
            return new ArrayList<>();
        }
        // Copied, since callers narrow the list in place with retainAll.
        return new ArrayList<>(repository.findWarnRuleIdsByRoleIds(roles.stream().map(RoleRsp::getId).toList()));
    }

    @Override
    public Set<String> findAllRoleByWarnRuleId(String warnRuleId) {
        return repository.findRoleIdsByWarnRuleId(warnRuleId);
    }

    @Override
    public Collection<String> findAllWarnIdByRoleId(String roleId) {
        // Reuses the many-role query with one id; the result is returned as the repository gives
        // it, not copied.
        return repository.findWarnRuleIdsByRoleIds(List.of(roleId));
    }
}

package com.pellevel.cloud.opalarm.biz.service;

import com.pellevel.cloud.framework.common.domain.base.BaseUser;
import com.pellevel.cloud.framework.jpa.service.BaseService;
import com.pellevel.cloud.opalarm.biz.entity.WarnPermission;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface WarnPermissionService extends BaseService<WarnPermission, String> {

    /**
     * The ids of the rules granted to any role of the user, as a mutable list.
     */
    List<String> findAllWarnIdByUser(BaseUser user);

    Set<String> findAllRoleByWarnRuleId(String warnRuleId);

    Collection<String> findAllWarnIdByRoleId(String roleId);
}

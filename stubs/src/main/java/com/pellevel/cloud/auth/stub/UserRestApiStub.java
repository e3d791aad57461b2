// Stand-in for the auth service's user API: filters, sorts and pages the users of the directory file.
package com.pellevel.cloud.auth.stub;

import com.pellevel.cloud.auth.api.UserRestApi;
import com.pellevel.cloud.auth.dto.req.UserListReq;
import com.pellevel.cloud.auth.dto.req.UserSearchReq;
import com.pellevel.cloud.auth.dto.rsp.UserRsp;
import com.pellevel.cloud.framework.common.domain.rsp.ListRsp;
import com.pellevel.cloud.framework.common.domain.rsp.PageRsp;
import lombok.RequiredArgsConstructor;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import java.util.Comparator;
import java.util.List;

@Component
@RequiredArgsConstructor
public class UserRestApiStub implements UserRestApi {

    private final Directory directory;

    /**
     * Page is 1-based; attr names a UserRsp property to sort by, sort "DESC" reverses it.
     */
    @Override
    public PageRsp<UserRsp> page(String tenantCode, UserSearchReq req) {
        List<UserRsp> users = directory.users(tenantCode)
                .filter(u -> Directory.matches(u.getLoginId(), req.getLoginId()) && Directory.matches(u.getUserName(), req.getUserName()))
                .sorted(order(req))
                .toList();
        List<UserRsp> page = users.stream().skip((long) (req.getPage() - 1) * req.getSize()).limit(req.getSize()).toList();
        return new PageRsp<>(page, users.size());
    }

    /**
     * Users of the calling company whose login id is listed; null login ids mean all of them.
     */
    @Override
    public ListRsp<UserRsp> list(UserListReq req) {
        return new ListRsp<>(directory.users(Directory.currentTenant())
                .filter(u -> req.getLoginIds() == null || req.getLoginIds().contains(u.getLoginId()))
                .toList());
    }

    private static Comparator<UserRsp> order(UserSearchReq req) {
        if (!StringUtils.hasText(req.getAttr())) {
            return (a, b) -> 0;
        }
        Comparator<UserRsp> byAttr = Comparator.comparing(u -> String.valueOf(new BeanWrapperImpl(u).getPropertyValue(req.getAttr())));
        return "DESC".equalsIgnoreCase(req.getSort()) ? byAttr.reversed() : byAttr;
    }
}

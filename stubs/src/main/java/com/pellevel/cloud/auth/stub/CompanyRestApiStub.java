// Stand-in for the auth service's company API: the companies of the directory file.
package com.pellevel.cloud.auth.stub;

import com.pellevel.cloud.auth.api.CompanyRestApi;
import com.pellevel.cloud.auth.dto.rsp.CompanyRsp;
import com.pellevel.cloud.framework.common.domain.rsp.ListRsp;
import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class CompanyRestApiStub implements CompanyRestApi {

    private final Directory directory;

    @Override
    public ListRsp<CompanyRsp> list() {
        return new ListRsp<>(directory.companies());
    }
}

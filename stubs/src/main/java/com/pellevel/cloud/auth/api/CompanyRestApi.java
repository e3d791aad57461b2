// Stand-in for the auth service's company API (a remote client); answered by CompanyRestApiStub.
package com.pellevel.cloud.auth.api;

import com.pellevel.cloud.auth.dto.rsp.CompanyRsp;
import com.pellevel.cloud.framework.common.domain.rsp.ListRsp;

public interface CompanyRestApi {

    ListRsp<CompanyRsp> list();
}

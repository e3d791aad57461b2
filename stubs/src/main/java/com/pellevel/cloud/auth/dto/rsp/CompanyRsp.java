// Stand-in for the auth service's company response.
package com.pellevel.cloud.auth.dto.rsp;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CompanyRsp {
    private String code;
    private String name;
}

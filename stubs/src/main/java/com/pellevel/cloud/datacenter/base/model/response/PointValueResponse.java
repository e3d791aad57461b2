// Stand-in for the datacenter service's point value response; names follow TsdbValueResponse.
package com.pellevel.cloud.datacenter.base.model.response;

import lombok.Data;

@Data
public class PointValueResponse {
    private String dataPoint;
    private String pointName;
    private String remark;
}

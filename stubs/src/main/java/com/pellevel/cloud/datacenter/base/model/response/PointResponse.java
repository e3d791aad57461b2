// Stand-in for the datacenter service's point response; names follow TsdbInfoResponse.
package com.pellevel.cloud.datacenter.base.model.response;

import com.pellevel.cloud.datacenter.base.model.enums.ValueType;
import lombok.Data;

@Data
public class PointResponse {
    private String pointCode;
    private String pointName;
    /**
     * The point's name in OpenPlant (its GN).
     */
    private String aliasName;
    private String remark;
    private String unit;
    private String dataPackageId;
    private ValueType valueType;
}

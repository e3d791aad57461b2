// Stand-in for the datacenter service's point page query: filters plus a 1-based page; names follow TsdbPageQuery.
package com.pellevel.cloud.datacenter.base.model.request;

import com.pellevel.cloud.datacenter.base.model.enums.ValueType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PointPageQuery {
    private String pointCode;
    private String pointName;
    private String aliasName;
    private String remark;
    /**
     * Id of a point group (the entityId of a groupTree node).
     */
    private String dataPackageId;
    private ValueType valueType;
    private Integer page;
    private Integer size;
}

// Stand-in for the datacenter service's point list query; names follow TsdbListQuery.
package com.pellevel.cloud.datacenter.base.model.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PointQuery {
    private String pointCode;
    private String pointName;
    private String remark;
    /**
     * Exact point codes; null means no filter, an empty list matches nothing.
     */
    private List<String> pointCodesIn;
}

// Stand-in for the OpenPlant real-time database client's table request (by opId or GN).
package com.pellevel.cloud.framework.rtdb.domain.request;

import lombok.Data;

@Data
public class TableRequest {
    private Integer opId;
    private String gn;
    private Integer lc;
}

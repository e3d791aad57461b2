// Stand-in for the OpenPlant real-time database client's table answer.
package com.pellevel.cloud.framework.rtdb.domain.response;

import lombok.Data;

@Data
public class TableResponse {
    private Integer opId;
    private String gn;
    private Integer lc;
}

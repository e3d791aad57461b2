// Stand-in for the framework's paging parameters: 1-based page, size, sort attribute and direction.
package com.pellevel.cloud.framework.core.vobean;

import lombok.Data;

@Data
public class PagingParam {
    private Integer page = 1;
    private Integer size = 20;
    private String attr;
    private String sort;
}

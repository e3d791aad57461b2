// Stand-in for the framework's page response of the remote REST APIs: one page of rows and the total.
package com.pellevel.cloud.framework.common.domain.rsp;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PageRsp<T> {
    private List<T> list;
    private long totalNum;
}

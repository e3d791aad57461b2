// Stand-in for the framework's list response of the remote REST APIs.
package com.pellevel.cloud.framework.common.domain.rsp;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ListRsp<T> {
    private List<T> list;
}

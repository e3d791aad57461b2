// Stand-in for the framework's tree response: wraps the root nodes of a tree.
package com.pellevel.cloud.framework.common.domain.rsp;

import com.pellevel.cloud.framework.common.domain.base.BaseTreeNode;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TreeResult {
    private List<BaseTreeNode> data;

    public static TreeResult data(List<BaseTreeNode> nodes) {
        return new TreeResult(nodes);
    }
}

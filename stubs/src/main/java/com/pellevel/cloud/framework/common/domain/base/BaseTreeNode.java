// Stand-in for the framework's tree node: a node whose id is derived as entityType_entityId.
package com.pellevel.cloud.framework.common.domain.base;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

@Data
public class BaseTreeNode {
    private String text;
    private String entityId;
    private String entityType;
    private String nodePid;
    private boolean leaf = true;
    private List<BaseTreeNode> children = new ArrayList<>();

    public String getId() {
        return entityType + "_" + entityId;
    }
}

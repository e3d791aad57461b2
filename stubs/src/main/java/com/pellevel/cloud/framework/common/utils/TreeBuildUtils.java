// Stand-in for the framework's tree helpers: links nodes by nodePid, marks leaves, sorts by text.
package com.pellevel.cloud.framework.common.utils;

import com.pellevel.cloud.framework.common.domain.base.BaseTreeNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TreeBuildUtils {

    public static List<BaseTreeNode> buildTree(List<BaseTreeNode> nodes) {
        Map<String, BaseTreeNode> byId = new LinkedHashMap<>();
        nodes.forEach(n -> byId.put(n.getId(), n));
        List<BaseTreeNode> roots = new ArrayList<>();
        for (BaseTreeNode n : nodes) {
            BaseTreeNode parent = n.getNodePid() == null ? null : byId.get(n.getNodePid());
            if (parent == null) {
                roots.add(n);
            } else {
                parent.getChildren().add(n);
            }
        }
        return roots;
    }

    public static void updateTreeLeaf(List<BaseTreeNode> nodes) {
        for (BaseTreeNode n : nodes) {
            n.setLeaf(n.getChildren().isEmpty());
            updateTreeLeaf(n.getChildren());
        }
    }

    public static void sortTree(List<BaseTreeNode> nodes) {
        nodes.sort(Comparator.comparing(BaseTreeNode::getText, Comparator.nullsLast(Comparator.naturalOrder())));
        nodes.forEach(n -> sortTree(n.getChildren()));
    }
}

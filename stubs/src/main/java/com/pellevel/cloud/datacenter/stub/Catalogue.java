// Stand-in for the point catalogue behind the datacenter and iotcenter services: point groups and points, read from one
// JSON file (setting stubs.catalogue, a Spring resource location; default classpath:stubs/catalogue.json).
package com.pellevel.cloud.datacenter.stub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pellevel.cloud.framework.common.domain.base.BaseTreeNode;
import com.pellevel.cloud.framework.common.domain.rsp.TreeResult;
import com.pellevel.cloud.framework.common.utils.TreeBuildUtils;
import com.pellevel.cloud.framework.core.vobean.PagingParam;
import com.pellevel.cloud.framework.jpa.persistence.PageUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ResourceLoader;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@Component
public class Catalogue {

    public static final String GROUP_TYPE = "PointGroup";

    /**
     * A point group; parent is the id of the enclosing group, null for a root.
     */
    public record Group(String id, String name, String parent) {
    }

    /**
     * A point: valueType is a TsdbValueType name, group a group id, gn the OpenPlant point name (DB.TABLE.POINT).
     */
    public record Point(String code, String name, String remark, String unit, String valueType, String group, String gn) {
    }

    private record Contents(List<Group> groups, List<Point> points) {
    }

    private final Contents contents;

    public Catalogue(ResourceLoader resourceLoader,
                     @Value("${stubs.catalogue:classpath:stubs/catalogue.json}") String location) throws IOException {
        try (InputStream in = resourceLoader.getResource(location).getInputStream()) {
            contents = new ObjectMapper().readValue(in, Contents.class);
        }
    }

    public List<Point> points() {
        return contents.points();
    }

    public Map<String, String> pointGnMap() {
        return contents.points().stream().collect(Collectors.toMap(Point::code, Point::gn));
    }

    /**
     * Nodes have entityType PointGroup and the group id as entityId; that id is what the UI sends back as the group filter.
     */
    public TreeResult groupTree() {
        List<BaseTreeNode> nodes = contents.groups().stream().map(group -> {
            BaseTreeNode node = new BaseTreeNode();
            node.setText(group.name());
            node.setEntityId(group.id());
            node.setEntityType(GROUP_TYPE);
            node.setNodePid(group.parent() == null ? "" : GROUP_TYPE + "_" + group.parent());
            return node;
        }).toList();
        List<BaseTreeNode> roots = TreeBuildUtils.buildTree(nodes);
        TreeBuildUtils.updateTreeLeaf(roots);
        TreeBuildUtils.sortTree(roots);
        return TreeResult.data(roots);
    }

    /**
     * A blank filter matches everything; otherwise a case-insensitive substring match.
     */
    public static boolean like(String value, String filter) {
        return StringUtils.isBlank(filter) || StringUtils.containsIgnoreCase(value, filter);
    }

    /**
     * A blank filter matches everything; otherwise an exact match.
     */
    public static boolean equal(String value, String filter) {
        return StringUtils.isBlank(filter) || filter.equals(value);
    }

    /**
     * Null codes match everything; an empty collection matches nothing.
     */
    public static boolean in(String value, Collection<String> codes) {
        return codes == null || codes.contains(value);
    }

    /**
     * One 1-based page of rows, with the paging rules of PageUtils.
     */
    public static <T> Page<T> page(List<T> rows, Integer page, Integer size) {
        PagingParam param = new PagingParam();
        param.setPage(page);
        param.setSize(size);
        PageRequest pageable = PageUtils.buildPageRequest(param);
        return new PageImpl<>(rows.stream().skip(pageable.getOffset()).limit(pageable.getPageSize()).toList(), pageable, rows.size());
    }
}

/*
 * Serves the REST endpoints under /knowledges for knowledge entries and the groups that hold them
 * in a tree. Queries turn request parameters into SearchFilter lists, which JpaSearchUtils joins
 * into a JPA Specification for WarnKnowledgeService or WarnKnowledgeGroupService. Writes go the
 * other way: WarnKnowledgeFactory converts the request into an entity before the service saves it,
 * and every result returns through the factory as a response object. Entries are addressed by
 * their encode value and groups by id. Updates load the stored record first and copy only the
 * non-null converted fields onto it, so omitted fields keep their stored values.
 */
package com.pellevel.cloud.opalarm.facade.api;

import com.pellevel.cloud.framework.common.domain.base.BaseTreeNode;
import com.pellevel.cloud.framework.common.domain.rsp.TreeResult;
import com.pellevel.cloud.framework.common.utils.BeanConvertUtils;
import com.pellevel.cloud.framework.common.utils.TreeBuildUtils;
import com.pellevel.cloud.framework.core.annotation.CustomPagingParam;
import com.pellevel.cloud.framework.core.controller.BaseController;
import com.pellevel.cloud.framework.core.vobean.PagingParam;
import com.pellevel.cloud.framework.initial.annotation.AppFunctionInfo;
import com.pellevel.cloud.framework.initial.annotation.AppGroupInfo;
import com.pellevel.cloud.framework.jpa.persistence.JpaSearchUtils;
import com.pellevel.cloud.framework.jpa.persistence.PageUtils;
import com.pellevel.cloud.framework.jpa.persistence.SearchFilter;
import com.pellevel.cloud.opalarm.base.model.request.KnowledgeQuery;
import com.pellevel.cloud.opalarm.base.model.response.WarnKnowledgeResponse;
import com.pellevel.cloud.opalarm.biz.entity.WarnKnowledgeEntity;
import com.pellevel.cloud.opalarm.biz.entity.WarnKnowledgeGroup;
import com.pellevel.cloud.opalarm.biz.service.WarnKnowledgeGroupService;
import com.pellevel.cloud.opalarm.biz.service.WarnKnowledgeService;
import com.pellevel.cloud.opalarm.facade.model.factory.WarnKnowledgeFactory;
import com.pellevel.cloud.opalarm.facade.model.request.WarnKnowledgeGroupRequest;
import com.pellevel.cloud.opalarm.facade.model.request.WarnKnowledgeRequest;
import com.pellevel.cloud.opalarm.facade.model.response.WarnKnowledgeGroupResponse;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.ClassUtils;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 知识库管理
 */
@RequestMapping(value = "/knowledges")
@RestController
@Tag(name = "知识库")
@AppGroupInfo(name = "知识库", key = "framework:openplant:knowledge", parentKey = "framework:openplant", enName = "OPENPLANT KNOWLEDGE", appKey = "framework:openplant", page = "/knowledges/page", sort = 3)
public class WarnKnowledgeController extends BaseController {

    @Autowired
    private WarnKnowledgeGroupService groupService;

    @Autowired
    private WarnKnowledgeService knowledgeService;

    /**
     * Shared by every endpoint for conversion in both directions, with overloads picked by
     * argument type for knowledge entries and groups.
     */
    @Autowired
    private WarnKnowledgeFactory knowledgeFactory;

    /**
     * The group id must match exactly, each other optional text parameter becomes a like filter,
     * and the four filters are joined with AND.
     */
    @GetMapping(value = "/page")
    @Operation(summary = "知识库分页查询")
    @AppFunctionInfo(url = "/knowledges/page", name = "知识库分页查询", groupKey = "framework:openplant:knowledge",
            functions = "framework:openplant:knowledge:find", httpMethod = AppFunctionInfo.MethodType.GET)
    public ResponseEntity<Page<WarnKnowledgeResponse>> page(
            @RequestParam(required = false) String groupId,
            @RequestParam(required = false) String encode,
            @RequestParam(required = false) String title,
            @RequestParam(required = false) String detail,
            @CustomPagingParam PagingParam pagingParam) {

        List<SearchFilter> searchFilters = new ArrayList<>();
        // The group id is matched exactly; an empty one, like the other three text filters, adds
        // no condition.
        searchFilters.add(SearchFilter.equal("group.id", StringUtils.hasLength(groupId) ? groupId : null));
        searchFilters.add(SearchFilter.like(WarnKnowledgeEntity::getKnowledgeEncode, encode));
        searchFilters.add(SearchFilter.like(WarnKnowledgeEntity::getKnowledgeTitle, title));
        searchFilters.add(SearchFilter.like(WarnKnowledgeEntity::getKnowledgeDetail, detail));

        // Page number, size and sort come from the framework's paging parameter, so this method
        // applies no defaults of its own.
        PageRequest pageRequest = PageUtils.buildPageRequest(pagingParam);
        Specification<WarnKnowledgeEntity> spec = JpaSearchUtils.buildAndSpec(searchFilters);
        // Page.map converts each entity to a response but keeps the total count and paging
        // metadata of the original query.
        Page<WarnKnowledgeResponse> result = knowledgeService.findAll(spec, pageRequest)
                .map(knowledgeFactory::toResponse);

        return ResponseEntity.ok(result);
    }

    @GetMapping(value = "/{encode}")
    @Operation(summary = "知识库单个查询")
    @AppFunctionInfo(url = "/knowledges/{encode}", name = "知识库单个查询",
            groupKey = "framework:openplant:knowledge",
            functions = "framework:openplant:knowledge:find", httpMethod = AppFunctionInfo.MethodType.GET)
    public ResponseEntity<WarnKnowledgeResponse> get(@PathVariable String encode) {
        List<SearchFilter> searchFilters = new ArrayList<>();
        // The encode is matched exactly, not with like, so a partial code finds nothing here.
        searchFilters.add(SearchFilter.equal(WarnKnowledgeEntity::getKnowledgeEncode, encode));
        Specification<WarnKnowledgeEntity> spec = JpaSearchUtils.buildAndSpec(searchFilters);
        Optional<WarnKnowledgeResponse> result = knowledgeService.findOne(spec)
                .map(knowledgeFactory::toResponse);
        // ResponseEntity.of answers 404 with no body when the Optional is empty, and 200 with the
        // response otherwise.
        return ResponseEntity.of(result);
    }

    @PostMapping
    @Operation(summary = "知识库添加")
    @AppFunctionInfo(url = "/knowledges", name = "新增",
            groupKey = "framework:openplant:knowledge",
            functions = "framework:openplant:knowledge:create", httpMethod = AppFunctionInfo.MethodType.POST)
    public ResponseEntity<WarnKnowledgeResponse> add(@RequestBody WarnKnowledgeRequest request,
                                                     BindingResult result) {
        validate(request, result);

        WarnKnowledgeEntity warnKnowledge = knowledgeFactory.toDomain(request);
        WarnKnowledgeEntity saved = knowledgeService.add(warnKnowledge);

        // The response is built from the entity the service returns, not from the request, so it
        // shows whatever the save stored.
        return ResponseEntity.ok(knowledgeFactory.toResponse(saved));
    }

    @DeleteMapping(value = "/{encode}")
    @Operation(summary = "知识库删除")
    @AppFunctionInfo(url = "/knowledges/{encode}", name = "删除",
            groupKey = "framework:openplant:knowledge",
            functions = "framework:openplant:knowledge:delete", httpMethod = AppFunctionInfo.MethodType.DELETE)
    public ResponseEntity<Void> delete(@PathVariable String encode) {
        if (encode != null) {
            knowledgeService.delete(encode);
        }
        // Answers 204 whether or not an entry with that encode existed.
        return ResponseEntity.noContent().build();
    }

    @DeleteMapping
    @Operation(summary = "知识库批量删除")
    @AppFunctionInfo(url = "/knowledges", name = "批量删除",
            groupKey = "framework:openplant:knowledge",
            functions = "framework:openplant:knowledge:delete", httpMethod = AppFunctionInfo.MethodType.DELETE)
    public ResponseEntity<Void> batchDelete(@RequestBody List<String> encodes) {
        // ObjectUtils.isEmpty is true for a null or empty list, so such a body skips the service
        // call and still gets 204.
        if (!ObjectUtils.isEmpty(encodes)) {
            knowledgeService.batchDelete(encodes);
        }
        return ResponseEntity.noContent().build();
    }

    @PutMapping(value = "/{encode}")
    @Operation(summary = "知识库编辑")
    @AppFunctionInfo(url = "/knowledges/{encode}", name = "编辑",
            groupKey = "framework:openplant:knowledge",
            functions = "framework:openplant:knowledge:update", httpMethod = AppFunctionInfo.MethodType.PUT)
    public ResponseEntity<WarnKnowledgeResponse> update(@PathVariable String encode,
                                                        @RequestBody WarnKnowledgeRequest request,
                                                        BindingResult errors) {
        // The stored entry is looked up before validation, so an unknown encode gives 404 even
        // when the body is also invalid.
        WarnKnowledgeEntity old = knowledgeService.findByEncode(encode);
        if (old == null) {
            return ResponseEntity.notFound().build();
        }
        validate(request, errors);
        // Clearing the encode makes the converted entity carry no encode, so the null-ignoring
        // copy below keeps the stored one and the path value stays the key.
        request.setKnowledgeEncode(null);

        WarnKnowledgeEntity knowledge = knowledgeFactory.toDomain(request);
        // Only non-null properties overwrite the loaded entity; for example, a body carrying just
        // a new title changes only the title, provided the factory leaves the other fields null.
        BeanConvertUtils.copyPropertiesIgnoreNull(knowledge, old);

        // The loaded and modified entity is what gets saved, not the freshly converted one, so
        // fields the request lacked survive.
        WarnKnowledgeEntity saved = knowledgeService.update(old);
        return ResponseEntity.ok(knowledgeFactory.toResponse(saved));
    }

    @GetMapping(value = "/groups")
    @Operation(summary = "查询知识库分组树")
    @AppFunctionInfo(url = "/knowledges/groups", name = "查询知识库分组树",
            groupKey = "framework:openplant:knowledge",
            functions = "framework:openplant:knowledge:find", httpMethod = AppFunctionInfo.MethodType.GET)
    public ResponseEntity<TreeResult> findAll() {
        // ClassUtils.getShortName strips the package, giving "WarnKnowledgeGroup"; this is both
        // the node type and the prefix of parent ids.
        String entityType = ClassUtils.getShortName(WarnKnowledgeGroup.class);
        // Every group becomes one flat node; nesting is added afterwards by TreeBuildUtils from
        // the parent ids set here.
        List<BaseTreeNode> nodes = groupService.findAll().stream().map(group -> {
            BaseTreeNode node = new BaseTreeNode();
            node.setText(group.getName());
            node.setEntityId(group.getId());
            node.setEntityType(entityType);

            WarnKnowledgeGroup parent = group.getParent();
            // A group without a parent gets an empty parent id, which marks it as a root of the
            // tree.
            if (parent == null) {
                node.setNodePid("");
            } else {
                // A child of the group with id "g1" gets the parent id "WarnKnowledgeGroup_g1".
                String pid = entityType + "_" + parent.getId();
                node.setNodePid(pid);
            }
            return node;
        }).collect(Collectors.toList());

        // Leaves are flagged and siblings sorted only after buildTree has nested the flat list
        // into a tree.
        List<BaseTreeNode> treeNodes = TreeBuildUtils.buildTree(nodes);
        TreeBuildUtils.updateTreeLeaf(treeNodes);
        TreeBuildUtils.sortTree(treeNodes);
        return ResponseEntity.ok(TreeResult.data(treeNodes));
    }

    @GetMapping(value = "/groups/{id}")
    @Operation(summary = "根据ID查询基本信息")
    @AppFunctionInfo(url = "/knowledges/groups/{id}", name = "根据ID查询基本信息",
            groupKey = "framework:openplant:knowledge",
            functions = "framework:openplant:knowledge:find", httpMethod = AppFunctionInfo.MethodType.GET)
    public ResponseEntity<WarnKnowledgeGroupResponse> findGroupById(@PathVariable String id) {
        List<SearchFilter> searchFilters = new ArrayList<>();
        searchFilters.add(SearchFilter.equal("id", id));

        // Naming "parent" in the entity graph loads each group's parent together with the group,
        // for the factory to use when it builds the response.
        Set<String> entityGraph = new HashSet<>();
        entityGraph.add("parent");
        Specification<WarnKnowledgeGroup> spec = JpaSearchUtils.buildAndSpec(searchFilters, entityGraph, true);

        return ResponseEntity.of(groupService.findOne(spec).map(knowledgeFactory::toResponse));
    }

    @GetMapping(value = "/groups/children")
    @Operation(summary = "根据ID查询分组列表")
    @AppFunctionInfo(url = "/knowledges/groups/children", name = "根据ID查询分组列表",
            groupKey = "framework:openplant:knowledge",
            functions = "framework:openplant:knowledge:find", httpMethod = AppFunctionInfo.MethodType.GET)
    public ResponseEntity<List<WarnKnowledgeGroupResponse>> findChildsById(
            @RequestParam(required = false) String id,
            @RequestParam(required = false) String name) {
        List<SearchFilter> searchFilters = new ArrayList<>();
        // hasText treats null, empty and whitespace-only ids alike, and each of them falls through
        // to the branch that lists root groups.
        if (StringUtils.hasText(id)) {
            searchFilters.add(SearchFilter.equal("parent.id", id));
        } else {
            // Without an id, only top-level groups match, that is groups whose parent id is null.
            searchFilters.add(SearchFilter.isNull("parent.id"));
        }
        // The name filter is added in both branches, so it narrows either the children of a group
        // or the roots.
        searchFilters.add(SearchFilter.like("name", name));

        Specification<WarnKnowledgeGroup> spec = JpaSearchUtils.buildAndSpec(searchFilters);
        // The result is not paged; every matching group is returned in one list.
        List<WarnKnowledgeGroupResponse> result = groupService.findAll(spec).stream()
                .map(knowledgeFactory::toResponse).collect(Collectors.toList());
        return ResponseEntity.ok(result);
    }

    @PostMapping(value = "/groups")
    @Operation(summary = "新增知识库分组")
    @AppFunctionInfo(url = "/knowledges/groups", name = "新增知识库分组",
            groupKey = "framework:openplant:knowledge", functions = "framework:openplant:knowledge:create",
            httpMethod = AppFunctionInfo.MethodType.POST)
    public ResponseEntity<WarnKnowledgeGroupResponse> createGroup(@RequestBody WarnKnowledgeGroupRequest request,
                                                                  BindingResult errors) {
        validate(request, errors);
        WarnKnowledgeGroup group = knowledgeFactory.toDomain(request);
        WarnKnowledgeGroup saved = groupService.save(group);
        // Answers 201 Created with the saved group, unlike the entry add, which answers 200.
        return ResponseEntity.status(HttpStatus.CREATED).body(knowledgeFactory.toResponse(saved));
    }

    @PutMapping(value = "/groups/{id}")
    @Operation(summary = "编辑知识库分组")
    @AppFunctionInfo(url = "/knowledges/groups/{id}", name = "编辑知识库分组",
            groupKey = "framework:openplant:knowledge", functions = "framework:openplant:knowledge:update",
            httpMethod = AppFunctionInfo.MethodType.PUT)
    public ResponseEntity<WarnKnowledgeGroupResponse> updateGroup(@PathVariable String id,
                                                                  @RequestBody WarnKnowledgeGroupRequest request,
                                                                  BindingResult errors) {
        // Here validation runs before the existence check, so an invalid body is handled before an
        // unknown id could give 404.
        validate(request, errors);
        // The parent is fetched with the group because the response built from the saved group can
        // include it.
        Optional<WarnKnowledgeGroup> old = groupService.findByIdFetchParent(id);
        if (old.isEmpty()) {
            return ResponseEntity.notFound().build();
        }
        // Clearing the parent id gives the converted group no parent, so the null-ignoring copy
        // keeps the stored parent and this endpoint cannot move a group.
        request.setParentId(null);
        WarnKnowledgeGroup group = knowledgeFactory.toDomain(request);
        BeanConvertUtils.copyPropertiesIgnoreNull(group, old.get());
        WarnKnowledgeGroup saved = groupService.save(old.get());
        return ResponseEntity.ok(knowledgeFactory.toResponse(saved));
    }

    @DeleteMapping(value = "/groups/{id}")
    @Operation(summary = "删除知识库分组")
    @AppFunctionInfo(url = "/knowledges/groups/{id}", name = "删除知识库分组",
            groupKey = "framework:openplant:knowledge", functions = "framework:openplant:knowledge:delete",
            httpMethod = AppFunctionInfo.MethodType.DELETE)
    public ResponseEntity<Void> deleteGroup(@PathVariable String id) {
        // Deletes only when the id is found; an unknown id still gets 204.
        groupService.findById(id).ifPresent(groupService::delete);
        return ResponseEntity.noContent().build();
    }


    @GetMapping("/client/findByCode")
    @Operation(summary = "Client-获取知识库详情")
    public ResponseEntity<WarnKnowledgeResponse> getKnowledge(@RequestParam String code) {
        // Unlike the encode lookup above, a missing code here gives 200 with an empty body instead
        // of 404.
        WarnKnowledgeEntity knowledge = knowledgeService.findByEncode(code);
        if (knowledge == null) {
            return ResponseEntity.ok(null);
        }
        return ResponseEntity.ok(knowledgeFactory.toResponse(knowledge));
    }

    @GetMapping("/client/groups")
    @Operation(summary = "Clinet--查询知识库分组树")
    public ResponseEntity<TreeResult> getGroup() {
        // Builds the same group tree as the /groups endpoint, node for node, for callers of the
        // client path.
        String entityType = ClassUtils.getShortName(WarnKnowledgeGroup.class);
        List<BaseTreeNode> nodes = groupService.findAll().stream().map(group -> {
            BaseTreeNode node = new BaseTreeNode();
            node.setText(group.getName());
            node.setEntityId(group.getId());
            node.setEntityType(entityType);

            WarnKnowledgeGroup parent = group.getParent();
            if (parent == null) {
                node.setNodePid("");
            } else {
                String pid = entityType + "_" + parent.getId();
                node.setNodePid(pid);
            }
            return node;
        }).collect(Collectors.toList());

        List<BaseTreeNode> treeNodes = TreeBuildUtils.buildTree(nodes);
        TreeBuildUtils.updateTreeLeaf(treeNodes);
        TreeBuildUtils.sortTree(treeNodes);
        return ResponseEntity.ok(TreeResult.data(treeNodes));
    }

    @PostMapping("/client/page")
    @Operation(summary = "Clinet-知识库分页查询")
    public ResponseEntity<Page<WarnKnowledgeResponse>> getPage(@RequestBody KnowledgeQuery query) {
        List<SearchFilter> searchFilters = new ArrayList<>();
        // Filters match the /page endpoint, but their values come from the JSON body instead of
        // query parameters.
        searchFilters.add(SearchFilter.equal("group.id", StringUtils.hasLength(query.getGroupId()) ? query.getGroupId() : null));
        searchFilters.add(SearchFilter.like(WarnKnowledgeEntity::getKnowledgeEncode, query.getEncode()));
        searchFilters.add(SearchFilter.like(WarnKnowledgeEntity::getKnowledgeTitle, query.getTitle()));
        searchFilters.add(SearchFilter.like(WarnKnowledgeEntity::getKnowledgeDetail, query.getDetail()));

        // The paging fields of the body are copied into a PagingParam so the same PageUtils
        // builder forms the PageRequest as for /page.
        PagingParam pagingParam = new PagingParam();
        pagingParam.setPage(query.getPage());
        pagingParam.setSize(query.getSize());
        pagingParam.setSort(query.getSort());
        pagingParam.setAttr(query.getAttr());
        PageRequest pageRequest = PageUtils.buildPageRequest(pagingParam);
        Specification<WarnKnowledgeEntity> spec = JpaSearchUtils.buildAndSpec(searchFilters);
        Page<WarnKnowledgeResponse> result = knowledgeService.findAll(spec, pageRequest)
                .map(knowledgeFactory::toResponse);

        return ResponseEntity.ok(result);
    }

    @PostMapping("/client/batch/findByCode")
    @Operation(summary = "Client-批量获取知识库详情")
    public ResponseEntity<List<WarnKnowledgeResponse>> getKnowledgeList(@RequestBody Collection<String> codeList) {
        // A null or empty list returns an empty result at once and never queries with an empty IN
        // condition.
        if (CollectionUtils.isEmpty(codeList)) {
            return ResponseEntity.ok(new ArrayList<>());
        }
        List<SearchFilter> searchFilters = new ArrayList<>();
        // Codes are matched with IN, so codes without a stored entry are left out, and the result
        // follows the query's order, not the order of the list sent.
        searchFilters.add(SearchFilter.in(WarnKnowledgeEntity::getKnowledgeEncode, codeList));
        // This query is not paged; every entry whose code is in the list comes back.
        List<WarnKnowledgeResponse> responses = knowledgeService.findAll(JpaSearchUtils.buildAndSpec(searchFilters))
                .stream().map(knowledgeFactory::toResponse).collect(Collectors.toList());
        return ResponseEntity.ok(responses);
    }
}

/*
 * Manages which alarm rules each role is granted, stored as WarnPermission rows that pair a roleId
 * with a warnRuleId, and serves rule searches split by that grant. The two paged searches first
 * collect a role's granted rule ids through WarnPermissionService. They then query WarnRuleService
 * with those ids either included or excluded, together with optional level, type, name,
 * description and tag filters, and WarnRuleFactory converts each result. Grants are added and
 * removed in bulk from a WarnAuthRequest, and the role list comes from the remote RoleRestApi. One
 * endpoint without an AppFunctionInfo entry returns the plain set of rule ids granted to a role.
 */
package com.pellevel.cloud.opalarm.facade.api;

import com.pellevel.cloud.framework.common.domain.rsp.JsonResult;
import com.pellevel.cloud.framework.core.annotation.CustomPagingParam;
import com.pellevel.cloud.framework.core.controller.BaseController;
import com.pellevel.cloud.framework.core.vobean.PagingParam;
import com.pellevel.cloud.framework.initial.annotation.AppFunctionInfo;
import com.pellevel.cloud.framework.initial.annotation.AppGroupInfo;
import com.pellevel.cloud.framework.jpa.persistence.JpaSearchUtils;
import com.pellevel.cloud.framework.jpa.persistence.PageUtils;
import com.pellevel.cloud.framework.jpa.persistence.SearchFilter;
import com.pellevel.cloud.opalarm.base.model.enums.OPAlarmLevel;
import com.pellevel.cloud.opalarm.base.model.response.WarnRuleResponse;
import com.pellevel.cloud.opalarm.biz.entity.WarnPermission;
import com.pellevel.cloud.opalarm.biz.entity.WarnRule;
import com.pellevel.cloud.opalarm.biz.service.WarnPermissionService;
import com.pellevel.cloud.opalarm.biz.service.WarnRuleService;
import com.pellevel.cloud.opalarm.facade.model.factory.WarnRuleFactory;
import com.pellevel.cloud.opalarm.facade.model.request.WarnAuthRequest;
import com.pellevel.cloud.system.api.RoleRestApi;
import com.pellevel.cloud.system.dto.rsp.RoleRsp;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.http.ResponseEntity;
import org.springframework.util.ObjectUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 告警权限--业务接口
 *
 */
@RestController
@RequestMapping("/warnAuths")
@Tag(name = "告警管理-告警权限")
@AppGroupInfo(name = "告警权限", key = "framework:openplant:auth", parentKey = "framework:openplant", enName = "OPENPLANT AUTH", appKey = "framework:openplant", page = "/warnAuths/page", sort = 4)
public class WarnPermissionController extends BaseController {

    //region 注入bean

    @Autowired
    private WarnPermissionService warnPermissionService;

    /**
     * Queried with the id sets built from permission rows; this controller never writes rules
     * through it.
     */
    @Autowired
    private WarnRuleService warnRuleService;

    /**
     * Converts rule entities to WarnRuleResponse for both paged searches.
     */
    @Autowired
    private WarnRuleFactory warnRuleFactory;

    /**
     * Remote role source, used only by tree.
     */
    @Autowired
    private RoleRestApi remoteRoleService;
    //endregion

    @GetMapping("/roleRule")
    @Operation(summary = "获取角色已授权的规则")
    @AppFunctionInfo(
            url = "/warnAuths/roleRule",
            name = "获取角色已授权的规则",
            groupKey = "framework:openplant:auth",
            functions = "framework:openplant:auth:find",
            httpMethod = AppFunctionInfo.MethodType.GET
    )
    public ResponseEntity<Page<WarnRuleResponse>> getRoleRule(@RequestParam(required = false) String id,
                                                              @RequestParam(required = false) OPAlarmLevel alarmLevel,
                                                              @RequestParam(required = false) Integer warnType,
                                                              @RequestParam(required = false) String ruleName,
                                                              @RequestParam(required = false) String warnDesc,
                                                              @RequestParam(required = false) Set<String> tags,
                                                              @CustomPagingParam PagingParam pagingParam) {
        // Step one: load the permission rows for the role and keep only their rule ids. The id
        // parameter is optional, so it is handed to the filter as is, even when null.
        List<SearchFilter> searchFilters = new ArrayList<>();
        searchFilters.add(SearchFilter.equal("roleId", id));
        Specification<WarnPermission> spec = JpaSearchUtils.buildAndSpec(searchFilters);
        List<WarnPermission> warnPermissions = this.warnPermissionService.findAll(spec);
        List<String> authedRuleIds = warnPermissions.stream().map(WarnPermission::getWarnRuleId).collect(Collectors.toList());


        List<SearchFilter> filters = new ArrayList<>();
        // Step two: the rule query is restricted to the granted ids. Each of the other filters may
        // be absent, because every parameter is optional.
        filters.add(SearchFilter.in("id", authedRuleIds));
        filters.add(SearchFilter.equal("alarmLevel", alarmLevel));
        filters.add(SearchFilter.equal("warnType", warnType));
        // Name and description matching use ignoreCase, and the description is matched against the
        // remark field.
        filters.add(SearchFilter.like("name", ruleName).ignoreCase());
        filters.add(SearchFilter.like("remark", warnDesc).ignoreCase());

        Specification<WarnRule> specification = JpaSearchUtils.buildAndSpec(filters);
        // Tags form their own group: each requested tag becomes a contains filter, buildOrSpec
        // joins the group, and JpaSearchUtils.and attaches it to the main specification. For tags
        // {a, b}, a rule satisfies the tag condition when its tags contain either value.
        if (!ObjectUtils.isEmpty(tags)) {
            List<SearchFilter> tagFilters = new ArrayList<>();
            tags.forEach(warnTag -> tagFilters.add(SearchFilter.contains("tags", warnTag)));
            Specification<WarnRule> tagSpec = JpaSearchUtils.buildOrSpec(tagFilters);
            specification = JpaSearchUtils.and(specification, tagSpec);
        }
        // Paging applies to the rule query, not to the permission rows, so the totals count
        // matching granted rules.
        final PageRequest buildPageRequest = PageUtils.buildPageRequest(pagingParam);
        final Page<WarnRuleResponse> result = this.warnRuleService.findAll(specification, buildPageRequest).map(warnRuleFactory::toResponse);
        return ResponseEntity.ok(result);
    }

    /**
     * 授权功能--新增授权信息
     *
     * @param request 业务对象
     * @return org.springframework.http.ResponseEntity<com.pellevel.cloud.framework.common.domain.rsp.JsonResult < java.lang.Void>>
     */
    @PostMapping
    @Operation(summary = "授权功能--新增授权信息")
    @AppFunctionInfo(
            url = "/warnAuths",
            name = "授权功能--新增授权信息",
            groupKey = "framework:openplant:auth",
            functions = "framework:openplant:auth:create",
            httpMethod = AppFunctionInfo.MethodType.POST
    )
    public ResponseEntity<JsonResult<Void>> saveAuth(@RequestBody WarnAuthRequest request) {
        // A missing ruleIds list returns 204 without touching storage. A present list returns 200
        // with a JsonResult, even when the list is empty.
        if (request.getRuleIds() == null)
            return ResponseEntity.noContent().build();
        List<WarnPermission> auths = new ArrayList<>();
        // One WarnPermission is built per rule id, each with the request's roleId. Existing grants
        // are not looked up here, so a repeated id or an already granted rule is still passed to
        // saveAll.
        for (String rule : request.getRuleIds()) {
            WarnPermission warnAuth = new WarnPermission();
            warnAuth.setRoleId(request.getRoleId());
            warnAuth.setWarnRuleId(rule);
            auths.add(warnAuth);
        }
        // All new rows go to saveAll in a single call.
        this.warnPermissionService.saveAll(auths);
        return ResponseEntity.ok(JsonResult.success());
    }

    /**
     * 授权功能-删除授权信息
     *
     * @param request 业务对象
     * @return org.springframework.http.ResponseEntity<java.lang.Void>
     */
    @Operation(summary = "授权功能-删除授权信息")
    @DeleteMapping
    @AppFunctionInfo(
            url = "/warnAuths",
            name = "授权功能--删除授权信息",
            groupKey = "framework:openplant:auth",
            functions = "framework:openplant:auth:delete",
            httpMethod = AppFunctionInfo.MethodType.DELETE
    )
    public ResponseEntity<Void> delete(@RequestBody WarnAuthRequest request) {
        // Deletion is scoped to the role and the listed rule ids. Only this role's rows whose
        // warnRuleId appears in the request are loaded and removed, so other roles' grants of the
        // same rules remain.
        if (request.getRuleIds() != null) {
            List<SearchFilter> searchFilters = new ArrayList<>();
            searchFilters.add(SearchFilter.equal("roleId", request.getRoleId()));
            searchFilters.add(SearchFilter.in("warnRuleId", request.getRuleIds()));
            Specification<WarnPermission> spec = JpaSearchUtils.buildAndSpec(searchFilters);
            List<WarnPermission> warnPermissions = this.warnPermissionService.findAll(spec);
            // The response is 204 in every case: when rows matched, when nothing matched, and when
            // ruleIds was null.
            if (warnPermissions != null)
                this.warnPermissionService.deleteAll(warnPermissions);
        }
        return ResponseEntity.noContent().build();
    }

    /**
     * 授权功能-角色列表
     *
     * @return org.springframework.http.ResponseEntity<java.util.List < com.pellevel.cloud.system.dto.rsp.RoleRsp>>
     */
    @Operation(summary = "授权功能-角色列表")
    @GetMapping(value = "/tree")
    @AppFunctionInfo(
            url = "/warnAuths/tree",
            name = "授权功能-角色列表",
            groupKey = "framework:openplant:auth",
            functions = "framework:openplant:auth:find",
            httpMethod = AppFunctionInfo.MethodType.GET
    )
    public ResponseEntity<List<RoleRsp>> tree() {
        // Roles whose type equals "admin" are left out. getType() is called on each role, so the
        // filter expects every role to carry a type.
        final List<RoleRsp> result = this.remoteRoleService.list().getList();
        List<RoleRsp> roleList = result.stream().filter(x -> !x.getType().equals("admin")).toList();
        return ResponseEntity.ok(roleList);
    }

    /**
     * Mirror of getRoleRule with the same filters and tag handling, except that the granted ids
     * are excluded with notIn. For identical filters, the two endpoints therefore divide the rules
     * into granted and not yet granted.
     */
    @GetMapping("/list")
    @Operation(summary = "获取角色未授权的规则列表")
    @AppFunctionInfo(
            url = "/warnAuths/list",
            name = "获取角色未授权的规则列表",
            groupKey = "framework:openplant:auth",
            functions = "framework:openplant:auth:find",
            httpMethod = AppFunctionInfo.MethodType.GET
    )
    public ResponseEntity<Page<WarnRuleResponse>> findPage(@RequestParam(required = false) String id,
                                                           @RequestParam(required = false) OPAlarmLevel alarmLevel,
                                                           @RequestParam(required = false) Integer warnType,
                                                           @RequestParam(required = false) String ruleName,
                                                           @RequestParam(required = false) String warnDesc,
                                                           @CustomPagingParam PagingParam pagingParam,
                                                           @RequestParam(required = false) Set<String> tags) {
        List<SearchFilter> searchFilters = new ArrayList<>();
        searchFilters.add(SearchFilter.equal("roleId", id));
        Specification<WarnPermission> spec = JpaSearchUtils.buildAndSpec(searchFilters);
        // The ids are collected into a Set, so a rule granted to the role twice appears only once
        // in the exclusion.
        Set<String> authedRuleIds = this.warnPermissionService.findAll(spec).stream().map(WarnPermission::getWarnRuleId).collect(Collectors.toSet());


        List<SearchFilter> filters = new ArrayList<>();
        filters.add(SearchFilter.notIn("id", authedRuleIds));
        filters.add(SearchFilter.equal("alarmLevel", alarmLevel));
        filters.add(SearchFilter.equal("warnType", warnType));
        filters.add(SearchFilter.like("name", ruleName).ignoreCase());
        filters.add(SearchFilter.like("remark", warnDesc).ignoreCase());

        Specification<WarnRule> specification = JpaSearchUtils.buildAndSpec(filters);
        if (!ObjectUtils.isEmpty(tags)) {
            List<SearchFilter> tagFilters = new ArrayList<>();
            tags.forEach(warnTag -> tagFilters.add(SearchFilter.contains("tags", warnTag)));
            Specification<WarnRule> tagSpec = JpaSearchUtils.buildOrSpec(tagFilters);
            specification = JpaSearchUtils.and(specification, tagSpec);
        }
        // As in getRoleRule, paging and totals apply to the filtered rules, not to the permission
        // rows.
        final PageRequest buildPageRequest = PageUtils.buildPageRequest(pagingParam);
        final Page<WarnRuleResponse> result = this.warnRuleService.findAll(specification, buildPageRequest).map(this.warnRuleFactory::toResponse);
        return ResponseEntity.ok(result);
    }


    /**
     * 查询角色已授权的规则
     *
     * @param roleId 角色ID
     * @return ResponseEntity<Set < String>> 已经授权的规则ID集合
     */
    @GetMapping("/client/findByRole")
    public ResponseEntity<Set<String>> findAuthedByRole(@RequestParam String roleId) {
        // The service result is copied into a HashSet, which drops duplicate rule ids and hands
        // callers an unordered set.
        Set<String> result = new HashSet<>(warnPermissionService.findAllWarnIdByRoleId(roleId));
        return ResponseEntity.ok(result);
    }
}

/*
 * Exposes REST endpoints under /warnNotices for managing notification records and for browsing the
 * users who can receive them. Reads and writes go through WarnNotificationService, and
 * WarnNotificationFactory converts between request, entity and response forms in both directions.
 * Deleting a notification first reads every WarnRule through WarnRuleService, so a notification
 * still referenced by a rule cannot be removed, whether the rule names it directly or inside its
 * alarm-type list. The recipient search does not use local data: it forwards the query to
 * UserRestApi for the caller's tenant and rebuilds the remote result as a Spring Page.
 */
package com.pellevel.cloud.opalarm.facade.api;

import com.pellevel.cloud.auth.api.UserRestApi;
import com.pellevel.cloud.auth.dto.req.UserSearchReq;
import com.pellevel.cloud.auth.dto.rsp.UserRsp;
import com.pellevel.cloud.framework.common.context.HeaderContextHolder;
import com.pellevel.cloud.framework.common.domain.rsp.PageRsp;
import com.pellevel.cloud.framework.common.exception.BaseException;
import com.pellevel.cloud.framework.common.utils.BeanConvertUtils;
import com.pellevel.cloud.framework.common.utils.JsonUtils;
import com.pellevel.cloud.framework.core.annotation.CustomPagingParam;
import com.pellevel.cloud.framework.core.controller.BaseController;
import com.pellevel.cloud.framework.core.vobean.PagingParam;
import com.pellevel.cloud.framework.initial.annotation.AppFunctionInfo;
import com.pellevel.cloud.framework.initial.annotation.AppGroupInfo;
import com.pellevel.cloud.framework.jpa.persistence.JpaSearchUtils;
import com.pellevel.cloud.framework.jpa.persistence.PageUtils;
import com.pellevel.cloud.framework.jpa.persistence.SearchFilter;
import com.pellevel.cloud.opalarm.base.model.response.UserResponse;
import com.pellevel.cloud.opalarm.biz.entity.WarnNotification;
import com.pellevel.cloud.opalarm.biz.entity.WarnRule;
import com.pellevel.cloud.opalarm.biz.model.OPAlarmTypeVo;
import com.pellevel.cloud.opalarm.biz.service.WarnNotificationService;
import com.pellevel.cloud.opalarm.biz.service.WarnRuleService;
import com.pellevel.cloud.opalarm.facade.model.factory.WarnNotificationFactory;
import com.pellevel.cloud.opalarm.facade.model.request.WarnNotificationRequest;
import com.pellevel.cloud.opalarm.facade.model.response.WarnNotificationResponse;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.http.ResponseEntity;
import org.springframework.util.CollectionUtils;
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
 * 业务对象：openplant-WarnNotification
 */
@RestController
@RequestMapping("/warnNotices")
@RequiredArgsConstructor
@Tag(name = "告警管理-通知规则")
@AppGroupInfo(name = "通知规则", key = "framework:openplant:notification", parentKey = "framework:openplant", enName = "OPENPLANT NOTIFICATION", appKey = "framework:openplant", page = "/warnNotices/page", sort = 2)
public class WarnNotificationController extends BaseController {

    /**
     * Persistence for notification entities; every endpoint here except the recipient search uses
     * it.
     */
    private final WarnNotificationService notificationService;
    /**
     * Only delete consults it, to find rules that still reference a notification.
     */
    private final WarnRuleService ruleService;
    private final WarnNotificationFactory notificationFactory;

    /**
     * Remote user directory, which findUserInfoPage queries per tenant.
     */
    private final UserRestApi userService;

    @GetMapping
    @Operation(summary = "分页查询")
    @AppFunctionInfo(
            url = "/warnNotices",
            name = "分页查询",
            groupKey = "framework:openplant:notification",
            functions = "framework:openplant:notification:find",
            httpMethod = AppFunctionInfo.MethodType.GET
    )
    public ResponseEntity<Page<WarnNotificationResponse>> findPage(@RequestParam(required = false) final String ruleName, @RequestParam(required = false) final String ruleDesc, @CustomPagingParam PagingParam pagingParam) {
        // ruleName is matched against the entity's name field and ruleDesc against remark. Both
        // filters are added even when the parameter was not sent, so SearchFilter decides how a
        // null value is treated.
        final List<SearchFilter> searchFilters = new ArrayList<>();
        searchFilters.add(SearchFilter.like("name", ruleName));
        searchFilters.add(SearchFilter.like("remark", ruleDesc));
        final Specification<WarnNotification> spec = JpaSearchUtils.buildAndSpec(searchFilters);

        final PageRequest pageRequest = PageUtils.buildPageRequest(pagingParam);
        // Paging and sorting come from the framework PagingParam. Page.map converts each entity on
        // the page and keeps the page number and total count.
        final Page<WarnNotificationResponse> result = this.notificationService.findAll(spec, pageRequest).map(this.notificationFactory::toResponse);
        return ResponseEntity.ok(result);
    }

    @GetMapping("/{id}")
    @Operation(summary = "根据ID查询")
    @AppFunctionInfo(
            url = "/warnNotices/{id}",
            name = "根据ID查询",
            groupKey = "framework:openplant:notification",
            functions = "framework:openplant:notification:find",
            httpMethod = AppFunctionInfo.MethodType.GET
    )
    public ResponseEntity<WarnNotificationResponse> findById(@PathVariable String id) {
        // ResponseEntity.of answers 200 with the body when the Optional holds a value and 404 when
        // it is empty, so a missing id needs no explicit branch.
        final Optional<WarnNotificationResponse> result = this.notificationService.findById(id).map(this.notificationFactory::toResponse);
        return ResponseEntity.of(result);
    }

    @PostMapping
    @Operation(summary = "新增")
    @AppFunctionInfo(
            url = "/warnNotices",
            name = "新增",
            groupKey = "framework:openplant:notification",
            functions = "framework:openplant:notification:create",
            httpMethod = AppFunctionInfo.MethodType.POST
    )
    public ResponseEntity<WarnNotificationResponse> add(@RequestBody WarnNotificationRequest request, BindingResult errors) {
        // Validation runs before the entity is built and saved as a new record. The response is
        // built from the instance that save returns, not from the one passed in.
        this.validate(request, errors);
        final WarnNotification notification = this.notificationFactory.toDomain(request);
        final WarnNotification saved = this.notificationService.save(notification);
        return ResponseEntity.ok(this.notificationFactory.toResponse(saved));
    }

    @PutMapping("{id}")
    @Operation(summary = "编辑")
    @AppFunctionInfo(
            url = "/warnNotices/{id}",
            name = "编辑",
            groupKey = "framework:openplant:notification",
            functions = "framework:openplant:notification:update",
            httpMethod = AppFunctionInfo.MethodType.PUT
    )
    public ResponseEntity<WarnNotificationResponse> edit(@PathVariable String id, @RequestBody WarnNotificationRequest request, BindingResult errors) {
        // Validation comes before the lookup, so a malformed body is checked even when the id does
        // not exist.
        this.validate(request, errors);
        Optional<WarnNotification> old = this.notificationService.findById(id);
        // An unknown id ends here with 404, and nothing is saved.
        if (old.isEmpty()) return ResponseEntity.notFound().build();
        WarnNotification notification = this.notificationFactory.toDomain(request);
        // The entity built from the request serves only as a source of values. They are copied
        // onto the loaded entity, and the loaded entity is the one that gets saved, so it keeps
        // its identity and any properties the copy leaves alone.
        BeanConvertUtils.copyPropertiesIgnoreNull(notification, old.get());
        WarnNotification saved = this.notificationService.save(old.get());
        return ResponseEntity.ok(this.notificationFactory.toResponse(saved));
    }

    @DeleteMapping("{id}")
    @Operation(summary = "删除")
    @AppFunctionInfo(
            url = "/warnNotices/{id}",
            name = "删除",
            groupKey = "framework:openplant:notification",
            functions = "framework:openplant:notification:delete",
            httpMethod = AppFunctionInfo.MethodType.DELETE
    )
    public ResponseEntity<Void> delete(@PathVariable String id) {
        // Resolves the entity before the reference check; the delete at the end uses this same
        // instance.
        WarnNotification warnNotification = this.notificationService.verifyId(id);
        // Every rule is loaded and scanned in memory. The first rule found referencing this id
        // aborts the request with a BaseException naming that rule, and nothing is deleted.
        List<WarnRule> ruleList = this.ruleService.findAll();
        for (WarnRule warnRule : ruleList) {
            // A rule can reference a notification in two places: its own notificationId, or the
            // notificationId of an entry in its alarmTypes JSON. The JSON is parsed only when the
            // direct field does not match.
            if (id.equals(warnRule.getNotificationId())) {
                throw new BaseException("该数据已被告警规则[" + warnRule.getName() + "]绑定，不允许删除");
            } else {
                // When toObjects yields an empty Optional, the list is null. The isEmpty check
                // below treats null and an empty list alike, so such a rule is passed over.
                List<OPAlarmTypeVo> opAlarmTypeVos = JsonUtils.toObjects(warnRule.getAlarmTypes(), OPAlarmTypeVo.class).orElse(null);
                if (!CollectionUtils.isEmpty(opAlarmTypeVos)) {
                    opAlarmTypeVos.forEach(e -> {
                        if (id.equals(e.getNotificationId())) {
                            // BaseException is thrown inside a Consumer lambda, so it must be
                            // unchecked. It propagates straight out of forEach and the outer loop,
                            // which stops the scan.
                            throw new BaseException("该数据已被告警规则[" + warnRule.getName() + "]绑定，不允许删除");
                        }
                    });
                }
            }
        }
        // Reached only after every rule has been checked without a match; the answer is 204 with
        // no body.
        this.notificationService.delete(warnNotification);
        return ResponseEntity.noContent().build();
    }

    /**
     * 接收人信息查询
     *
     * @param pagingParam 分页参数
     * @return org.springframework.http.ResponseEntity<org.springframework.data.domain.Page<com.pellevel.cloud.opalarm.base.model.response.UserResponse>> 多个用户信息
     */
    @Operation(summary = "接收人-分页查询")
    @GetMapping("/userInfo")
    @AppFunctionInfo(
            url = "/warnNotices/userInfo",
            name = "接收人-分页查询",
            groupKey = "framework:openplant:notification",
            functions = "framework:openplant:notification:find",
            httpMethod = AppFunctionInfo.MethodType.GET
    )
    public ResponseEntity<Page<UserResponse>> findUserInfoPage(@RequestParam(required = false) String loginId, @RequestParam(required = false) String userName, @CustomPagingParam PagingParam pagingParam) {
        // The tenant is taken from the current request's user context rather than from a
        // parameter, so the search is scoped to the caller's company code.
        final String tenantCode = HeaderContextHolder.getUser().getCompCode();
        UserSearchReq userQuery = new UserSearchReq();
        userQuery.setLoginId(loginId);
        userQuery.setUserName(userName);
        // Paging fields are passed through unchanged, so the remote API receives the page number
        // exactly as the client sent it.
        userQuery.setPage(pagingParam.getPage());
        userQuery.setSize(pagingParam.getSize());
        userQuery.setAttr(pagingParam.getAttr());
        userQuery.setSort(pagingParam.getSort());
        final PageRsp<UserRsp> page = this.userService.page(tenantCode, userQuery);

        // The page number is treated as 1-based while PageRequest is 0-based, hence the minus one:
        // page 2 with size 10 becomes PageRequest.of(1, 10). A page value below 1 gives a negative
        // index, which PageRequest.of rejects.
        Pageable pageable = PageRequest.of(userQuery.getPage() - 1, userQuery.getSize());
        // Optional.ofNullable(...).stream().flatMap turns a null list from the remote response
        // into an empty stream, which yields an empty page instead of a NullPointerException.
        List<UserResponse> list = Optional.ofNullable(page.getList()).stream()
                .flatMap(Collection::stream)
                .map(userRsp -> {
                    UserResponse response = new UserResponse();
                    // copyProperties first fills the same-named properties, and the setters after
                    // it assign fields explicitly. This covers the fields whose names differ
                    // between the two types: state goes to status, phone goes to mobile, and
                    // loginId feeds both loginId and userGuid.
                    BeanUtils.copyProperties(userRsp, response);
                    response.setId(userRsp.getId());
                    response.setUserName(userRsp.getUserName());
                    response.setLoginId(userRsp.getLoginId());
                    response.setStatus(userRsp.getState());
                    response.setMobile(userRsp.getPhone());
                    response.setEmail(userRsp.getEmail());
                    response.setUserGuid(userRsp.getLoginId());
                    return response;
                }).toList();
        // The total comes from the remote count, not from the list size, so the page reports the
        // full number of matching users.
        PageImpl<UserResponse> result = new PageImpl<>(list, pageable, page.getTotalNum());
        return ResponseEntity.ok(result);
    }
}

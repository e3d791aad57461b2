/*
 * Serves the /warnRecords REST endpoints over alarm records: paged and unpaged queries for open
 * records (finished false) and closed ones (finished true), streamed CSV export, single and batch
 * confirmation, and detail views that add knowledge entries and related points. Most queries
 * follow one path. Optional rule criteria are first resolved to WarnRule ids through
 * warnRuleService and narrowed to the ids warnPermissionService grants the current user. Those ids
 * then become an "in" filter on warnId beside the record-level filters. The filters are joined
 * into one Specification, run by warnRecordService and mapped through warnFactory.toResponse. The
 * current user is read from HeaderContextHolder, and the client endpoints narrow the ruleIdIn list
 * of their WarnRecordQuery body in place before filtering.
 */
package com.pellevel.cloud.opalarm.facade.api;

import com.pellevel.cloud.framework.common.context.HeaderContextHolder;
import com.pellevel.cloud.framework.common.domain.rsp.JsonResult;
import com.pellevel.cloud.framework.common.domain.rsp.ListRsp;
import com.pellevel.cloud.framework.common.exception.BaseException;
import com.pellevel.cloud.framework.common.utils.ServletUtils;
import com.pellevel.cloud.framework.core.annotation.CustomPagingParam;
import com.pellevel.cloud.framework.core.controller.BaseController;
import com.pellevel.cloud.framework.core.vobean.PagingParam;
import com.pellevel.cloud.framework.initial.annotation.AppFunctionInfo;
import com.pellevel.cloud.framework.initial.annotation.AppGroupInfo;
import com.pellevel.cloud.framework.jpa.persistence.JpaSearchUtils;
import com.pellevel.cloud.framework.jpa.persistence.PageUtils;
import com.pellevel.cloud.framework.jpa.persistence.SearchFilter;
import com.pellevel.cloud.opalarm.base.model.enums.OPAlarmLevel;
import com.pellevel.cloud.opalarm.base.model.request.WarnRecordConfirmRequest;
import com.pellevel.cloud.opalarm.base.model.request.WarnRecordQuery;
import com.pellevel.cloud.opalarm.base.model.response.DataPointInfo;
import com.pellevel.cloud.opalarm.base.model.response.RealTimePointInfo;
import com.pellevel.cloud.opalarm.base.model.response.WarnKnowledgeResponse;
import com.pellevel.cloud.opalarm.base.model.response.WarnRecordResponse;
import com.pellevel.cloud.opalarm.biz.entity.WarnKnowledgeEntity;
import com.pellevel.cloud.opalarm.biz.entity.WarnKnowledgeRelation;
import com.pellevel.cloud.opalarm.biz.entity.WarnRecord;
import com.pellevel.cloud.opalarm.biz.entity.WarnRule;
import com.pellevel.cloud.opalarm.biz.entity.WarnRulePointRelation;
import com.pellevel.cloud.opalarm.biz.model.request.TsdbListQuery;
import com.pellevel.cloud.opalarm.biz.model.response.TsdbInfoResponse;
import com.pellevel.cloud.opalarm.biz.opt.service.WarnRecordExportService;
import com.pellevel.cloud.opalarm.biz.service.DataSourceUtils;
import com.pellevel.cloud.opalarm.biz.service.TsdbProvideHelper;
import com.pellevel.cloud.opalarm.biz.service.WarnKnowledgeRelationService;
import com.pellevel.cloud.opalarm.biz.service.WarnKnowledgeService;
import com.pellevel.cloud.opalarm.biz.service.WarnPermissionService;
import com.pellevel.cloud.opalarm.biz.service.WarnRecordService;
import com.pellevel.cloud.opalarm.biz.service.WarnRulePointRelationService;
import com.pellevel.cloud.opalarm.biz.service.WarnRuleService;
import com.pellevel.cloud.opalarm.facade.model.factory.WarnFactory;
import com.pellevel.cloud.opalarm.facade.model.response.WarnNotificationResponse;
import com.pellevel.cloud.system.api.RoleRestApi;
import com.pellevel.cloud.system.dto.rsp.RoleRsp;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * 告警清单 - 实时告警与历史告警
 *
 */
@Tag(name = "告警管理-告警清单")
@RestController
@RequestMapping("/warnRecords")
@AppGroupInfo(name = "告警清单", key = "framework:openplant:record", parentKey = "framework:openplant", enName = "OPENPLANT RECORD", appKey = "framework:openplant",page = "/warnRecords/page", sort = 5)
public class WarnRecordsController extends BaseController {

    /**
     * Loads, counts, pages and confirms alarm records; every endpoint in this controller reads
     * records through it.
     */
    @Autowired
    private WarnRecordService warnRecordService;

    /**
     * Used only to turn rule-level criteria (level, category, name, remark, tags) into the ids of
     * matching rules, which then filter records by warnId.
     */
    @Autowired
    private WarnRuleService warnRuleService;

    /**
     * Looks up knowledge entries by code, one at a time for findKnowledge and in bulk for the two
     * detail views.
     */
    @Autowired
    private WarnKnowledgeService warnKnowledgeService;

    /**
     * Supplies the rule ids the current user may see and the role ids attached to a rule; these
     * two lookups back every permission check in this controller.
     */
    @Autowired
    private WarnPermissionService warnPermissionService;

    /**
     * Role lookup by login id and company code, used by the two single-record confirm endpoints to
     * get the user's role ids.
     */
    @Autowired
    private RoleRestApi remoteRoleService;

    /**
     * Converts WarnRecord entities to WarnRecordResponse; each record-returning endpoint maps its
     * results through it.
     */
    @Autowired
    private WarnFactory warnFactory;

    /**
     * Maps a rule id to the knowledge codes attached to it, for the detail views.
     */
    @Autowired
    private WarnKnowledgeRelationService warnKnowledgeRelationService;

    /**
     * Gives the secondary point codes linked to a rule, looked up with the rule id as master, for
     * the detail and real-time views.
     */
    @Autowired
    private WarnRulePointRelationService warnRulePointRelationService;

    /**
     * Fetches point information for a list of point codes; the detail and real-time views build
     * their point lists only from what it returns.
     */
    @Autowired
    private TsdbProvideHelper tsdbProvideHelper;

    /**
     * Writes the records matching a Specification as CSV to an output stream, called from inside
     * the streaming export bodies.
     */
    @Autowired
    private WarnRecordExportService warnRecordExportService;

    /**
     * Returns one page of open alarm records, optionally narrowed by rule criteria and the
     * confirmed flag. Results are limited to the user's permitted rules unless the user is an
     * admin, and sorting defaults to the newest statusBeginTime first.
     */
    @GetMapping()
    @Operation(summary = "实时告警-分页查询")
    @AppFunctionInfo(name = "分页查询", groupKey = "framework:openplant:record", functions = "framework:openplant:record:find", url = "/warnRecords", httpMethod = AppFunctionInfo.MethodType.GET)
    public ResponseEntity<Page<WarnRecordResponse>> findPage(@RequestParam(required = false) OPAlarmLevel alarmLevel,
                                                             @RequestParam(required = false) String category,
                                                             @RequestParam(required = false) String warnName,
                                                             @RequestParam(required = false) String warnDesc,
                                                             @RequestParam(required = false) Boolean confirmed,
                                                             @RequestParam(required = false) Set<String> tags,
                                                             @CustomPagingParam PagingParam pagingParam) {
        // Every filter collected in this list is ANDed into one Specification at the end, so each
        // add narrows the result.
        List<SearchFilter> searchFilters = new ArrayList<>();
        // 实时-未结束
        searchFilters.add(SearchFilter.equal("finished", false));
        // confirmed is added as supplied by the request.
        searchFilters.add(SearchFilter.equal("confirmed", confirmed));

        // Rule criteria live on WarnRule, not on the record, so rules are only queried when at
        // least one criterion is supplied; otherwise that extra query is skipped.
        if (StringUtils.hasText(category) ||
                StringUtils.hasText(warnName) ||
                StringUtils.hasText(warnDesc) ||
                (!Objects.isNull(alarmLevel)) ||
                (!ObjectUtils.isEmpty(tags))) {
            // Level must match exactly, while category, name and description (the rule's remark)
            // are like matches; all four are joined with AND.
            List<SearchFilter> ruleFilter = List.of(
                    SearchFilter.equal("alarmLevel", alarmLevel),
                    SearchFilter.like("category", category),
                    SearchFilter.like("name", warnName),
                    SearchFilter.like("remark", warnDesc)
            );
            Specification<WarnRule> ruleSpec = JpaSearchUtils.buildAndSpec(ruleFilter);

            // Tags are ORed: with tags {a, b} a rule matches when its tags contain a or contain b,
            // and that result is ANDed with the criteria above.
            if (!ObjectUtils.isEmpty(tags)) {
                List<SearchFilter> tagFilters = new ArrayList<>();
                tags.forEach(warnTag -> tagFilters.add(SearchFilter.contains("tags", warnTag)));
                Specification<WarnRule> tagSpec = JpaSearchUtils.buildOrSpec(tagFilters);
                ruleSpec = JpaSearchUtils.and(ruleSpec, tagSpec);
            }

            // The ids of every rule passing the criteria; only records of these rules can appear
            // on the page.
            List<String> warnIds_filter = warnRuleService.findAll(ruleSpec).stream().map(WarnRule::getId).collect(Collectors.toList());

            // For non-admins the matched ids are cut down to the rules they hold permission for,
            // so rule criteria never widen access. If nothing is left, the record filter gets an
            // empty id list.
            if (!HeaderContextHolder.getUser().getAdmin()) {
                List<String> warnIds_auth = warnPermissionService.findAllWarnIdByUser(HeaderContextHolder.getUser());
                warnIds_filter.retainAll(warnIds_auth);
            }

            // Records are tied to their rule through warnId.
            searchFilters.add(SearchFilter.in("warnId", warnIds_filter));
        } else {
            // With no rule criteria, admins are not restricted by rule at all, while other users
            // see only records of their permitted rules.
            if (!HeaderContextHolder.getUser().getAdmin()) {
                List<String> warnIds_auth = warnPermissionService.findAllWarnIdByUser(HeaderContextHolder.getUser());
                searchFilters.add(SearchFilter.in("warnId", warnIds_auth));
            }
        }

        // With no sort column given, the page is sorted by statusBeginTime, newest first. A client
        // sorting on "warnTime" is mapped to the statusBeginTime column and keeps its own
        // direction.
        if (!StringUtils.hasText(pagingParam.getAttr())) {
            pagingParam.setAttr("statusBeginTime");
            pagingParam.setSort("DESC");
        } else if ("warnTime".equals(pagingParam.getAttr())) {
            pagingParam.setAttr("statusBeginTime");
        }

        Specification<WarnRecord> spec = JpaSearchUtils.buildAndSpec(searchFilters);
        PageRequest pageRequest = PageUtils.buildPageRequest(pagingParam);
        // Each record on the page is mapped through warnFactory.toResponse, while the page's
        // totals and paging come unchanged from the service.
        Page<WarnRecordResponse> page = warnRecordService.findAll(spec, pageRequest).map(warnFactory::toResponse);
        return ResponseEntity.ok(page);
    }

    /**
     * Streams the same open-record selection as findPage as a CSV attachment, without paging or
     * sorting. It also leaves out records whose statusBeginTime lies after the moment of the
     * request.
     */
    @GetMapping("/export")
    @Operation(summary = "实时告警-导出")
    @AppFunctionInfo(name = "实时告警-导出", groupKey = "framework:openplant:record", functions = "framework:openplant:record:find")
    public ResponseEntity<StreamingResponseBody> export(@RequestParam(required = false) OPAlarmLevel alarmLevel,
                                                        @RequestParam(required = false) String category,
                                                        @RequestParam(required = false) String warnName,
                                                        @RequestParam(required = false) String warnDesc,
                                                        @RequestParam(required = false) Boolean confirmed,
                                                        @RequestParam(required = false) Set<String> tags) {
        // The filter building below matches findPage step by step, so a change to one should be
        // mirrored in the other.
        List<SearchFilter> searchFilters = new ArrayList<>();
        // 实时-未结束
        searchFilters.add(SearchFilter.equal("finished", false));
        searchFilters.add(SearchFilter.equal("confirmed", confirmed));

        if (StringUtils.hasText(category) ||
                StringUtils.hasText(warnName) ||
                StringUtils.hasText(warnDesc) ||
                (!Objects.isNull(alarmLevel)) ||
                (!ObjectUtils.isEmpty(tags))) {
            List<SearchFilter> ruleFilter = List.of(
                    SearchFilter.equal("alarmLevel", alarmLevel),
                    SearchFilter.like("category", category),
                    SearchFilter.like("name", warnName),
                    SearchFilter.like("remark", warnDesc)
            );
            Specification<WarnRule> ruleSpec = JpaSearchUtils.buildAndSpec(ruleFilter);

            if (!ObjectUtils.isEmpty(tags)) {
                List<SearchFilter> tagFilters = new ArrayList<>();
                tags.forEach(warnTag -> tagFilters.add(SearchFilter.contains("tags", warnTag)));
                Specification<WarnRule> tagSpec = JpaSearchUtils.buildOrSpec(tagFilters);
                ruleSpec = JpaSearchUtils.and(ruleSpec, tagSpec);
            }

            // Ids of the rules matching the criteria, narrowed below to the permitted ones for
            // non-admins.
            List<String> warnIds_filter = warnRuleService.findAll(ruleSpec).stream().map(WarnRule::getId).collect(Collectors.toList());

            if (!HeaderContextHolder.getUser().getAdmin()) {
                List<String> warnIds_auth = warnPermissionService.findAllWarnIdByUser(HeaderContextHolder.getUser());
                warnIds_filter.retainAll(warnIds_auth);
            }

            searchFilters.add(SearchFilter.in("warnId", warnIds_filter));
        } else {
            // No rule criteria: non-admins are still limited to records of their permitted rules.
            if (!HeaderContextHolder.getUser().getAdmin()) {
                List<String> warnIds_auth = warnPermissionService.findAllWarnIdByUser(HeaderContextHolder.getUser());
                searchFilters.add(SearchFilter.in("warnId", warnIds_auth));
            }
        }

        // Caps statusBeginTime at the request time. For example, a record beginning one second
        // after the request arrived is not exported even though it matches every other filter.
        searchFilters.add(SearchFilter.le("statusBeginTime", System.currentTimeMillis()));
        Specification<WarnRecord> spec = JpaSearchUtils.buildAndSpec(searchFilters);
        // The name carries the server's local time formatted as yyyyMMdd_HHmmss, so repeated
        // exports get distinct names down to the second.
        String fileName = "实时告警_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")) + ".csv";
        // The company code is read here, before the body runs, because Spring MVC invokes a
        // StreamingResponseBody after the handler has returned; the lambda hands the captured
        // value to DataSourceUtils.
        String compCode = HeaderContextHolder.getUser().getCompCode();
        StreamingResponseBody responseBody = outputStream -> {
            try {
                // DataSourceUtils.set runs before exportCsv, so whatever it configures for this
                // company is in place when the export queries run.
                DataSourceUtils.set(compCode);
                warnRecordExportService.exportCsv(outputStream, spec);
            } catch (Exception e) {
                logger.error("历史告警导出失败", e);
                outputStream.write(("导出失败: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
                throw e;
            }
        };
        // The file name holds non-ASCII characters, so it is URL-encoded before it goes into
        // Content-Disposition.
        String encodedFileName = ServletUtils.urlEncode(fileName);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.TEXT_PLAIN);
        headers.setContentDisposition(ContentDisposition.attachment().filename(encodedFileName).build());
        // Exposing Content-Disposition lets cross-origin browser scripts read that header and so
        // the file name.
        headers.setAccessControlExposeHeaders(Collections.singletonList(HttpHeaders.CONTENT_DISPOSITION));
        return ResponseEntity.ok().headers(headers).body(responseBody);
    }

    /**
     * Returns one page of closed alarm records whose statusBeginTime lies between start_time and
     * end_time. It uses the same rule criteria, permission narrowing and default sorting as
     * findPage.
     */
    @GetMapping("/history")
    @Operation(summary = "历史告警-分页查询")
    @AppFunctionInfo(name = "历史告警-分页查询", groupKey = "framework:openplant:record", functions = "framework:openplant:record:find", url = "/warnRecords/history", httpMethod = AppFunctionInfo.MethodType.GET)
    public ResponseEntity<Page<WarnRecordResponse>> findHistoryPage(@RequestParam(required = false) Long start_time,
                                                                    @RequestParam(required = false) Long end_time,
                                                                    @RequestParam(required = false) OPAlarmLevel alarmLevel,
                                                                    @RequestParam(required = false) String category,
                                                                    @RequestParam(required = false) String warnName,
                                                                    @RequestParam(required = false) String warnDesc,
                                                                    @RequestParam(required = false) Boolean confirmed,
                                                                    @RequestParam(required = false) Set<String> tags,
                                                                    @CustomPagingParam PagingParam pagingParam) {
        List<SearchFilter> searchFilters = new ArrayList<>();
        // 历史-已结束
        searchFilters.add(SearchFilter.equal("finished", true));
        // Both bounds are inclusive and compare epoch milliseconds on statusBeginTime; for
        // example, start_time 1000 and end_time 2000 keep records that began at 1000 or at 2000.
        searchFilters.add(SearchFilter.ge("statusBeginTime", start_time));
        searchFilters.add(SearchFilter.le("statusBeginTime", end_time));
        searchFilters.add(SearchFilter.equal("confirmed", confirmed));

        // Same rule lookup as in findPage: at least one criterion triggers a rule query, and tags
        // are ORed among themselves.
        if (StringUtils.hasText(category) ||
                StringUtils.hasText(warnName) ||
                StringUtils.hasText(warnDesc) ||
                (!Objects.isNull(alarmLevel)) ||
                (!ObjectUtils.isEmpty(tags))) {
            List<SearchFilter> ruleFilter = List.of(
                    SearchFilter.equal("alarmLevel", alarmLevel),
                    SearchFilter.like("category", category),
                    SearchFilter.like("name", warnName),
                    SearchFilter.like("remark", warnDesc)
            );
            Specification<WarnRule> ruleSpec = JpaSearchUtils.buildAndSpec(ruleFilter);

            if (!ObjectUtils.isEmpty(tags)) {
                List<SearchFilter> tagFilters = new ArrayList<>();
                tags.forEach(warnTag -> tagFilters.add(SearchFilter.contains("tags", warnTag)));
                Specification<WarnRule> tagSpec = JpaSearchUtils.buildOrSpec(tagFilters);
                ruleSpec = JpaSearchUtils.and(ruleSpec, tagSpec);
            }

            List<String> warnIds_filter = warnRuleService.findAll(ruleSpec).stream().map(WarnRule::getId).collect(Collectors.toList());

            // Non-admins keep only the matched rules they are permitted on.
            if (!HeaderContextHolder.getUser().getAdmin()) {
                List<String> warnIds_auth = warnPermissionService.findAllWarnIdByUser(HeaderContextHolder.getUser());
                warnIds_filter.retainAll(warnIds_auth);
            }

            searchFilters.add(SearchFilter.in("warnId", warnIds_filter));
        } else {
            // Without rule criteria, only non-admins get a warnId restriction.
            if (!HeaderContextHolder.getUser().getAdmin()) {
                List<String> warnIds_auth = warnPermissionService.findAllWarnIdByUser(HeaderContextHolder.getUser());
                searchFilters.add(SearchFilter.in("warnId", warnIds_auth));
            }
        }

        // Default sort is statusBeginTime descending, and "warnTime" is an alias for
        // statusBeginTime.
        if (!StringUtils.hasText(pagingParam.getAttr())) {
            pagingParam.setAttr("statusBeginTime");
            pagingParam.setSort("DESC");
        } else if ("warnTime".equals(pagingParam.getAttr())) {
            pagingParam.setAttr("statusBeginTime");
        }

        PageRequest pageRequest = PageUtils.buildPageRequest(pagingParam);
        // Uses warnRecordService.page rather than the findAll(spec, pageRequest) call of findPage;
        // both receive the built Specification and PageRequest.
        Page<WarnRecordResponse> page = warnRecordService.page(JpaSearchUtils.buildAndSpec(searchFilters), pageRequest)
                .map(warnFactory::toResponse);
        return ResponseEntity.ok(page);
    }

    /**
     * Streams closed records as CSV using the filters of findHistoryPage. Unlike the paged query,
     * a missing end_time is replaced by the current time.
     */
    @GetMapping("/history/export")
    @Operation(summary = "历史告警-导出")
    @AppFunctionInfo(name = "历史告警-导出", groupKey = "framework:openplant:record", functions = "framework:openplant:record:find")
    public ResponseEntity<StreamingResponseBody> exportHistory(@RequestParam(required = false) Long start_time,
                                                               @RequestParam(required = false) Long end_time,
                                                               @RequestParam(required = false) OPAlarmLevel alarmLevel,
                                                               @RequestParam(required = false) String category,
                                                               @RequestParam(required = false) String warnName,
                                                               @RequestParam(required = false) String warnDesc,
                                                               @RequestParam(required = false) Boolean confirmed,
                                                               @RequestParam(required = false) Set<String> tags) {
        List<SearchFilter> searchFilters = new ArrayList<>();
        // 历史-已结束
        searchFilters.add(SearchFilter.equal("finished", true));
        searchFilters.add(SearchFilter.ge("statusBeginTime", start_time));

        // A missing upper bound becomes now; for example, a request with only start_time exports
        // everything closed from that time up to the request.
        if (Objects.isNull(end_time)) {
            end_time = System.currentTimeMillis();
        }
        searchFilters.add(SearchFilter.le("statusBeginTime", end_time));
        searchFilters.add(SearchFilter.equal("confirmed", confirmed));

        if (StringUtils.hasText(category) ||
                StringUtils.hasText(warnName) ||
                StringUtils.hasText(warnDesc) ||
                (!Objects.isNull(alarmLevel)) ||
                (!ObjectUtils.isEmpty(tags))) {
            List<SearchFilter> ruleFilter = List.of(
                    SearchFilter.equal("alarmLevel", alarmLevel),
                    SearchFilter.like("category", category),
                    SearchFilter.like("name", warnName),
                    SearchFilter.like("remark", warnDesc)
            );
            Specification<WarnRule> ruleSpec = JpaSearchUtils.buildAndSpec(ruleFilter);

            if (!ObjectUtils.isEmpty(tags)) {
                List<SearchFilter> tagFilters = new ArrayList<>();
                tags.forEach(warnTag -> tagFilters.add(SearchFilter.contains("tags", warnTag)));
                Specification<WarnRule> tagSpec = JpaSearchUtils.buildOrSpec(tagFilters);
                ruleSpec = JpaSearchUtils.and(ruleSpec, tagSpec);
            }

            // Ids of matching rules, narrowed next to the permitted ones for non-admins.
            List<String> warnIds_filter = warnRuleService.findAll(ruleSpec).stream().map(WarnRule::getId).collect(Collectors.toList());

            if (!HeaderContextHolder.getUser().getAdmin()) {
                List<String> warnIds_auth = warnPermissionService.findAllWarnIdByUser(HeaderContextHolder.getUser());
                warnIds_filter.retainAll(warnIds_auth);
            }

            searchFilters.add(SearchFilter.in("warnId", warnIds_filter));
        } else {
            if (!HeaderContextHolder.getUser().getAdmin()) {
                List<String> warnIds_auth = warnPermissionService.findAllWarnIdByUser(HeaderContextHolder.getUser());
                searchFilters.add(SearchFilter.in("warnId", warnIds_auth));
            }
        }

        // Built here on the request thread and captured by the streaming lambda below.
        Specification<WarnRecord> spec = JpaSearchUtils.buildAndSpec(searchFilters);
        String fileName = "历史告警_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")) + ".csv";
        // Captured before streaming for the same reason as in export: the body runs after this
        // method returns.
        String compCode = HeaderContextHolder.getUser().getCompCode();
        StreamingResponseBody responseBody = outputStream -> {
            try {
                DataSourceUtils.set(compCode);
                warnRecordExportService.exportCsv(outputStream, spec);
            } catch (Exception e) {
                logger.error("历史告警导出失败", e);
                outputStream.write(("导出失败: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
                throw new BaseException("导出失败:" + e.getMessage());
            }
        };
        String encodedFileName = ServletUtils.urlEncode(fileName);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.TEXT_PLAIN);
        headers.setContentDisposition(ContentDisposition.attachment().filename(encodedFileName).build());
        headers.setAccessControlExposeHeaders(Collections.singletonList(HttpHeaders.CONTENT_DISPOSITION));
        return ResponseEntity.ok().headers(headers).body(responseBody);
    }

    /**
     * Confirms one open record. It checks that the record exists, that it is not yet confirmed,
     * and that the user shares a role with the record's rule. It then closes and confirms the
     * record and sets expireDate delay minutes ahead. It answers 204 on success and 404 when no
     * record has the id.
     */
    @PutMapping("/confirm/{id}")
    @Operation(summary = "确认")
    @AppFunctionInfo(name = "确认", groupKey = "framework:openplant:record", functions = "framework:openplant:record:update", url = "/warnRecords/confirm/{id}", httpMethod = AppFunctionInfo.MethodType.PUT)
    public ResponseEntity<Page<WarnNotificationResponse>> confirm(@PathVariable String id,
                                                                  @RequestParam(required = false) String confirmInfo,
                                                                  @RequestParam Integer delay) {
        Optional<WarnRecord> optional = warnRecordService.findById(id);
        if (optional.isEmpty()) {
            return ResponseEntity.notFound().build();
        }
        WarnRecord warnRecord = optional.get();

        // A record already confirmed is rejected with an error rather than confirmed a second
        // time.
        if (warnRecord.getConfirmed().equals(Boolean.TRUE)) {
            throw new BaseException("报警确认重复");
        }

        // Company code and login id select the user's roles in the role service, and the user name
        // is stored as confirmBy.
        String compCode = HeaderContextHolder.getUser().getCompCode();
        String username = HeaderContextHolder.getUser().getUserName();
        String loginId = HeaderContextHolder.getUser().getLoginId();
        Set<String> userRoles = new HashSet<>();
        ListRsp<RoleRsp> roleRspListRsp = remoteRoleService.listByUser(loginId, compCode);
        // An empty or absent role list leaves userRoles empty, which is refused just below.
        if (!ObjectUtils.isEmpty(roleRspListRsp.getList())) {
            roleRspListRsp.getList().forEach(roleRsp -> userRoles.add(roleRsp.getId()));
        }
        // A user with no roles at all is refused before the rule's roles are loaded.
        if (userRoles.isEmpty()) {
            throw new BaseException("无操作权限");
        }

        // The user needs at least one role in common with the record's rule. retainAll keeps only
        // the shared roles; for example, user {r1, r2} and rule {r2, r3} leave {r2}, and the
        // confirm goes ahead.
        Set<String> ruleRoles = warnPermissionService.findAllRoleByWarnRuleId(warnRecord.getWarnId());
        userRoles.retainAll(ruleRoles);
        if (userRoles.isEmpty()) {
            throw new BaseException("无操作权限");
        }

        // One timestamp serves as confirm time, start of the expiry delay and end of the duration.
        // Duration is whole seconds since the record began, truncated: begin 1,000,000 ms and now
        // 1,125,500 ms give 125.
        long millis = System.currentTimeMillis();
        long secs = (millis - warnRecord.getStatusBeginTime()) / 1000;

        // Confirming also marks the record finished, which moves it out of the open-record queries
        // and into the history ones.
        warnRecord.setFinished(Boolean.TRUE);
        warnRecord.setConfirmed(Boolean.TRUE);
        warnRecord.setConfirmTime(millis);
        warnRecord.setConfirmBy(username);
        warnRecord.setConfirmInfo(confirmInfo);
        // delay is in minutes: delay 5 sets expireDate to now plus 300,000 ms.
        warnRecord.setExpireDate(millis + delay * 60 * 1000L);
        // confirmDuration is stored in seconds; the client queries multiply their minute-based
        // confirmDuration by 60 before comparing against it.
        warnRecord.setConfirmDuration(secs);
        // All fields are set on the loaded entity first, then handed to the service in a single
        // confirm call.
        warnRecordService.confirm(warnRecord);

        return ResponseEntity.noContent().build();
    }

    /**
     * Lists records from findRealRecords that belong to rules the user is permitted on, filtered
     * in memory. Admins are filtered by the same permission list here.
     */
    @GetMapping("/confirmList")
    @Operation(summary = "确认列表")
    @AppFunctionInfo(name = "确认列表", groupKey = "framework:openplant:record", functions = "framework:openplant:record:find", url = "/warnRecords/confirmList", httpMethod = AppFunctionInfo.MethodType.GET)
    public ResponseEntity<List<WarnRecordResponse>> confirmList() {
        List<String> warnIds = warnPermissionService.findAllWarnIdByUser(HeaderContextHolder.getUser());
        List<WarnRecordResponse> list = warnRecordService.findRealRecords()
                .stream()
                .filter(p -> warnIds.contains(p.getWarnId()))
                .map(warnFactory::toResponse)
                .toList();
        return ResponseEntity.ok(list);
    }

    /**
     * Confirms the records whose ids are in the body, all or nothing on permission: if any loaded
     * record belongs to a rule the user lacks, nothing is confirmed. Ids with no record are simply
     * not loaded, and an empty body passes the check because allMatch over no records is true.
     */
    @PutMapping("/confirmAll")
    @Operation(summary = "全部确认")
    @AppFunctionInfo(name = "全部确认", groupKey = "framework:openplant:record", functions = "framework:openplant:record:update", url = "/warnRecords/confirmAll", httpMethod = AppFunctionInfo.MethodType.PUT)
    public ResponseEntity<Page<WarnNotificationResponse>> confirmAll(@RequestParam(required = false) String confirmAllInfo,
                                                                     @RequestParam Integer delay,
                                                                     @RequestBody List<String> idsList) {
        String username = HeaderContextHolder.getUser().getUserName();
        List<SearchFilter> filters = List.of(SearchFilter.in("id", idsList));
        Specification<WarnRecord> spec = JpaSearchUtils.buildAndSpec(filters);
        List<WarnRecord> records = warnRecordService.findAll(spec);
        // Unlike the GET queries, admins get no bypass here; the check uses the permission list
        // alone.
        List<String> warnIds = warnPermissionService.findAllWarnIdByUser(HeaderContextHolder.getUser());
        if (!records.stream().allMatch(record -> warnIds.contains(record.getWarnId()))) {
            throw new BaseException("无操作权限");
        }
        // The service does the confirming, given the shared info text, the user name and the delay
        // in minutes.
        warnRecordService.confirmAll(records, confirmAllInfo, username, delay);
        return ResponseEntity.noContent().build();
    }

    /**
     * Confirms closed records rule by rule across every rule the user is permitted on. It sums the
     * counts the service reports for logging and returns only 204.
     */
    @PutMapping("/history/confirmAll")
    @Operation(summary = "历史告警-全部确认")
    @AppFunctionInfo(name = "历史告警-全部确认", groupKey = "framework:openplant:record", functions = "framework:openplant:record:update", url = "/warnRecords/history/confirmAll", httpMethod = AppFunctionInfo.MethodType.PUT)
    public ResponseEntity<Page<WarnNotificationResponse>> historyConfirmAll(@RequestParam(required = false) String confirmAllInfo) {

        List<String> warnIds = warnPermissionService.findAllWarnIdByUser(HeaderContextHolder.getUser());

        AtomicInteger total = new AtomicInteger();

        // One service call per permitted rule id; a user with no permitted rules triggers none and
        // logs a total of 0.
        for (String warnId : warnIds) {
            int updated = warnRecordService.historyConfirmAll(warnId, confirmAllInfo, HeaderContextHolder.getUser().getUserName());
            total.addAndGet(updated);
        }

        logger.info("批量确认历史告警记录共{}条", total.get());

        return ResponseEntity.noContent().build();
    }

    /**
     * Confirms one closed record with the same existence, duplicate and role checks as confirm.
     * Before handing the record to historyConfirm, this method changes only confirmBy, confirmInfo
     * and expireDate.
     */
    @PutMapping("/history/confirm/{id}")
    @Operation(summary = "历史告警-确认")
    @AppFunctionInfo(name = "历史告警-确认", groupKey = "framework:openplant:record", functions = "framework:openplant:record:update", url = "/warnRecords/history/confirm/{id}", httpMethod = AppFunctionInfo.MethodType.PUT)
    public ResponseEntity<Page<WarnNotificationResponse>> historyConfirm(@PathVariable String id,
                                                                         @RequestParam(required = false) String confirmInfo) {
        Optional<WarnRecord> optional = warnRecordService.findById(id);
        if (optional.isEmpty()) {
            return ResponseEntity.notFound().build();
        }
        WarnRecord warnRecord = optional.get();

        if (warnRecord.getConfirmed().equals(Boolean.TRUE)) {
            throw new BaseException("报警确认重复");
        }

        String compCode = HeaderContextHolder.getUser().getCompCode();
        String username = HeaderContextHolder.getUser().getUserName();
        String loginId = HeaderContextHolder.getUser().getLoginId();
        Set<String> userRoles = new HashSet<>();
        ListRsp<RoleRsp> roleRspListRsp = remoteRoleService.listByUser(loginId, compCode);
        if (!ObjectUtils.isEmpty(roleRspListRsp.getList())) {
            roleRspListRsp.getList().forEach(roleRsp -> userRoles.add(roleRsp.getId()));
        }
        if (userRoles.isEmpty()) {
            throw new BaseException("无操作权限");
        }

        // Same role intersection as in confirm: at least one role must be shared with the record's
        // rule.
        Set<String> ruleRoles = warnPermissionService.findAllRoleByWarnRuleId(warnRecord.getWarnId());
        userRoles.retainAll(ruleRoles);
        if (userRoles.isEmpty()) {
            throw new BaseException("无操作权限");
        }

        warnRecord.setConfirmBy(username);
        warnRecord.setConfirmInfo(confirmInfo);
        // expireDate is set to 0 here, instead of now plus a delay as in confirm.
        warnRecord.setExpireDate(0L);

        warnRecordService.historyConfirm(warnRecord);
        return ResponseEntity.noContent().build();
    }

    /**
     * Returns the detail text of one knowledge entry by code. It answers 200 with an empty body
     * when the code is blank or no entry has it.
     */
    @GetMapping("/knowledge")
    @Operation(summary = "获取知识库详情")
    @AppFunctionInfo(name = "获取知识库详情", groupKey = "framework:openplant:record", functions = "framework:openplant:record:find", url = "/warnRecords/knowledge", httpMethod = AppFunctionInfo.MethodType.GET)
    public ResponseEntity<String> findKnowledge(@RequestParam(required = false) String knowledgeCode) {
        if (!StringUtils.hasText(knowledgeCode)) {
            return ResponseEntity.ok(null);
        }

        WarnKnowledgeEntity warnKnowledgeEntity = warnKnowledgeService.findByEncode(knowledgeCode);
        if (warnKnowledgeEntity == null) {
            return ResponseEntity.ok(null);
        }
        return ResponseEntity.ok(warnKnowledgeEntity.getKnowledgeDetail());
    }

    /**
     * Builds the detail view of one record: its response, the knowledge entries linked to its
     * rule, and the related points. Each point carries a flag saying whether an alarm record began
     * on it inside this record's time window.
     */
    @GetMapping("/details/{id}")
    @Operation(summary = "查看告警详细信息")
    @AppFunctionInfo(name = "查看告警详细信息", groupKey = "framework:openplant:record", functions = "framework:openplant:record:find", url = "/warnRecords/details/{id}", httpMethod = AppFunctionInfo.MethodType.GET)
    public ResponseEntity<WarnRecordResponse> details(@PathVariable String id) {
        Optional<WarnRecord> optional = warnRecordService.findById(id);
        if (optional.isEmpty()) {
            return ResponseEntity.notFound().build();
        }
        WarnRecord warnRecord = optional.get();
        WarnRecordResponse response = warnFactory.toResponse(warnRecord);
        // Knowledge codes come from the record's rule, not the record, so every record of one rule
        // shows the same entries.
        List<String> knowledgeCodes = warnKnowledgeRelationService.findAllByWarnId(warnRecord.getWarnId()).stream().map(WarnKnowledgeRelation::getKnowledgeCode).collect(Collectors.toList());
        List<WarnKnowledgeResponse> knowledgeList = warnKnowledgeService.findByEncodes(knowledgeCodes).stream().map(x -> {
            WarnKnowledgeResponse warnKnowledgeResponse = new WarnKnowledgeResponse();
            warnKnowledgeResponse.setKnowledgeEncode(x.getKnowledgeEncode());
            warnKnowledgeResponse.setKnowledgeTitle(x.getKnowledgeTitle());
            warnKnowledgeResponse.setKnowledgeDetail(x.getKnowledgeDetail());
            // createDate is converted to epoch milliseconds through the server's default zone.
            warnKnowledgeResponse.setCreateDate(x.getCreateDate().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
            return warnKnowledgeResponse;
        }).collect(Collectors.toList());

        response.setKnowledges(knowledgeList);

        List<WarnRulePointRelation> warnRulePointRelationList = warnRulePointRelationService.findAllByMasterWarnId(warnRecord.getWarnId());
        // The points to show are the rule's secondary points, with the record's own point appended
        // last.
        List<String> pointRelationCodes = warnRulePointRelationList.stream().map(WarnRulePointRelation::getSlaverPointCode).collect(Collectors.toList());
        pointRelationCodes.add(warnRecord.getPointCode());
        // Maps each secondary point code to its reference. Relations missing either value are
        // dropped, since Collectors.toMap rejects null values, and the first reference wins on a
        // duplicate code. The record's own point gets a reference only if it also appears as a
        // secondary point.
        Map<String, String> pointRelationMap = warnRulePointRelationList.stream().filter(x -> Objects.nonNull(x.getReference())).filter(x -> Objects.nonNull(x.getSlaverPointCode())).collect(Collectors.toMap(WarnRulePointRelation::getSlaverPointCode, WarnRulePointRelation::getReference, (k1, k2) -> k1));

        TsdbListQuery query = TsdbListQuery.builder().pointCodesIn(pointRelationCodes).build();
        // The point list is built only from what this returns, so unknown codes are silently
        // absent; if it returns nothing, relationPoints is left unset.
        List<TsdbInfoResponse> pointResponses = tsdbProvideHelper.listAllPoints(query);

        if (!CollectionUtils.isEmpty(pointResponses)) {
            List<DataPointInfo> dataPointInfoList = new ArrayList<>();

            List<String> pointCodes = pointResponses.stream().map(TsdbInfoResponse::getPointCode).collect(Collectors.toList());
            ArrayList<SearchFilter> searchFilters = new ArrayList<>();
            // Finds records on any listed point whose statusBeginTime falls within this record's
            // begin and end, both inclusive. For example, begin 1000 and end 5000 match a record
            // on a related point that began at 3000. This record can match itself and so flag its
            // own point.
            searchFilters.add(SearchFilter.in("pointCode", pointCodes));
            searchFilters.add(SearchFilter.ge("statusBeginTime", warnRecord.getStatusBeginTime()));
            searchFilters.add(SearchFilter.le("statusBeginTime", warnRecord.getStatusEndTime()));
            Specification<WarnRecord> spec = JpaSearchUtils.buildAndSpec(searchFilters);
            List<WarnRecord> all = warnRecordService.findAll(spec);
            // Grouped by point code, so each point's flag is a single map lookup.
            Map<String, List<WarnRecord>> recordMap = all.stream().collect(Collectors.groupingBy(WarnRecord::getPointCode));

            for (TsdbInfoResponse pointResponse : pointResponses) {
                DataPointInfo dataPointInfo = new DataPointInfo();
                // Copies the properties with matching names and types from the point response,
                // then adds the reference and the warn flag.
                BeanUtils.copyProperties(pointResponse, dataPointInfo);
                dataPointInfo.setReference(pointRelationMap.get(pointResponse.getPointCode()));
                List<WarnRecord> warnRecords = recordMap.get(pointResponse.getPointCode());
                // A point with no grouped records gets false, and one with any record in the
                // window gets true.
                dataPointInfo.setWarnStatus(!CollectionUtils.isEmpty(warnRecords));
                dataPointInfoList.add(dataPointInfo);
            }

            response.setRelationPoints(dataPointInfoList);
        }

        return ResponseEntity.ok(response);
    }

    /**
     * Lists the record's own point and its rule's secondary points as returned by
     * tsdbProvideHelper. The record's own point is marked not auxiliary, and every other point is
     * marked auxiliary.
     */
    @GetMapping("/realTimeInfo/{id}")
    @Operation(summary = "查看实时数据所需数据中心点数据")
    @AppFunctionInfo(name = "查看实时数据所需数据中心点数据", groupKey = "framework:openplant:record", functions = "framework:openplant:record:find", url = "/warnRecords/realTimeInfo/{id}", httpMethod = AppFunctionInfo.MethodType.GET)
    public ResponseEntity<List<RealTimePointInfo>> realTime(@PathVariable String id) {
        ArrayList<RealTimePointInfo> result = new ArrayList<>();
        Optional<WarnRecord> optional = warnRecordService.findById(id);
        if (optional.isEmpty()) {
            return ResponseEntity.notFound().build();
        }
        WarnRecord warnRecord = optional.get();
        String pointCodeMain = warnRecord.getPointCode();
        // Relations are selected by an equality filter on masterWarnId, which is set to this
        // record's rule id.
        List<String> pointRelationCodes = warnRulePointRelationService.findAll(JpaSearchUtils.buildAndSpec(SearchFilter.equal("masterWarnId", warnRecord.getWarnId()))).stream().map(WarnRulePointRelation::getSlaverPointCode).collect(Collectors.toList());
        pointRelationCodes.add(pointCodeMain);
        TsdbListQuery query = TsdbListQuery.builder().pointCodesIn(pointRelationCodes).build();
        List<TsdbInfoResponse> pointResponses = tsdbProvideHelper.listAllPoints(query);

        if (!CollectionUtils.isEmpty(pointResponses)) {
            for (TsdbInfoResponse pointResponse : pointResponses) {
                RealTimePointInfo realTimePointInfo = new RealTimePointInfo();
                BeanUtils.copyProperties(pointResponse, realTimePointInfo);
                // Every point starts as auxiliary, and only the one whose code equals the record's
                // point code is switched to main.
                realTimePointInfo.setAuxiliary(true);
                if (pointResponse.getPointCode().equals(pointCodeMain)) {
                    realTimePointInfo.setAuxiliary(false);
                }
                result.add(realTimePointInfo);
            }
        }

        return ResponseEntity.ok(result);
    }

    /**
     * Counts open records through countByFinishedFalse with no permission filtering, and wraps the
     * count in JsonResult.
     */
    @GetMapping("/realAlarmCount")
    @Operation(summary = "获取当前实时报警数量")
    @AppFunctionInfo(name = "获取当前实时报警数量", groupKey = "framework:openplant:record", functions = "framework:openplant:record:find", url = "/warnRecords/realAlarmCount", httpMethod = AppFunctionInfo.MethodType.GET)
    public ResponseEntity<JsonResult<Long>> getRealAlarmCount() {
        Long count = warnRecordService.countByFinishedFalse();
        return ResponseEntity.ok(JsonResult.success(count));
    }

    /**
     * Client list query over all records, returning the full result unpaged. With authFilter true,
     * the rule ids are narrowed to the user's permitted ones; without it, no permission narrowing
     * applies. Rule criteria narrow further, and then each supplied record field becomes an AND
     * filter.
     */
    @Operation(summary = "Client-查询报警记录")
    @PostMapping("/client/queryAll")
    public ResponseEntity<List<WarnRecordResponse>> queryAll(@RequestBody WarnRecordQuery query) {

        // 按当前用户有权限的规则过滤
        if (Boolean.TRUE.equals(query.getAuthFilter())) {
            List<String> warnIds_auth = warnPermissionService.findAllWarnIdByUser(HeaderContextHolder.getUser());

            // When the request already lists rule ids, they are intersected in place with the
            // permitted ones; for example, requested {r1, r4} and permitted {r1, r2} leave {r1}.
            // Otherwise the permitted list becomes the id list.
            if (Objects.nonNull(query.getRuleIdIn())) {
                query.getRuleIdIn().retainAll(warnIds_auth);
            } else {
                query.setRuleIdIn(warnIds_auth);
            }
        }

        // 规则关联过滤
        if (StringUtils.hasText(query.getWarnName()) ||
                StringUtils.hasText(query.getWarnDesc()) ||
                StringUtils.hasText(query.getWarnCategory()) ||
                !CollectionUtils.isEmpty(query.getWarnTags()) ||
                (!Objects.isNull(query.getAlarmLevel()))) {
            // Here category must match exactly, unlike the like match in the GET endpoints; level
            // is exact, and description and name are like matches.
            List<SearchFilter> ruleFilter = List.of(
                    SearchFilter.equal("category", query.getWarnCategory()),
                    SearchFilter.equal("alarmLevel", query.getAlarmLevel()),
                    SearchFilter.like("remark", query.getWarnDesc()),
                    SearchFilter.like("name", query.getWarnName())
            );
            Specification<WarnRule> ruleSpec = JpaSearchUtils.buildAndSpec(ruleFilter);

            if (!CollectionUtils.isEmpty(query.getWarnTags())) {
                List<SearchFilter> tagFilters = new ArrayList<>();
                query.getWarnTags().forEach(warnTag -> tagFilters.add(SearchFilter.contains("tags", warnTag)));
                Specification<WarnRule> tagSpec = JpaSearchUtils.buildOrSpec(tagFilters);
                ruleSpec = JpaSearchUtils.and(ruleSpec, tagSpec);
            }

            List<String> warnIds_filter = warnRuleService.findAll(ruleSpec).stream().map(WarnRule::getId).collect(Collectors.toList());

            // Intersected with whatever the permission step left, so the two narrowings combine,
            // and their order does not change the result.
            if (Objects.nonNull(query.getRuleIdIn())) {
                query.getRuleIdIn().retainAll(warnIds_filter);
            } else {
                query.setRuleIdIn(warnIds_filter);
            }
        }

        List<SearchFilter> searchFilters = new ArrayList<>();

        // finished and confirmed both come from the query, so this endpoint can return open and
        // closed records alike.
        searchFilters.add(SearchFilter.equal("finished", query.getFinished()));
        searchFilters.add(SearchFilter.equal("confirmed", query.getConfirmed()));
        searchFilters.add(SearchFilter.ge("statusBeginTime", query.getBeginTime()));
        searchFilters.add(SearchFilter.le("statusBeginTime", query.getEndTime()));
        if (Objects.nonNull(query.getConfirmDuration())) {
            // confirmDuration in the query is in minutes while the stored value is in seconds: 10
            // becomes 600, which keeps records confirmed within ten minutes of their start.
            searchFilters.add(SearchFilter.le("confirmDuration", query.getConfirmDuration() * 60L));
        }

        // List filters are added only when the list is non-null; a list that is present but empty
        // is still added.
        if (Objects.nonNull(query.getIdIn())) {
            searchFilters.add(SearchFilter.in("id", query.getIdIn()));
        }
        if (Objects.nonNull(query.getIdNotIn())) {
            searchFilters.add(SearchFilter.notIn("id", query.getIdNotIn()));
        }
        // Once either narrowing step has run, ruleIdIn is non-null and restricts the records to
        // those rules.
        if (Objects.nonNull(query.getRuleIdIn())) {
            searchFilters.add(SearchFilter.in("warnId", query.getRuleIdIn()));
        }
        if (Objects.nonNull(query.getPointCodeIn())) {
            searchFilters.add(SearchFilter.in("pointCode", query.getPointCodeIn()));
        }

        // Prefix match on the point code, added only when the prefix has text.
        if (StringUtils.hasText(query.getPointCodeStartWith())) {
            searchFilters.add(SearchFilter.startWith("pointCode", query.getPointCodeStartWith()));
        }

        Specification<WarnRecord> spec = JpaSearchUtils.buildAndSpec(searchFilters);
        // The whole matching set is loaded and mapped, with no paging or sort applied.
        List<WarnRecordResponse> result = warnRecordService.findAll(spec).stream().map(warnFactory::toResponse).collect(Collectors.toList());
        return ResponseEntity.ok(result);
    }

    /**
     * Client list of open records only, with the same authFilter and rule narrowing as queryAll;
     * the query's confirmed and confirmDuration are not applied here.
     */
    @Operation(summary = "Client-查询当前报警记录")
    @PostMapping("/client/current/findAll")
    public ResponseEntity<List<WarnRecordResponse>> currentFindAll(@RequestBody WarnRecordQuery query) {

        // 按当前用户有权限的规则过滤
        if (Boolean.TRUE.equals(query.getAuthFilter())) {
            // Permitted rule ids either replace ruleIdIn or are intersected into it in place.
            List<String> warnIds_auth = warnPermissionService.findAllWarnIdByUser(HeaderContextHolder.getUser());

            if (Objects.nonNull(query.getRuleIdIn())) {
                query.getRuleIdIn().retainAll(warnIds_auth);
            } else {
                query.setRuleIdIn(warnIds_auth);
            }
        }

        // 规则关联过滤
        if (StringUtils.hasText(query.getWarnName()) ||
                StringUtils.hasText(query.getWarnDesc()) ||
                StringUtils.hasText(query.getWarnCategory()) ||
                !CollectionUtils.isEmpty(query.getWarnTags()) ||
                (!Objects.isNull(query.getAlarmLevel()))) {
            List<SearchFilter> ruleFilter = List.of(
                    SearchFilter.equal("category", query.getWarnCategory()),
                    SearchFilter.equal("alarmLevel", query.getAlarmLevel()),
                    SearchFilter.like("remark", query.getWarnDesc()),
                    SearchFilter.like("name", query.getWarnName())
            );
            Specification<WarnRule> ruleSpec = JpaSearchUtils.buildAndSpec(ruleFilter);

            if (!CollectionUtils.isEmpty(query.getWarnTags())) {
                List<SearchFilter> tagFilters = new ArrayList<>();
                query.getWarnTags().forEach(warnTag -> tagFilters.add(SearchFilter.contains("tags", warnTag)));
                Specification<WarnRule> tagSpec = JpaSearchUtils.buildOrSpec(tagFilters);
                ruleSpec = JpaSearchUtils.and(ruleSpec, tagSpec);
            }

            // Matching rule ids are intersected into ruleIdIn, or become it when it is absent.
            List<String> warnIds_filter = warnRuleService.findAll(ruleSpec).stream().map(WarnRule::getId).collect(Collectors.toList());

            if (Objects.nonNull(query.getRuleIdIn())) {
                query.getRuleIdIn().retainAll(warnIds_filter);
            } else {
                query.setRuleIdIn(warnIds_filter);
            }
        }

        List<SearchFilter> searchFilters = new ArrayList<>();
        // finished is fixed to false rather than taken from the query.
        searchFilters.add(SearchFilter.equal("finished", false));
        searchFilters.add(SearchFilter.ge("statusBeginTime", query.getBeginTime()));
        searchFilters.add(SearchFilter.le("statusBeginTime", query.getEndTime()));

        if (Objects.nonNull(query.getIdIn())) {
            searchFilters.add(SearchFilter.in("id", query.getIdIn()));
        }
        if (Objects.nonNull(query.getIdNotIn())) {
            searchFilters.add(SearchFilter.notIn("id", query.getIdNotIn()));
        }
        if (Objects.nonNull(query.getRuleIdIn())) {
            searchFilters.add(SearchFilter.in("warnId", query.getRuleIdIn()));
        }
        if (Objects.nonNull(query.getPointCodeIn())) {
            searchFilters.add(SearchFilter.in("pointCode", query.getPointCodeIn()));
        }

        if (StringUtils.hasText(query.getPointCodeStartWith())) {
            searchFilters.add(SearchFilter.startWith("pointCode", query.getPointCodeStartWith()));
        }

        // All filters are ANDed, and the full matching set is returned unpaged.
        Specification<WarnRecord> spec = JpaSearchUtils.buildAndSpec(searchFilters);
        List<WarnRecordResponse> result = warnRecordService.findAll(spec).stream().map(warnFactory::toResponse).collect(Collectors.toList());
        return ResponseEntity.ok(result);
    }

    /**
     * Paged variant of currentFindAll; the paging comes from the page, size, sort and attr fields
     * of the query body.
     */
    @Operation(summary = "Client-分页查询当前报警记录")
    @PostMapping("/client/current/pageAll")
    public ResponseEntity<Page<WarnRecordResponse>> currentPageAll(@RequestBody WarnRecordQuery query) {

        // 按当前用户有权限的规则过滤
        if (Boolean.TRUE.equals(query.getAuthFilter())) {
            // Same permission narrowing as in queryAll, applied only when authFilter is true.
            List<String> warnIds_auth = warnPermissionService.findAllWarnIdByUser(HeaderContextHolder.getUser());

            if (Objects.nonNull(query.getRuleIdIn())) {
                query.getRuleIdIn().retainAll(warnIds_auth);
            } else {
                query.setRuleIdIn(warnIds_auth);
            }
        }

        // 规则关联过滤
        if (StringUtils.hasText(query.getWarnName()) ||
                StringUtils.hasText(query.getWarnDesc()) ||
                StringUtils.hasText(query.getWarnCategory()) ||
                !CollectionUtils.isEmpty(query.getWarnTags()) ||
                (!Objects.isNull(query.getAlarmLevel()))) {
            List<SearchFilter> ruleFilter = List.of(
                    SearchFilter.equal("category", query.getWarnCategory()),
                    SearchFilter.equal("alarmLevel", query.getAlarmLevel()),
                    SearchFilter.like("remark", query.getWarnDesc()),
                    SearchFilter.like("name", query.getWarnName())
            );
            Specification<WarnRule> ruleSpec = JpaSearchUtils.buildAndSpec(ruleFilter);

            if (!CollectionUtils.isEmpty(query.getWarnTags())) {
                List<SearchFilter> tagFilters = new ArrayList<>();
                query.getWarnTags().forEach(warnTag -> tagFilters.add(SearchFilter.contains("tags", warnTag)));
                Specification<WarnRule> tagSpec = JpaSearchUtils.buildOrSpec(tagFilters);
                ruleSpec = JpaSearchUtils.and(ruleSpec, tagSpec);
            }

            // Ids of the matching rules, combined with any ids already in ruleIdIn.
            List<String> warnIds_filter = warnRuleService.findAll(ruleSpec).stream().map(WarnRule::getId).collect(Collectors.toList());

            if (Objects.nonNull(query.getRuleIdIn())) {
                query.getRuleIdIn().retainAll(warnIds_filter);
            } else {
                query.setRuleIdIn(warnIds_filter);
            }
        }

        List<SearchFilter> searchFilters = new ArrayList<>();

        // Open records only, bounded by the optional begin and end times on statusBeginTime.
        searchFilters.add(SearchFilter.equal("finished", false));
        searchFilters.add(SearchFilter.ge("statusBeginTime", query.getBeginTime()));
        searchFilters.add(SearchFilter.le("statusBeginTime", query.getEndTime()));

        if (Objects.nonNull(query.getIdIn())) {
            searchFilters.add(SearchFilter.in("id", query.getIdIn()));
        }
        if (Objects.nonNull(query.getIdNotIn())) {
            searchFilters.add(SearchFilter.notIn("id", query.getIdNotIn()));
        }
        if (Objects.nonNull(query.getRuleIdIn())) {
            searchFilters.add(SearchFilter.in("warnId", query.getRuleIdIn()));
        }
        if (Objects.nonNull(query.getPointCodeIn())) {
            searchFilters.add(SearchFilter.in("pointCode", query.getPointCodeIn()));
        }

        if (StringUtils.hasText(query.getPointCodeStartWith())) {
            searchFilters.add(SearchFilter.startWith("pointCode", query.getPointCodeStartWith()));
        }

        Specification<WarnRecord> spec = JpaSearchUtils.buildAndSpec(searchFilters);

        // Same default as findPage: sort by statusBeginTime, newest first, with "warnTime" mapped
        // to statusBeginTime. This writes into the query object before its fields are copied into
        // pagingParam.
        if (!StringUtils.hasText(query.getAttr())) {
            query.setAttr("statusBeginTime");
            query.setSort("DESC");
        } else if ("warnTime".equals(query.getAttr())) {
            query.setAttr("statusBeginTime");
        }

        // The body's paging fields are copied into a PagingParam so that
        // PageUtils.buildPageRequest can be reused.
        PagingParam pagingParam = new PagingParam();

        pagingParam.setPage(query.getPage());
        pagingParam.setSize(query.getSize());
        pagingParam.setSort(query.getSort());
        pagingParam.setAttr(query.getAttr());
        PageRequest pageRequest = PageUtils.buildPageRequest(pagingParam);
        Page<WarnRecordResponse> result = warnRecordService.findAll(spec, pageRequest).map(warnFactory::toResponse);

        return ResponseEntity.ok(result);
    }

    /**
     * Client list of closed records, applying confirmed and the minute-based confirmDuration as
     * queryAll does.
     */
    @Operation(summary = "Client-查询历史报警记录")
    @PostMapping("/client/history/findAll")
    public ResponseEntity<List<WarnRecordResponse>> historyFindAll(@RequestBody WarnRecordQuery query) {

        // 按当前用户有权限的规则过滤
        if (Boolean.TRUE.equals(query.getAuthFilter())) {
            // Permission narrowing runs first when authFilter is true, and the rule narrowing
            // below intersects with its result.
            List<String> warnIds_auth = warnPermissionService.findAllWarnIdByUser(HeaderContextHolder.getUser());

            if (Objects.nonNull(query.getRuleIdIn())) {
                query.getRuleIdIn().retainAll(warnIds_auth);
            } else {
                query.setRuleIdIn(warnIds_auth);
            }
        }

        // 规则关联过滤
        if (StringUtils.hasText(query.getWarnName()) ||
                StringUtils.hasText(query.getWarnDesc()) ||
                StringUtils.hasText(query.getWarnCategory()) ||
                !CollectionUtils.isEmpty(query.getWarnTags()) ||
                (!Objects.isNull(query.getAlarmLevel()))) {
            List<SearchFilter> ruleFilter = List.of(
                    SearchFilter.equal("category", query.getWarnCategory()),
                    SearchFilter.equal("alarmLevel", query.getAlarmLevel()),
                    SearchFilter.like("remark", query.getWarnDesc()),
                    SearchFilter.like("name", query.getWarnName())
            );
            Specification<WarnRule> ruleSpec = JpaSearchUtils.buildAndSpec(ruleFilter);

            if (!CollectionUtils.isEmpty(query.getWarnTags())) {
                List<SearchFilter> tagFilters = new ArrayList<>();
                query.getWarnTags().forEach(warnTag -> tagFilters.add(SearchFilter.contains("tags", warnTag)));
                Specification<WarnRule> tagSpec = JpaSearchUtils.buildOrSpec(tagFilters);
                ruleSpec = JpaSearchUtils.and(ruleSpec, tagSpec);
            }

            // Matching rule ids narrow ruleIdIn in place, or become it when it is absent.
            List<String> warnIds_filter = warnRuleService.findAll(ruleSpec).stream().map(WarnRule::getId).collect(Collectors.toList());

            if (Objects.nonNull(query.getRuleIdIn())) {
                query.getRuleIdIn().retainAll(warnIds_filter);
            } else {
                query.setRuleIdIn(warnIds_filter);
            }
        }

        List<SearchFilter> searchFilters = new ArrayList<>();
        // Closed records only, with confirmed taken from the query.
        searchFilters.add(SearchFilter.equal("finished", true));
        searchFilters.add(SearchFilter.equal("confirmed", query.getConfirmed()));
        searchFilters.add(SearchFilter.ge("statusBeginTime", query.getBeginTime()));
        searchFilters.add(SearchFilter.le("statusBeginTime", query.getEndTime()));

        if (Objects.nonNull(query.getConfirmDuration())) {
            // Minutes to seconds; for example, 3 becomes 180.
            searchFilters.add(SearchFilter.le("confirmDuration", query.getConfirmDuration() * 60L));
        }

        if (Objects.nonNull(query.getIdIn())) {
            searchFilters.add(SearchFilter.in("id", query.getIdIn()));
        }
        if (Objects.nonNull(query.getIdNotIn())) {
            searchFilters.add(SearchFilter.notIn("id", query.getIdNotIn()));
        }
        if (Objects.nonNull(query.getRuleIdIn())) {
            searchFilters.add(SearchFilter.in("warnId", query.getRuleIdIn()));
        }
        if (Objects.nonNull(query.getPointCodeIn())) {
            searchFilters.add(SearchFilter.in("pointCode", query.getPointCodeIn()));
        }

        if (StringUtils.hasText(query.getPointCodeStartWith())) {
            searchFilters.add(SearchFilter.startWith("pointCode", query.getPointCodeStartWith()));
        }

        // Every filter is ANDed, and the result is returned unpaged.
        Specification<WarnRecord> spec = JpaSearchUtils.buildAndSpec(searchFilters);
        List<WarnRecordResponse> result = warnRecordService.findAll(spec).stream().map(warnFactory::toResponse).collect(Collectors.toList());
        return ResponseEntity.ok(result);
    }

    /**
     * Paged variant of historyFindAll, with the same default sort and paging construction as
     * currentPageAll.
     */
    @Operation(summary = "Client-分页查询历史报警记录")
    @PostMapping("/client/history/pageAll")
    public ResponseEntity<Page<WarnRecordResponse>> historyPageAll(@RequestBody WarnRecordQuery query) {

        // 按当前用户有权限的规则过滤
        if (Boolean.TRUE.equals(query.getAuthFilter())) {
            // Same authFilter narrowing as in the other client queries.
            List<String> warnIds_auth = warnPermissionService.findAllWarnIdByUser(HeaderContextHolder.getUser());

            if (Objects.nonNull(query.getRuleIdIn())) {
                query.getRuleIdIn().retainAll(warnIds_auth);
            } else {
                query.setRuleIdIn(warnIds_auth);
            }
        }

        // 规则关联过滤
        if (StringUtils.hasText(query.getWarnName()) ||
                StringUtils.hasText(query.getWarnDesc()) ||
                StringUtils.hasText(query.getWarnCategory()) ||
                !CollectionUtils.isEmpty(query.getWarnTags()) ||
                (!Objects.isNull(query.getAlarmLevel()))) {
            List<SearchFilter> ruleFilter = List.of(
                    SearchFilter.equal("category", query.getWarnCategory()),
                    SearchFilter.equal("alarmLevel", query.getAlarmLevel()),
                    SearchFilter.like("remark", query.getWarnDesc()),
                    SearchFilter.like("name", query.getWarnName())
            );
            Specification<WarnRule> ruleSpec = JpaSearchUtils.buildAndSpec(ruleFilter);

            if (!CollectionUtils.isEmpty(query.getWarnTags())) {
                List<SearchFilter> tagFilters = new ArrayList<>();
                query.getWarnTags().forEach(warnTag -> tagFilters.add(SearchFilter.contains("tags", warnTag)));
                Specification<WarnRule> tagSpec = JpaSearchUtils.buildOrSpec(tagFilters);
                ruleSpec = JpaSearchUtils.and(ruleSpec, tagSpec);
            }

            // Rule ids matching the criteria, intersected with or replacing ruleIdIn.
            List<String> warnIds_filter = warnRuleService.findAll(ruleSpec).stream().map(WarnRule::getId).collect(Collectors.toList());

            if (Objects.nonNull(query.getRuleIdIn())) {
                query.getRuleIdIn().retainAll(warnIds_filter);
            } else {
                query.setRuleIdIn(warnIds_filter);
            }
        }

        List<SearchFilter> searchFilters = new ArrayList<>();

        // Closed records only; confirmed and confirmDuration come from the query as in
        // historyFindAll.
        searchFilters.add(SearchFilter.equal("finished", true));
        searchFilters.add(SearchFilter.equal("confirmed", query.getConfirmed()));
        searchFilters.add(SearchFilter.ge("statusBeginTime", query.getBeginTime()));
        searchFilters.add(SearchFilter.le("statusBeginTime", query.getEndTime()));
        if (Objects.nonNull(query.getConfirmDuration())) {
            // Query minutes are converted to the stored seconds before comparison.
            searchFilters.add(SearchFilter.le("confirmDuration", query.getConfirmDuration() * 60L));
        }

        if (Objects.nonNull(query.getIdIn())) {
            searchFilters.add(SearchFilter.in("id", query.getIdIn()));
        }
        if (Objects.nonNull(query.getIdNotIn())) {
            searchFilters.add(SearchFilter.notIn("id", query.getIdNotIn()));
        }
        if (Objects.nonNull(query.getRuleIdIn())) {
            searchFilters.add(SearchFilter.in("warnId", query.getRuleIdIn()));
        }
        if (Objects.nonNull(query.getPointCodeIn())) {
            searchFilters.add(SearchFilter.in("pointCode", query.getPointCodeIn()));
        }

        if (StringUtils.hasText(query.getPointCodeStartWith())) {
            searchFilters.add(SearchFilter.startWith("pointCode", query.getPointCodeStartWith()));
        }

        Specification<WarnRecord> spec = JpaSearchUtils.buildAndSpec(searchFilters);

        // Default sort is statusBeginTime descending, with "warnTime" mapped to that column before
        // paging is built.
        if (!StringUtils.hasText(query.getAttr())) {
            query.setAttr("statusBeginTime");
            query.setSort("DESC");
        } else if ("warnTime".equals(query.getAttr())) {
            query.setAttr("statusBeginTime");
        }

        PagingParam pagingParam = new PagingParam();

        pagingParam.setPage(query.getPage());
        pagingParam.setSize(query.getSize());
        pagingParam.setSort(query.getSort());
        pagingParam.setAttr(query.getAttr());

        PageRequest pageRequest = PageUtils.buildPageRequest(pagingParam);
        Page<WarnRecordResponse> result = warnRecordService.findAll(spec, pageRequest).map(warnFactory::toResponse);

        return ResponseEntity.ok(result);
    }

    /**
     * Client batch confirm with the same permission rule as confirmAll: every loaded record must
     * belong to a permitted rule, or the whole request is refused. Ids, info text and delay come
     * from the body, and success returns JsonResult.success.
     */
    @Operation(summary = "Client-批量确认报警记录")
    @PostMapping("/client/confirm")
    public ResponseEntity<JsonResult<Void>> batchConfirm(@RequestBody WarnRecordConfirmRequest request) {

        String userName = HeaderContextHolder.getUser().getUserName();

        // Unknown ids are simply not returned, so they neither fail the check nor get confirmed.
        List<WarnRecord> list = warnRecordService.findAllById(request.getIds());
        List<String> warnIds = warnPermissionService.findAllWarnIdByUser(HeaderContextHolder.getUser());
        if (!list.stream().allMatch(record -> warnIds.contains(record.getWarnId()))) {
            throw new BaseException("无操作权限");
        }

        // The same service call as confirmAll, with the delay in minutes taken from the request.
        warnRecordService.confirmAll(list, request.getConfirmInfo(), userName, request.getDelay());

        return ResponseEntity.ok(JsonResult.success());
    }

    /**
     * Client counterpart of details, built the same way: the record response, the rule's knowledge
     * entries, and the related points flagged by whether an alarm began on them in this record's
     * window.
     */
    @GetMapping("/client/details/{id}")
    @Operation(summary = "Client-查看告警详细信息")
    @AppFunctionInfo(name = "查看告警详细信息", groupKey = "framework:openplant:record", functions = "framework:openplant:record:find", url = "/warnRecords/client/details/{id}", httpMethod = AppFunctionInfo.MethodType.GET)
    public ResponseEntity<WarnRecordResponse> clientDetails(@PathVariable String id) {
        Optional<WarnRecord> optional = warnRecordService.findById(id);
        if (optional.isEmpty()) {
            return ResponseEntity.notFound().build();
        }
        WarnRecord warnRecord = optional.get();
        WarnRecordResponse recordResponse = warnFactory.toResponse(warnRecord);

        // Knowledge codes are taken from the record's rule, so all records of a rule share these
        // entries.
        List<String> knowledgeCodes = warnKnowledgeRelationService.findAllByWarnId(warnRecord.getWarnId()).stream().map(WarnKnowledgeRelation::getKnowledgeCode).collect(Collectors.toList());
        List<WarnKnowledgeResponse> knowledgeList = warnKnowledgeService.findByEncodes(knowledgeCodes).stream().map(x -> {
            WarnKnowledgeResponse warnKnowledgeResponse = new WarnKnowledgeResponse();
            warnKnowledgeResponse.setKnowledgeEncode(x.getKnowledgeEncode());
            warnKnowledgeResponse.setKnowledgeTitle(x.getKnowledgeTitle());
            warnKnowledgeResponse.setKnowledgeDetail(x.getKnowledgeDetail());
            warnKnowledgeResponse.setCreateDate(x.getCreateDate().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
            return warnKnowledgeResponse;
        }).collect(Collectors.toList());

        recordResponse.setKnowledges(knowledgeList);

        List<WarnRulePointRelation> warnRulePointRelationList = warnRulePointRelationService.findAllByMasterWarnId(warnRecord.getWarnId());
        List<String> pointRelationCodes = warnRulePointRelationList.stream().map(WarnRulePointRelation::getSlaverPointCode).collect(Collectors.toList());
        // The record's own point is appended after the rule's secondary points.
        pointRelationCodes.add(warnRecord.getPointCode());
        // Same reference map as in details: null references or codes are dropped, and the first
        // reference is kept for a duplicate code.
        Map<String, String> pointRelationMap = warnRulePointRelationList.stream().filter(x -> Objects.nonNull(x.getReference())).filter(x -> Objects.nonNull(x.getSlaverPointCode())).collect(Collectors.toMap(WarnRulePointRelation::getSlaverPointCode, WarnRulePointRelation::getReference, (k1, k2) -> k1));

        TsdbListQuery query = TsdbListQuery.builder().pointCodesIn(pointRelationCodes).build();
        List<TsdbInfoResponse> pointResponses = tsdbProvideHelper.listAllPoints(query);

        // With no points returned, relationPoints stays unset.
        if (!CollectionUtils.isEmpty(pointResponses)) {
            List<DataPointInfo> dataPointInfoList = new ArrayList<>();

            List<String> pointCodes = pointResponses.stream().map(TsdbInfoResponse::getPointCode).collect(Collectors.toList());
            ArrayList<SearchFilter> searchFilters = new ArrayList<>();
            searchFilters.add(SearchFilter.in("pointCode", pointCodes));
            // The window runs from this record's statusBeginTime to its statusEndTime, inclusive
            // at both ends.
            searchFilters.add(SearchFilter.ge("statusBeginTime", warnRecord.getStatusBeginTime()));
            searchFilters.add(SearchFilter.le("statusBeginTime", warnRecord.getStatusEndTime()));
            Specification<WarnRecord> spec = JpaSearchUtils.buildAndSpec(searchFilters);
            List<WarnRecord> all = warnRecordService.findAll(spec);
            Map<String, List<WarnRecord>> recordMap = all.stream().collect(Collectors.groupingBy(WarnRecord::getPointCode));

            for (TsdbInfoResponse pointResponse : pointResponses) {
                DataPointInfo dataPointInfo = new DataPointInfo();
                BeanUtils.copyProperties(pointResponse, dataPointInfo);
                dataPointInfo.setReference(pointRelationMap.get(pointResponse.getPointCode()));
                List<WarnRecord> warnRecords = recordMap.get(pointResponse.getPointCode());
                // True when at least one record on this point began inside the window.
                dataPointInfo.setWarnStatus(!CollectionUtils.isEmpty(warnRecords));
                dataPointInfoList.add(dataPointInfo);
            }

            recordResponse.setRelationPoints(dataPointInfoList);
        }

        return ResponseEntity.ok(recordResponse);
    }

    /**
     * Client counterpart of realTime. It reads relations with findAllByMasterWarnId, and the
     * record's own point is the only one with auxiliary false.
     */
    @GetMapping("/client/realTimeInfo/{id}")
    @Operation(summary = "查看实时数据所需数据中心点数据")
    public ResponseEntity<List<RealTimePointInfo>> clientRealTime(@PathVariable String id) {
        ArrayList<RealTimePointInfo> result = new ArrayList<>();
        Optional<WarnRecord> optional = warnRecordService.findById(id);
        if (optional.isEmpty()) {
            return ResponseEntity.notFound().build();
        }
        WarnRecord warnRecord = optional.get();
        String pointCodeMain = warnRecord.getPointCode();
        // The secondary point codes of the record's rule, with the record's own point added next.
        List<String> pointRelationCodes = warnRulePointRelationService.findAllByMasterWarnId(warnRecord.getWarnId()).stream().map(WarnRulePointRelation::getSlaverPointCode).collect(Collectors.toList());
        pointRelationCodes.add(pointCodeMain);
        TsdbListQuery query = TsdbListQuery.builder().pointCodesIn(pointRelationCodes).build();
        List<TsdbInfoResponse> pointResponses = tsdbProvideHelper.listAllPoints(query);

        if (!CollectionUtils.isEmpty(pointResponses)) {
            for (TsdbInfoResponse pointResponse : pointResponses) {
                RealTimePointInfo realTimePointInfo = new RealTimePointInfo();
                BeanUtils.copyProperties(pointResponse, realTimePointInfo);
                // A point starts as auxiliary and is switched to main only when its code equals
                // the record's point code.
                realTimePointInfo.setAuxiliary(true);
                if (pointResponse.getPointCode().equals(pointCodeMain)) {
                    realTimePointInfo.setAuxiliary(false);
                }
                result.add(realTimePointInfo);
            }
        }

        return ResponseEntity.ok(result);
    }
}

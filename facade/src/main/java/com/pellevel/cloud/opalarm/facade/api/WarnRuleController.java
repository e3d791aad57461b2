/*
 * Serves the alarm-rule REST endpoints under /warnRules, plus lookups the rule editor needs:
 * notifications, knowledge groups and entries, and data points. A write builds a WarnRule entity
 * through the factory and checks that its alarm limits are in order. It then resolves the point
 * code, or the script formula, against the code-to-Gn map from TsdbProvideHelper, and saves
 * through WarnRuleService together with the request's knowledge codes and related points. Load and
 * export read the knowledge and point relation services to attach those links back onto each rule.
 * Query endpoints turn their parameters into SearchFilter lists joined with AND, then add any tag
 * filters as one OR group ANDed onto the rest.
 */
package com.pellevel.cloud.opalarm.facade.api;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.pellevel.cloud.framework.common.context.HeaderContextHolder;
import com.pellevel.cloud.framework.common.domain.base.BaseTreeNode;
import com.pellevel.cloud.framework.common.domain.rsp.JsonResult;
import com.pellevel.cloud.framework.common.domain.rsp.ListRsp;
import com.pellevel.cloud.framework.common.domain.rsp.TreeResult;
import com.pellevel.cloud.framework.common.exception.BaseException;
import com.pellevel.cloud.framework.common.utils.StringExpressUtils;
import com.pellevel.cloud.framework.common.utils.TreeBuildUtils;
import com.pellevel.cloud.framework.core.annotation.CustomPagingParam;
import com.pellevel.cloud.framework.core.controller.BaseController;
import com.pellevel.cloud.framework.core.vobean.PagingParam;
import com.pellevel.cloud.framework.initial.annotation.AppFunctionInfo;
import com.pellevel.cloud.framework.initial.annotation.AppGroupInfo;
import com.pellevel.cloud.framework.jpa.persistence.JpaSearchUtils;
import com.pellevel.cloud.framework.jpa.persistence.PageUtils;
import com.pellevel.cloud.framework.jpa.persistence.SearchFilter;
import com.pellevel.cloud.opalarm.base.model.enums.AlarmRuleType;
import com.pellevel.cloud.opalarm.base.model.enums.NotificationType;
import com.pellevel.cloud.opalarm.base.model.enums.OPAlarmLevel;
import com.pellevel.cloud.opalarm.base.model.enums.OPAlarmType;
import com.pellevel.cloud.opalarm.base.model.enums.OPPointCalcType;
import com.pellevel.cloud.opalarm.base.model.enums.TsdbValueType;
import com.pellevel.cloud.opalarm.base.model.request.WarnRuleQuery;
import com.pellevel.cloud.opalarm.base.model.response.DataPointInfo;
import com.pellevel.cloud.opalarm.base.model.response.WarnDataSyncResponse;
import com.pellevel.cloud.opalarm.base.model.response.WarnInfoResponse;
import com.pellevel.cloud.opalarm.base.model.response.WarnKnowledgeResponse;
import com.pellevel.cloud.opalarm.base.model.response.WarnRuleResponse;
import com.pellevel.cloud.opalarm.biz.aspect.annotation.SubAlarm;
import com.pellevel.cloud.opalarm.biz.entity.WarnKnowledgeEntity;
import com.pellevel.cloud.opalarm.biz.entity.WarnKnowledgeGroup;
import com.pellevel.cloud.opalarm.biz.entity.WarnKnowledgeRelation;
import com.pellevel.cloud.opalarm.biz.entity.WarnNotification;
import com.pellevel.cloud.opalarm.biz.entity.WarnRule;
import com.pellevel.cloud.opalarm.biz.entity.WarnRulePointRelation;
import com.pellevel.cloud.opalarm.biz.model.OPAlarmTypeVo;
import com.pellevel.cloud.opalarm.biz.model.request.TsdbListQuery;
import com.pellevel.cloud.opalarm.biz.model.request.TsdbPageQuery;
import com.pellevel.cloud.opalarm.biz.model.response.TsdbInfoResponse;
import com.pellevel.cloud.opalarm.biz.service.TsdbProvideHelper;
import com.pellevel.cloud.opalarm.biz.service.WarnKnowledgeGroupService;
import com.pellevel.cloud.opalarm.biz.service.WarnKnowledgeRelationService;
import com.pellevel.cloud.opalarm.biz.service.WarnKnowledgeService;
import com.pellevel.cloud.opalarm.biz.service.WarnNotificationService;
import com.pellevel.cloud.opalarm.biz.service.WarnRulePointRelationService;
import com.pellevel.cloud.opalarm.biz.service.WarnRuleService;
import com.pellevel.cloud.opalarm.facade.model.excel.WarnRuleExcel;
import com.pellevel.cloud.opalarm.facade.model.excel.WarnRuleExcelListener;
import com.pellevel.cloud.opalarm.facade.model.factory.WarnKnowledgeFactory;
import com.pellevel.cloud.opalarm.facade.model.factory.WarnNotificationFactory;
import com.pellevel.cloud.opalarm.facade.model.factory.WarnRuleFactory;
import com.pellevel.cloud.opalarm.facade.model.request.WarnRuleRequest;
import com.pellevel.cloud.opalarm.facade.model.response.WarnNotificationResponse;
import com.pellevel.cloud.system.api.RoleRestApi;
import com.pellevel.cloud.system.dto.rsp.RoleRsp;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.http.MediaType;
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
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * 告警管理-规则controller
 */
@RestController
@RequestMapping(value = "/warnRules")
@Tag(name = "告警管理-告警规则")
@AppGroupInfo(name = "告警规则", key = "framework:openplant:rule", parentKey = "framework:openplant", enName = "OPENPLANT RULE", appKey = "framework:openplant", page = "/warnRules/page", sort = 1)
public class WarnRuleController extends BaseController {

    /**
     * Saves rules together with their knowledge and point links, and performs enable/disable,
     * deletion, point synchronization and parsing of per-level alarm settings for the endpoints
     * below.
     */
    @Autowired
    private WarnRuleService warnRuleService;

    /**
     * Converts requests to WarnRule entities on add and edit, and entities to WarnRuleResponse on
     * every endpoint that returns that type.
     */
    @Autowired
    private WarnRuleFactory warnRuleFactory;

    /**
     * Resolves knowledge entries by encode for load, and by specification for the knowledge page
     * and list endpoints.
     */
    @Autowired
    private WarnKnowledgeService knowledgeService;

    /**
     * Source of every knowledge group for the group tree endpoint.
     */
    @Autowired
    private WarnKnowledgeGroupService groupService;

    /**
     * Maps knowledge entities to responses for the knowledge list endpoint only; load builds its
     * knowledge responses by hand.
     */
    @Autowired
    private WarnKnowledgeFactory knowledgeFactory;

    /**
     * Supplies all notifications, both for the notice list and for turning notification ids into
     * names during export.
     */
    @Autowired
    private WarnNotificationService warnNotificationService;

    /**
     * Maps notification entities to responses for the notice list.
     */
    @Autowired
    private WarnNotificationFactory notificationFactory;

    /**
     * Remote role lookup, used only by dataSynchronize to require a role whose type is admin.
     */
    @Autowired
    private RoleRestApi remoteRoleService;

    /**
     * Holds the links from a rule id to knowledge codes; read by load and by the export's
     * knowledge columns.
     */
    @Autowired
    private WarnKnowledgeRelationService warnKnowledgeRelationService;

    /**
     * Holds the links from a master rule to slave point codes, each with a reference value; read
     * by load and by the export's related-point columns.
     */
    @Autowired
    private WarnRulePointRelationService warnRulePointRelationService;

    /**
     * Gateway to the time-series point store: the point code to Gn map, point listing by codes,
     * the group tree and point paging.
     */
    @Autowired
    private TsdbProvideHelper tsdbProvideHelper;

    /**
     * Pages rules for the management view, newest first by createDate unless pagingParam says
     * otherwise. Each non-tag parameter becomes one AND filter. The tag set becomes OR-ed contains
     * filters, so tags {A, B} yields (other filters) AND (tags contains A OR tags contains B).
     */
    @Operation(summary = "分页查询")
    @GetMapping
    @AppFunctionInfo(url = "/warnRules", name = "分页查询", groupKey = "framework:openplant:rule", functions = "framework:openplant:rule:find", httpMethod = AppFunctionInfo.MethodType.GET)
    public ResponseEntity<Page<WarnRuleResponse>> findPage(
            @RequestParam(required = false) OPAlarmLevel alarmLevel,
            @RequestParam(required = false) Integer warnType,
            @RequestParam(required = false) String ruleName,
            @RequestParam(required = false) String warnDesc,
            @RequestParam(required = false) Boolean enabled,
            @RequestParam(required = false) Set<String> tags,
            @CustomPagingParam PagingParam pagingParam) {
        List<SearchFilter> searchFilters = new ArrayList<>();
        searchFilters.add(SearchFilter.equal(WarnRule::getEnabled, enabled)); //状态
        searchFilters.add(SearchFilter.equal(WarnRule::getWarnType, warnType)); //告警类型
        searchFilters.add(SearchFilter.equal(WarnRule::getAlarmLevel, alarmLevel)); //告警等级
        searchFilters.add(SearchFilter.like(WarnRule::getName, ruleName)); //规则名称
        searchFilters.add(SearchFilter.like(WarnRule::getRemark, warnDesc)); //描述

        // Joins the five scalar filters with AND; the tag clause is attached to this spec
        // afterwards.
        Specification<WarnRule> spec = JpaSearchUtils.buildAndSpec(searchFilters);

        // 标签
        if (!ObjectUtils.isEmpty(tags)) {
            List<SearchFilter> tagFilters = new ArrayList<>();
            tags.forEach(warnTag -> tagFilters.add(SearchFilter.contains(WarnRule::getTags, warnTag))); //标签
            Specification<WarnRule> tagSpec = JpaSearchUtils.buildOrSpec(tagFilters);
            spec = JpaSearchUtils.and(spec, tagSpec);
        }

        // createDate descending is the default sort handed to PageUtils along with the caller's
        // paging values.
        PageRequest pageRequest = PageUtils.buildPageRequest(pagingParam, Sort.by(Sort.Direction.DESC, "createDate"));
        // Mapping through Page.map keeps the total count and page metadata while converting each
        // entity to a response.
        Page<WarnRuleResponse> result = warnRuleService.findAll(spec, pageRequest).map(warnRuleFactory::toResponse);
        return ResponseEntity.ok(result);
    }

    /**
     * Returns one rule with a data-sync status, its linked knowledge entries and its related
     * points, or 404 when the id is unknown.
     */
    @Operation(summary = "根据ID查询")
    @GetMapping("/load/{id}")
    @AppFunctionInfo(url = "/warnRules/load/{id}", name = "根据ID查询", groupKey = "framework:openplant:rule", functions = "framework:openplant:rule:find", httpMethod = AppFunctionInfo.MethodType.GET)
    public ResponseEntity<WarnRuleResponse> load(@PathVariable String id) {
        Optional<WarnRule> rule = warnRuleService.findById(id);
        if (rule.isEmpty()) {
            return ResponseEntity.notFound().build();
        }
        WarnRule warnRule = rule.get();
        WarnRuleResponse result = warnRuleFactory.toResponse(warnRule);
        //判断测点数据是否同步
        if (result.getWarnType().equals(AlarmRuleType.POINT.getValue())) {
            Map<String, String> codeAndGnMap = tsdbProvideHelper.getPointCodeAndGnMap();
            if (ObjectUtils.isEmpty(codeAndGnMap)) {
                // An empty map from the point store is treated as an error for the whole request,
                // not as a missing point.
                throw new BaseException("数据中心点不存在");
            }
            // Current Gn for the rule's point code, to compare with the pointGn saved when the
            // rule was added or edited.
            String opName = codeAndGnMap.get(result.getPointCode());
            if (!StringUtils.hasText(opName)) {
                // The code is no longer in the point store, so the rule has to be created again.
                result.setDataSync("测点不存在，请重新创建规则");
            } else if (!opName.equals(rule.get().getPointGn())) {
                result.setDataSync("测点信息不一致，请同步测点");
            } else {
                // An empty status means the stored Gn matches the current one.
                result.setDataSync("");
            }
        }
        // Knowledge links are stored only as codes, so the codes are collected first and resolved
        // to full entries in one lookup.
        List<String> knowledgeCodes = warnKnowledgeRelationService.findAllByWarnId(warnRule.getId()).stream().map(WarnKnowledgeRelation::getKnowledgeCode).collect(Collectors.toList());
        // Entries are sorted by knowledge encode, so the response order does not depend on lookup
        // order.
        List<WarnKnowledgeResponse> knowledgeList = knowledgeService.findByEncodes(knowledgeCodes).stream().sorted(Comparator.comparing(WarnKnowledgeEntity::getKnowledgeEncode)).map(knowledge -> {
            WarnKnowledgeResponse response = new WarnKnowledgeResponse();
            response.setId(knowledge.getId());
            response.setKnowledgeEncode(knowledge.getKnowledgeEncode());
            response.setKnowledgeTitle(knowledge.getKnowledgeTitle());
            response.setKnowledgeDetail(knowledge.getKnowledgeDetail());
            // createDate is a LocalDateTime, turned into epoch milliseconds through the server's
            // default time zone.
            response.setCreateDate(knowledge.getCreateDate().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
            return response;
        }).collect(Collectors.toList());
        result.setKnowledges(knowledgeList);

        //设置规则相关dp点的关联关系
        List<WarnRulePointRelation> warnRulePointRelationList = warnRulePointRelationService.findAllByMasterWarnId(warnRule.getId());
        // These slave codes drive the single point-store query below.
        List<String> pointRelationCode = warnRulePointRelationList.stream().map(WarnRulePointRelation::getSlaverPointCode).collect(Collectors.toList());
        // Maps each slave code to its reference value. Relations with no reference or no code are
        // dropped, and on a repeated code the first reference wins.
        Map<String, String> pointRelationMap = warnRulePointRelationList.stream().filter(x -> Objects.nonNull(x.getReference()))
                .filter(x -> Objects.nonNull(x.getSlaverPointCode()))
                .collect(Collectors.toMap(WarnRulePointRelation::getSlaverPointCode, WarnRulePointRelation::getReference, (k1, k2) -> k1));
        // Fetches details for all related points in one call instead of one call per code.
        TsdbListQuery query = TsdbListQuery.builder().pointCodesIn(pointRelationCode).build();
        List<TsdbInfoResponse> pointResponses = tsdbProvideHelper.listAllPoints(query);
        // If the point store returns nothing, this method never sets relationPoints.
        if (!CollectionUtils.isEmpty(pointResponses)) {
            // Points are sorted by code. Their properties are copied into DataPointInfo, and the
            // reference is added from the map; it stays null when the relation had none.
            List<DataPointInfo> warnRuleRelationList = pointResponses.stream().sorted(Comparator.comparing(TsdbInfoResponse::getPointCode)).map(pointResponse -> {
                DataPointInfo warnRuleRelation = new DataPointInfo();
                BeanUtils.copyProperties(pointResponse, warnRuleRelation);
                warnRuleRelation.setReference(pointRelationMap.get(pointResponse.getPointCode()));
                return warnRuleRelation;
            }).collect(Collectors.toList());
            result.setRelationPoints(warnRuleRelationList);
        }
        return ResponseEntity.ok(result);
    }

    /**
     * Creates a rule that starts enabled and not deleted. BaseException is thrown for a missing
     * tenant code, out-of-order limits, an unknown point code, or a rule type that is neither
     * POINT nor SCRIPT.
     */
    @SubAlarm
    @Operation(summary = "新增")
    @PostMapping
    @AppFunctionInfo(url = "/warnRules", name = "新增", groupKey = "framework:openplant:rule", functions = "framework:openplant:rule:create", httpMethod = AppFunctionInfo.MethodType.POST)
    public ResponseEntity<WarnRuleResponse> add(@RequestBody WarnRuleRequest request,
                                                BindingResult result) {
        validate(request, result);//验证
        // The tenant comes from the request header context, not from the body; a blank value stops
        // the request before any conversion.
        String tenantCode = HeaderContextHolder.getUser().getCompCode();
        if (!StringUtils.hasText(tenantCode))
            throw new BaseException("没有租户信息");

        WarnRule warnRule = warnRuleFactory.toDomain(request);
        warnRule.setDeleted(false);
        warnRule.setEnabled(true);
        // Boolean points have no numeric limits, so the ordering check runs for every other value
        // type.
        if (!TsdbValueType.Boolean.equals(warnRule.getPointType())) {
            validateAlarmLimits(warnRule);
        }
        // Fetched once, then used both to resolve a POINT rule's Gn and to rewrite a SCRIPT rule's
        // formula.
        Map<String, String> pointCodeAndGnMap = tsdbProvideHelper.getPointCodeAndGnMap();
        AlarmRuleType ruleType = AlarmRuleType.findByValue(warnRule.getWarnType());
        switch (ruleType) {
            case POINT:
                String pointGn = pointCodeAndGnMap.get(warnRule.getPointCode()); //核实测点
                if (StringUtils.hasText(pointGn)) {
                    // The stored Gn is what load later compares against to report whether the
                    // point data is in sync.
                    warnRule.setPointGn(pointGn);
                } else {
                    throw new BaseException("没有匹配对应的实时库测点");
                }
                break;
            case SCRIPT:
                String scriptFormulas = warnRule.getScriptFormulas(); //核实算式
                // A blank formula is stored as empty strings in both fields rather than null.
                if (!StringUtils.hasText(scriptFormulas)) {
                    warnRule.setScriptFormulas("");
                    warnRule.setScriptFormulasConverted("");
                } else {
                    // The formula is rewritten through the code-to-Gn map into
                    // scriptFormulasConverted, while scriptFormulas keeps the text as entered.
                    String expr = StringExpressUtils.replaceByMap(scriptFormulas, pointCodeAndGnMap);
                    warnRule.setScriptFormulasConverted(expr);
                }
                break;
            default:
                // Any other rule type is rejected before anything is saved.
                throw new BaseException("未支持的告警类型");
        }
        // Saves the rule with the request's knowledge list and related point list in one service
        // call.
        WarnRule saved = warnRuleService.saveOrUpdate(warnRule, request.getKnowledges(), request.getRelationPoints());
        return ResponseEntity.ok(warnRuleFactory.toResponse(saved));
    }

    /**
     * Updates an existing rule, or returns 404 when the id is unknown. If the resolved type is
     * neither POINT nor SCRIPT, neither type branch runs and the fields are copied without
     * type-specific handling.
     */
    @SubAlarm
    @Operation(summary = "编辑")
    @PutMapping(path = "/{id}")
    @AppFunctionInfo(url = "/warnRules/{id}", name = "编辑", groupKey = "framework:openplant:rule", functions = "framework:openplant:rule:update", httpMethod = AppFunctionInfo.MethodType.PUT)
    public ResponseEntity<WarnRuleResponse> edit(@PathVariable String id, @RequestBody WarnRuleRequest request, BindingResult errors) {
        validate(request, errors);//验证

        // The stored entity is the object that gets saved, so its id, pointGn, enabled and deleted
        // values carry over.
        Optional<WarnRule> old = warnRuleService.findById(id);
        if (old.isEmpty()) {
            return ResponseEntity.notFound().build();
        }
        // The entity built from the request serves only as the source of the edited fields.
        WarnRule warnRule = warnRuleFactory.toDomain(request);
        if (!TsdbValueType.Boolean.equals(warnRule.getPointType())) {
            validateAlarmLimits(warnRule);
        }

        // SCRIPT formulas are converted on edit, and a POINT rule's point code is resolved to its
        // Gn as on add.
        Map<String, String> pointCodeAndGnMap = tsdbProvideHelper.getPointCodeAndGnMap();
        AlarmRuleType ruleType = AlarmRuleType.findByValue(warnRule.getWarnType());
        if (AlarmRuleType.POINT.equals(ruleType)) {
            String pointGn = pointCodeAndGnMap.get(warnRule.getPointCode()); //核实测点
            if (!StringUtils.hasText(pointGn)) {
                throw new BaseException("没有匹配对应的实时库测点");
            }
            // Written onto the stored entity, because that is the object saved below.
            old.get().setPointGn(pointGn);
        }
        if (AlarmRuleType.SCRIPT.equals(ruleType)) {
            String scriptFormulas = warnRule.getScriptFormulas(); //核实算式
            if (!StringUtils.hasText(scriptFormulas)) {
                warnRule.setScriptFormulas("");
                warnRule.setScriptFormulasConverted("");
            } else {
                String expr = StringExpressUtils.replaceByMap(scriptFormulas, pointCodeAndGnMap);
                warnRule.setScriptFormulasConverted(expr);
            }
        }

        // Copies the edited fields onto the stored entity but keeps its id, pointGn, enabled and
        // deleted. Edit therefore never changes the enabled state, which goes through updateState.
        // A POINT rule's pointGn was set above from its point code.
        BeanUtils.copyProperties(warnRule, old.get(), "id","pointGn","enabled","deleted");
        // The merged stored entity is saved with the knowledge and point lists taken from the
        // request.
        WarnRule saved = warnRuleService.saveOrUpdate(old.get(), request.getKnowledges(), request.getRelationPoints());
        return ResponseEntity.ok(warnRuleFactory.toResponse(saved));
    }

    /**
     * Sets a rule's enabled flag. A false result from the service becomes a BaseException rather
     * than an HTTP error status; success returns 204.
     */
    @SubAlarm
    @Operation(summary = "启用或禁用此规则报警")
    @PutMapping(path = "/{id}/{state}")
    @AppFunctionInfo(url = "/warnRules/{id}/{state}", name = "启用或禁用此规则报警", groupKey = "framework:openplant:rule", functions = "framework:openplant:rule:update", httpMethod = AppFunctionInfo.MethodType.PUT)
    public ResponseEntity<Void> updateState(@PathVariable() String id, @PathVariable() Boolean state) {
        boolean result = warnRuleService.updateState(id, state);
        if (!result) {
            throw new BaseException("变更状态失败");
        }
        return ResponseEntity.noContent().build();
    }

    /**
     * An unknown id is skipped without error, and the call still returns 204.
     */
    @SubAlarm
    @Operation(summary = "删除")
    @DeleteMapping("/{id}")
    @AppFunctionInfo(url = "/warnRules/{id}", name = "删除", groupKey = "framework:openplant:rule", functions = "framework:openplant:rule:delete", httpMethod = AppFunctionInfo.MethodType.DELETE)
    public ResponseEntity<Void> delete(@PathVariable String id) {
        warnRuleService.findById(id).ifPresent(warnRuleService::delete);
        return ResponseEntity.noContent().build();
    }

    /**
     * Ids with no stored rule are skipped. Each found rule is deleted separately through the same
     * service call as the single delete.
     */
    @SubAlarm
    @Operation(summary = "批量删除")
    @DeleteMapping("/batch")
    @AppFunctionInfo(url = "/warnRules/batch", name = "批量删除", groupKey = "framework:openplant:rule", functions = "framework:openplant:rule:delete", httpMethod = AppFunctionInfo.MethodType.DELETE)
    public ResponseEntity<Void> delete(@RequestBody List<String> ids) {
        warnRuleService.findAllById(ids).forEach(warnRuleService::delete);
        return ResponseEntity.noContent().build();
    }

    /**
     * Reads every sheet of the upload into WarnRuleExcel rows, with one header row and trimmed
     * cells. The listener handles each row and counts totals, errors and error messages.
     */
    @SubAlarm
    @Operation(summary = "导入告警规则")
    @PostMapping(path = "/import", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    @AppFunctionInfo(url = "/warnRules/import", name = "导入告警规则", groupKey = "framework:openplant:rule", functions = "framework:openplant:rule:upload", httpMethod = AppFunctionInfo.MethodType.POST)
    public ResponseEntity<JsonResult<List<String>>> excelImport(@RequestParam("file") MultipartFile file) {
        // An empty upload gets a failure body, still with HTTP 200.
        if(file.isEmpty()){
            return ResponseEntity.ok(JsonResult.failure("空的Excel文件"));
        }
        Map<String, Object> context = new HashMap<>();
        // The listener gets the caller's tenant code through this context map under the key
        // tenant.
        context.put("tenant",HeaderContextHolder.getUser().getCompCode());
        WarnRuleExcelListener listener= new WarnRuleExcelListener(context);
        JsonResult<List<String>> result;
        try {
            EasyExcel.read().file(file.getInputStream())
                    .head(WarnRuleExcel.class)
                    .registerReadListener(listener)
                    .headRowNumber(1)
                    .autoTrim(true)
                    .doReadAll();
            // The summary uses the listener's counts; 10 rows with 2 failures gives
            // 共导入记录10条，失败2条！. The per-row messages are returned as the data.
            String msg = String.format("共导入记录%d条，失败%d条！", listener.getTotal(), listener.getError());
            List<String> errorMsg = listener.getErrorMsg();
            result = JsonResult.success(msg, errorMsg);
        } catch (IOException e) {
            // Only an IOException is turned into a failure body; any other exception from reading
            // propagates.
            result = JsonResult.failure("读取Excel出错");
        }

        return ResponseEntity.ok(result);
    }


    /**
     * Exports every rule matching the same filters as the paged query, sorted by name, to a
     * temporary xlsx file. The file is streamed back under a name stamped with the current time.
     */
    @Operation(summary = "导出告警规则")
    @GetMapping("/export")
    @AppFunctionInfo(url = "/warnRules/export", name = "导出告警规则", groupKey = "framework:openplant:rule", functions = "framework:openplant:rule:find", httpMethod = AppFunctionInfo.MethodType.GET)
    public ResponseEntity<StreamingResponseBody> excelExport(@RequestParam(required = false) OPAlarmLevel alarmLevel,
                                                             @RequestParam(required = false) Integer warnType,
                                                             @RequestParam(required = false) String ruleName,
                                                             @RequestParam(required = false) String warnDesc,
                                                             @RequestParam(required = false) Boolean enabled,
                                                             @RequestParam(required = false) Set<String> tags) {
        // The pattern gives 14 digits, year down to seconds, so repeated downloads get different
        // names.
        String time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("uuuuMMddHHmmss"));
        String fileName = "告警规则_" + time + ".xlsx";

        List<SearchFilter> searchFilters = new ArrayList<>();
        // These string field names select the same attributes as the method references in the
        // paged query.
        searchFilters.add(SearchFilter.equal("enabled", enabled)); //状态
        searchFilters.add(SearchFilter.equal("warnType", warnType)); //告警类型
        searchFilters.add(SearchFilter.equal("alarmLevel", alarmLevel)); //告警等级
        searchFilters.add(SearchFilter.like("name", ruleName)); //规则名称
        searchFilters.add(SearchFilter.like("remark", warnDesc)); //描述

        Specification<WarnRule> spec = JpaSearchUtils.buildAndSpec(searchFilters);
        //标签
        if (!ObjectUtils.isEmpty(tags)) {
            List<SearchFilter> tagFilters = new ArrayList<>();
            tags.forEach(warnTag -> tagFilters.add(SearchFilter.contains("tags", warnTag))); //标签
            Specification<WarnRule> tagSpec = JpaSearchUtils.buildOrSpec(tagFilters);
            spec = JpaSearchUtils.and(spec, tagSpec);
        }

        // Unpaged, so every matching rule is loaded and written.
        List<WarnRule> rules = warnRuleService.findAll(spec, Sort.by("name"));
        // Maps notification id to name so the export shows names. Null ids are dropped, and when
        // an id repeats the later name wins.
        Map<String, String> notificationMap = warnNotificationService.findAll().stream()
                .filter(warnNotification -> Objects.nonNull(warnNotification.getId()))
                .collect(Collectors.toMap(WarnNotification::getId, WarnNotification::getName, (s, s2) -> s2));
        List<WarnRuleExcel> excelDatas = rules.stream().map(rule -> {
            AlarmRuleType ruleType = AlarmRuleType.findByValue(rule.getWarnType());
            OPAlarmType changeAlarmType = rule.changeAlarmType();
            // Per-level alarm settings are parsed out of the rule by the service, then spread into
            // columns by fillAlarmTypes.
            List<OPAlarmTypeVo> alarmTypeVos = warnRuleService.jsonToAlarmTypes(rule);
            WarnRuleExcel excel = new WarnRuleExcel();
            // A null enabled flag exports as the disabled label.
            excel.setEnabled(Optional.ofNullable(rule.getEnabled()).orElse(false) ? WarnRuleExcel.enable$1 : WarnRuleExcel.enable$0);
            excel.setWarnType(ruleType.getName());
            // SCRIPT rules export value type, calc type and formula; all other types export only
            // the point code.
            if (AlarmRuleType.SCRIPT.equals(ruleType)) {
                OPPointCalcType pointCalcType = OPPointCalcType.findByValue(rule.getScriptCalcType());
                // Writes the Chinese labels for numeric, float, integer and boolean; any other
                // value type leaves the column empty.
                switch (rule.getPointType()) {
                    case Number:
                        excel.setScriptValueType("数值");
                        break;
                    case Double:
                        excel.setScriptValueType("浮点");
                        break;
                    case Long:
                        excel.setScriptValueType("整型");
                        break;
                    case Boolean:
                        excel.setScriptValueType("布尔");
                        break;
                }
                excel.setScriptCalcType(pointCalcType.getName());
                // Exports the formula as entered, not the converted one, so a re-import sees point
                // codes.
                excel.setScriptCalcScript(rule.getScriptFormulas());
            } else {
                excel.setPointCode(rule.getPointCode());
            }
            excel.setName(rule.getName());
            excel.setRemark(rule.getRemark());
            excel.setCategory(rule.getCategory());
            excel.setTags(rule.getTags());
            excel.setAlarmLevel(rule.getAlarmLevel().getName());
            // A rule with no change alarm type leaves that column empty.
            excel.setChangeAlarmType(changeAlarmType == null ? null : changeAlarmType.getName());

            fillAlarmTypes(alarmTypeVos, excel, notificationMap);
            // A null multi-notification flag exports as the no label.
            excel.setMultiNotification(Optional.ofNullable(rule.getMultiNotification()).orElse(false) ? WarnRuleExcel.yes_no$1 : WarnRuleExcel.yes_no$0);
            excel.setNotification(notificationMap.get(rule.getNotificationId())); //触发满足告警等级,生成的活动告警,触发通知
            // Related points and knowledge codes each fill at most five fixed, numbered column
            // pairs or columns.
            fillRelationPoints(rule, excel);
            fillRelationKnowledges(rule, excel);
            return excel;
        }).collect(Collectors.toList());
        try {
            // The workbook is written to a temp file first, then handed to downloadAsyn for
            // streaming.
            File file = File.createTempFile("WarnRule_export_" + UUID.randomUUID(), ".xlsx");
            // try-with-resources closes the writer, which finishes the workbook before the file is
            // handed on for download.
            try (ExcelWriter excelWriter = EasyExcel.write(file, WarnRuleExcel.class).build()) {
                WriteSheet writeSheet = EasyExcel.writerSheet().build();
                excelWriter.write(excelDatas, writeSheet);
            }
            return downloadAsyn(file, fileName);
        } catch (IOException e) {
            logger.error("下载文件失败", e);
            throw new BaseException("下载文件失败");
        }
    }

    /**
     * Produces the import template: a workbook with headers from WarnRuleExcel and a single blank
     * data row.
     */
    @Operation(summary = "模版下载")
    @GetMapping("/export/model")
    @AppFunctionInfo(url = "/warnRules/export/model", name = "模版下载", groupKey = "framework:openplant:rule", functions = "framework:openplant:rule:find", httpMethod = AppFunctionInfo.MethodType.GET)
    public ResponseEntity<StreamingResponseBody> excelExport() {
        String fileName = "告警规则模版.xlsx";
        List<WarnRuleExcel> excelDatas = new ArrayList<>();
        excelDatas.add(new WarnRuleExcel());

        try {
            File file = File.createTempFile("WarnRule_export_" + UUID.randomUUID(), ".xlsx");
            try (ExcelWriter excelWriter = EasyExcel.write(file, WarnRuleExcel.class).build()) {
                WriteSheet writeSheet = EasyExcel.writerSheet().build();
                excelWriter.write(excelDatas, writeSheet);
            }
            return downloadAsyn(file, fileName);
        } catch (IOException e) {
            logger.error("下载文件失败", e);
            throw new BaseException("下载文件失败");
        }
    }

    /**
     * Runs point synchronization for all rules, allowed only when the caller has at least one role
     * whose type is admin.
     */
    @SubAlarm
    @Operation(summary = "同步测点")
    @GetMapping("/dataSynchronize")
    @AppFunctionInfo(url = "/warnRules/dataSynchronize", name = "同步测点", groupKey = "framework:openplant:rule", functions = "framework:openplant:rule:find", httpMethod = AppFunctionInfo.MethodType.GET)
    public ResponseEntity<List<WarnDataSyncResponse>> dataSynchronize() {
        String compCode = HeaderContextHolder.getUser().getCompCode();
        String loginId = HeaderContextHolder.getUser().getLoginId();
        Map<String, String> userRoleMap = new HashMap<>();
        ListRsp<RoleRsp> roleRspListRsp = remoteRoleService.listByUser(loginId, compCode);
        // Maps role id to role type; a null or empty role list leaves the map empty, and that
        // fails the admin check below.
        if (!ObjectUtils.isEmpty(roleRspListRsp.getList())) {
            roleRspListRsp.getList().forEach(roleRsp -> userRoleMap.put(roleRsp.getId(), roleRsp.getType()));
        }
        // The check looks only at role types, so the role ids in the map do not matter.
        if (ObjectUtils.isEmpty(userRoleMap) || !userRoleMap.containsValue("admin")) {
            throw new BaseException("请联系管理员进行此操作!");
        }
        return ResponseEntity.ok(warnRuleService.dataSynchronize());
    }

    /**
     * 系统初始化默认报警信息值
     */
    @Operation(summary = "获取默认的报警信息值")
    @GetMapping("/default/warnInfo")
    @AppFunctionInfo(url = "/warnRules/default/warnInfo", name = "获取默认的报警信息值", groupKey = "framework:openplant:rule", functions = "framework:openplant:rule:find", httpMethod = AppFunctionInfo.MethodType.GET)
    public List<WarnInfoResponse> getDefaultWarnInfo() {
        // Builds one disabled default entry for each AX_STATUS alarm type except LC, with limit 0,
        // no notification and a notification delay of 10.
        List<WarnInfoResponse> list = new ArrayList<>();
        Arrays.stream(OPAlarmType.AX_STATUS)
                .filter(opAlarmType -> !opAlarmType.equals(OPAlarmType.LC))
                .sorted(Comparator.comparingInt(Enum::ordinal))
                .forEach(opAlarmType -> {
                    WarnInfoResponse response = new WarnInfoResponse();
                    response.setEnabled(false);
                    // The ordinal is reused as the display order field.
                    response.setAlarmTypeOrder(opAlarmType.ordinal());
                    response.setAlarmType(opAlarmType.name());
                    response.setAlarmTypeName(opAlarmType.getName());
                    response.setAlarmTypeColor(opAlarmType.getColor());
                    response.setAlarmTypeLimit(0D);
                    response.setNotificationType(NotificationType.NONE);
                    response.setNotificationDelay(10);
                    list.add(response);
                });
        return list;
    }

    @Operation(summary = "通知规则查询")
    @GetMapping(value = "/NoticeList")
    @AppFunctionInfo(url = "/warnRules/NoticeList", name = "通知规则查询", groupKey = "framework:openplant:rule", functions = "framework:openplant:rule:find", httpMethod = AppFunctionInfo.MethodType.GET)
    public ResponseEntity<List<WarnNotificationResponse>> noticeList() {
        // All notifications, with no filtering or paging.
        List<WarnNotificationResponse> result = warnNotificationService.findAll().stream().map(notificationFactory::toResponse).collect(Collectors.toList());
        return ResponseEntity.ok(result);
    }

    @Operation(summary = "知识库-左侧树")
    @GetMapping(value = "/knowledgeGroupTree")
    @AppFunctionInfo(url = "/warnRules/knowledgeGroupTree", name = "知识库-左侧树", groupKey = "framework:openplant:rule", functions = "framework:openplant:rule:find", httpMethod = AppFunctionInfo.MethodType.GET)
    public ResponseEntity<TreeResult> knowledgeGroupTree() {
        // The short class name WarnKnowledgeGroup tags each node and prefixes parent ids, so a
        // child's nodePid is WarnKnowledgeGroup_ followed by the parent's id.
        String entityType = ClassUtils.getShortName(WarnKnowledgeGroup.class);

        List<BaseTreeNode> nodes = groupService.findAll().stream().map(group -> {
            BaseTreeNode node = new BaseTreeNode();
            node.setText(group.getName());
            node.setEntityId(group.getId());
            node.setEntityType(entityType);

            WarnKnowledgeGroup parent = group.getParent();
            if (parent == null) {
                // Groups without a parent get an empty nodePid and become roots.
                node.setNodePid("");
            } else {
                String pid = entityType + "_" + parent.getId();
                node.setNodePid(pid);
            }
            return node;
        }).collect(Collectors.toList());

        // Nodes are first linked into a tree; leaf flags and sorting are then applied to that
        // tree, in that order.
        List<BaseTreeNode> treeNodes = TreeBuildUtils.buildTree(nodes);
        TreeBuildUtils.updateTreeLeaf(treeNodes);
        TreeBuildUtils.sortTree(treeNodes);
        return ResponseEntity.ok(TreeResult.data(treeNodes));
    }

    @Operation(summary = "知识库分页查询")
    @GetMapping("/page")
    @AppFunctionInfo(url = "/warnRules/page", name = "知识库分页查询", groupKey = "framework:openplant:rule", functions = "framework:openplant:rule:find", httpMethod = AppFunctionInfo.MethodType.GET)
    public ResponseEntity<Page<WarnKnowledgeEntity>> page(
            @RequestParam(required = false) String groupId,
            @RequestParam(required = false) String encode,
            @RequestParam(required = false) String title,
            @RequestParam(required = false) String detail,
            @CustomPagingParam PagingParam pagingParam) {
        // Pages knowledge entries by group and by text matches on encode, title and detail,
        // returning the entities themselves rather than response objects.
        List<SearchFilter> searchFilters = new ArrayList<>();
        // An empty groupId is turned into null, the same value as when the parameter is missing.
        searchFilters.add(SearchFilter.equal("group.id", StringUtils.hasLength(groupId) ? groupId : null)); // 分组
        searchFilters.add(SearchFilter.like(WarnKnowledgeEntity::getKnowledgeEncode, encode)); //编码
        searchFilters.add(SearchFilter.like(WarnKnowledgeEntity::getKnowledgeTitle, title)); //标题
        searchFilters.add(SearchFilter.like(WarnKnowledgeEntity::getKnowledgeDetail, detail)); //详情
        // No default sort is supplied here, unlike the rule paging endpoint.
        PageRequest pageRequest = PageUtils.buildPageRequest(pagingParam);

        Specification<WarnKnowledgeEntity> spec = JpaSearchUtils.buildAndSpec(searchFilters);
        Page<WarnKnowledgeEntity> result = knowledgeService.findAll(spec, pageRequest);
        return ResponseEntity.ok(result);
    }

    @Operation(summary = "知识库-列表")
    @GetMapping("/KnowledgeList")
    @AppFunctionInfo(url = "/warnRules/KnowledgeList", name = "知识库-列表", groupKey = "framework:openplant:rule", functions = "framework:openplant:rule:find", httpMethod = AppFunctionInfo.MethodType.GET)
    public ResponseEntity<List<WarnKnowledgeResponse>> knowledgeList(
            @RequestParam(required = false) String groupId,
            @RequestParam(required = false) String encode,
            @RequestParam(required = false) String title,
            @RequestParam(required = false) String detail) {
        // Same filters as the knowledge page, but unpaged, with the entities mapped through the
        // knowledge factory.
        List<SearchFilter> searchFilters = new ArrayList<>();
        searchFilters.add(SearchFilter.equal("group.id", StringUtils.hasLength(groupId) ? groupId : null)); // 分组
        searchFilters.add(SearchFilter.like(WarnKnowledgeEntity::getKnowledgeEncode, encode)); //编码
        searchFilters.add(SearchFilter.like(WarnKnowledgeEntity::getKnowledgeTitle, title)); //标题
        searchFilters.add(SearchFilter.like(WarnKnowledgeEntity::getKnowledgeDetail, detail)); //详情
        Specification<WarnKnowledgeEntity> spec = JpaSearchUtils.buildAndSpec(searchFilters);
        List<WarnKnowledgeResponse> result = knowledgeService.findAll(spec).stream().map(knowledgeFactory::toResponse).collect(Collectors.toList());
        return ResponseEntity.ok(result);
    }

    @Operation(summary = "数据测点-左侧树")
    @GetMapping("/pointTree")
    @AppFunctionInfo(url = "/warnRules/pointTree", name = "数据测点-左侧树", groupKey = "framework:openplant:rule", functions = "framework:openplant:rule:find", httpMethod = AppFunctionInfo.MethodType.GET)
    public ResponseEntity<TreeResult> pointTree() {
        // Returns the point store's group tree as is.
        return ResponseEntity.ok(tsdbProvideHelper.findGroupTree());
    }

    @Operation(summary = "数据测点-分页查询")
    @PostMapping("/pagePoint")
    @AppFunctionInfo(url = "/warnRules/pagePoint", name = "数据测点-分页查询", groupKey = "framework:openplant:rule", functions = "framework:openplant:rule:find", httpMethod = AppFunctionInfo.MethodType.POST)
    public ResponseEntity<Page<TsdbInfoResponse>> pagePoint(@RequestBody TsdbPageQuery dataPointQuery) {
        // Passes the point query straight to the point store and returns its page.
        return ResponseEntity.ok(tsdbProvideHelper.getPointPage(dataPointQuery));
    }

    /**
     * Requires enabled alarm limits to strictly decrease in enum ordinal order, each pair compared
     * as neighbours. Enabled limits 100, 80, 20 in ordinal order pass; 100 then 100 fails because
     * 100 <= 100. Disabled types are skipped, so gaps between enabled levels are allowed.
     */
    private void validateAlarmLimits(WarnRule warnRule) {
        Iterator<OPAlarmTypeVo> alarmTypeIterator = warnRule.getAlarmTypeVos().stream()
                .filter(OPAlarmTypeVo::getEnabled)
                .sorted(Comparator.comparingInt(vo -> vo.getType().ordinal()))
                .iterator();
        // With zero or one enabled type there is no pair to compare, so the check passes.
        if (alarmTypeIterator.hasNext()) {
            OPAlarmTypeVo prevVo = alarmTypeIterator.next();
            while (alarmTypeIterator.hasNext()) {
                OPAlarmTypeVo nextVo = alarmTypeIterator.next();
                // Limits are kept as strings; a null or non-numeric limit throws here before any
                // comparison.
                double v1 = Double.parseDouble(prevVo.getLimit());
                double v2 = Double.parseDouble(nextVo.getLimit());
                if (v1 <= v2)
                    throw new BaseException(nextVo.getType().getName() + "不能小于或者等于{1}" + prevVo.getType().getName());
                // Moves the window one step, so each limit is compared only with the previous
                // enabled one; strictness makes the whole chain decreasing.
                prevVo = nextVo;
            }
        }
    }

    /**
     * Writes up to five knowledge codes, sorted by code, into the numbered knowledge columns;
     * codes past the fifth are left out of the export.
     */
    private void fillRelationKnowledges(WarnRule rule, WarnRuleExcel excel) {
        List<WarnKnowledgeRelation> knowledgeRelations = warnKnowledgeRelationService.findAllByWarnId(rule.getId());
        knowledgeRelations.sort(Comparator.comparing(WarnKnowledgeRelation::getKnowledgeCode));
        IntStream.range(0, Math.min(knowledgeRelations.size(), 5)).forEach(i -> {
            String knowledgeCode = knowledgeRelations.get(i).getKnowledgeCode();
            switch (i) {
                case 0:
                    excel.setKnowledges1(knowledgeCode);
                    break;
                case 1:
                    excel.setKnowledges2(knowledgeCode);
                    break;
                case 2:
                    excel.setKnowledges3(knowledgeCode);
                    break;
                case 3:
                    excel.setKnowledges4(knowledgeCode);
                    break;
                case 4:
                    excel.setKnowledges5(knowledgeCode);
                    break;
            }
        });
    }

    /**
     * Writes up to five related point codes with their reference values into the numbered columns,
     * in the order the service returns them, unsorted unlike the knowledge codes.
     */
    private void fillRelationPoints(WarnRule rule, WarnRuleExcel excel) {
        List<WarnRulePointRelation> pointRelations = warnRulePointRelationService.findAllByMasterWarnId(rule.getId());
        IntStream.range(0, Math.min(pointRelations.size(), 5)).forEach(i -> {
            WarnRulePointRelation relation = pointRelations.get(i);
            switch (i) {
                case 0:
                    excel.setRelationPoints1(relation.getSlaverPointCode());
                    excel.setRelationPoints1Value(relation.getReference());
                    break;
                case 1:
                    excel.setRelationPoints2(relation.getSlaverPointCode());
                    excel.setRelationPoints2Value(relation.getReference());
                    break;
                case 2:
                    excel.setRelationPoints3(relation.getSlaverPointCode());
                    excel.setRelationPoints3Value(relation.getReference());
                    break;
                case 3:
                    excel.setRelationPoints4(relation.getSlaverPointCode());
                    excel.setRelationPoints4Value(relation.getReference());
                    break;
                case 4:
                    excel.setRelationPoints5(relation.getSlaverPointCode());
                    excel.setRelationPoints5Value(relation.getReference());
                    break;
            }
        });
    }

    /**
     * Spreads each alarm type's settings into its own column group: H4 and H3 use their own
     * columns, ZH and HL go to H2 and H1, and LL, ZL, L3 and L4 go to D1 through D4. Types outside
     * these cases are not exported.
     */
    private void fillAlarmTypes(List<OPAlarmTypeVo> alarmTypeVos, WarnRuleExcel excel, Map<String, String> notificationMap) {
        alarmTypeVos.forEach(typeVo -> {
            String color = typeVo.getColor();
            // The limit is parsed to double for the numeric column; a null or non-numeric string
            // throws and aborts the export.
            double limit = Double.parseDouble(typeVo.getLimit());
            // Null enabled becomes the no label, a null notification type becomes NONE and a null
            // delay becomes 0.
            String enabled = Optional.ofNullable(typeVo.getEnabled()).orElse(false) ? WarnRuleExcel.yes_no$1 : WarnRuleExcel.yes_no$0;
            String notificationType = Optional.ofNullable(typeVo.getNotificationType()).orElse(NotificationType.NONE).getName();
            Integer notificationDelay = Optional.ofNullable(typeVo.getNotificationDelay()).orElse(0);
            // A notification id missing from the map leaves the name column empty.
            String notificationName = notificationMap.get(typeVo.getNotificationId());
            switch (typeVo.getType()) {
                case H4:
                    excel.setH4state(enabled);
                    excel.setH4color(color);
                    excel.setH4value(limit);
                    excel.setH4NotificationType(notificationType);
                    excel.setH4NotificationDelay(notificationDelay);
                    excel.setH4Notification(notificationName);
                    break;
                case H3:
                    excel.setH3state(enabled);
                    excel.setH3color(color);
                    excel.setH3value(limit);
                    excel.setH3NotificationType(notificationType);
                    excel.setH3NotificationDelay(notificationDelay);
                    excel.setH3Notification(notificationName);
                    break;
                case ZH:
                    excel.setH2state(enabled);
                    excel.setH2color(color);
                    excel.setH2value(limit);
                    excel.setH2NotificationType(notificationType);
                    excel.setH2NotificationDelay(notificationDelay);
                    excel.setH2Notification(notificationName);
                    break;
                case HL:
                    excel.setH1state(enabled);
                    excel.setH1color(color);
                    excel.setH1value(limit);
                    excel.setH1NotificationType(notificationType);
                    excel.setH1NotificationDelay(notificationDelay);
                    excel.setH1Notification(notificationName);
                    break;
                case LL:
                    excel.setD1state(enabled);
                    excel.setD1color(color);
                    excel.setD1value(limit);
                    excel.setD1NotificationType(notificationType);
                    excel.setD1NotificationDelay(notificationDelay);
                    excel.setD1Notification(notificationName);
                    break;
                case ZL:
                    excel.setD2state(enabled);
                    excel.setD2color(color);
                    excel.setD2value(limit);
                    excel.setD2NotificationType(notificationType);
                    excel.setD2NotificationDelay(notificationDelay);
                    excel.setD2Notification(notificationName);
                    break;
                case L3:
                    excel.setD3state(enabled);
                    excel.setD3color(color);
                    excel.setD3value(limit);
                    excel.setD3NotificationType(notificationType);
                    excel.setD3NotificationDelay(notificationDelay);
                    excel.setD3Notification(notificationName);
                    break;
                case L4:
                    excel.setD4state(enabled);
                    excel.setD4color(color);
                    excel.setD4value(limit);
                    excel.setD4NotificationType(notificationType);
                    excel.setD4NotificationDelay(notificationDelay);
                    excel.setD4Notification(notificationName);
                    break;
            }
        });
    }

    /**
     * 以分页的方式查询，带查询参数,高级筛选查询条件
     *
     * @param query 查询条件
     * @return 分页后的数据
     */
    @PostMapping(value = "/client/page")
    @Operation(summary = "Client-分页查询告警配置信息")
    public ResponseEntity<Page<WarnRuleResponse>> findPage(@RequestBody WarnRuleQuery query) {
        // Client query: scalar filters are ANDed. The id include, id exclude and point code
        // filters are added only when their lists are non-null, so an empty list is still added.
        // Tags are OR-joined as in the other queries.
        List<SearchFilter> searchFilters = new ArrayList<>();
        searchFilters.add(SearchFilter.equal("warnType", query.getWarnType())); //告警类型
        searchFilters.add(SearchFilter.like("name", query.getWarnName())); //告警名称
        searchFilters.add(SearchFilter.like("remark", query.getWarnDesc())); //描述
        searchFilters.add(SearchFilter.equal("category", query.getWarnCategory())); //故障类别
        searchFilters.add(SearchFilter.equal("alarmLevel", query.getAlarmLevel())); //告警等级
        if (Objects.nonNull(query.getIdIn())) {
            searchFilters.add(SearchFilter.in("id", query.getIdIn()));
        }
        if (Objects.nonNull(query.getIdNotIn())) {
            searchFilters.add(SearchFilter.notIn("id", query.getIdNotIn()));
        }
        if (Objects.nonNull(query.getPointCodeIn())) {
            searchFilters.add(SearchFilter.in("pointCode", query.getPointCodeIn()));
        }
        Specification<WarnRule> spec = JpaSearchUtils.buildAndSpec(searchFilters);
        // 标签
        if (!ObjectUtils.isEmpty(query.getWarnTags())) {
            List<SearchFilter> tagFilters = new ArrayList<>();
            query.getWarnTags().forEach(warnTag -> tagFilters.add(SearchFilter.contains("tags", warnTag))); //标签
            Specification<WarnRule> tagSpec = JpaSearchUtils.buildOrSpec(tagFilters);
            spec = JpaSearchUtils.and(spec, tagSpec);
        }
        // With no sort attribute, sorting falls back to createDate descending, and any sort
        // direction sent without an attribute is replaced.
        if (!StringUtils.hasText(query.getAttr())) {
            query.setAttr("createDate");
            query.setSort("DESC");
        }
        // A missing page or size defaults to 1 and 20 before the PagingParam is built.
        if (Objects.isNull(query.getPage())) {
            query.setPage(1);
        }
        if (Objects.isNull(query.getSize())) {
            query.setSize(20);
        }
        // The query's paging fields are copied into a PagingParam so the same PageUtils builder as
        // the other endpoints can be used.
        PagingParam pagingParam = new PagingParam();
        pagingParam.setPage(query.getPage());
        pagingParam.setSize(query.getSize());
        pagingParam.setSort(query.getSort());
        pagingParam.setAttr(query.getAttr());
        PageRequest pageRequest = PageUtils.buildPageRequest(pagingParam);
        Page<WarnRuleResponse> result = warnRuleService.findAll(spec, pageRequest).map(warnRuleFactory::toResponse);
        return ResponseEntity.ok(result);
    }


    /**
     * 以列表的方式查询，带查询参数,高级筛选查询条件
     *
     * @param query 查询条件
     * @return 按创建时间倒序的数据
     */
    @PostMapping(value = "/client/list")
    @Operation(summary = "Client-分页查询告警配置信息")
    public ResponseEntity<List<WarnRuleResponse>> findList(@RequestBody WarnRuleQuery query) {
        // Same filters as the client page query, but returns every match as a list, newest first
        // by createDate, and ignores any paging or sort fields on the query.
        List<SearchFilter> searchFilters = new ArrayList<>();
        searchFilters.add(SearchFilter.equal("warnType", query.getWarnType())); //告警类型
        searchFilters.add(SearchFilter.like("name", query.getWarnName())); //告警名称
        searchFilters.add(SearchFilter.like("remark", query.getWarnDesc())); //描述
        searchFilters.add(SearchFilter.equal("category", query.getWarnCategory())); //故障类别
        searchFilters.add(SearchFilter.equal("alarmLevel", query.getAlarmLevel())); //告警等级
        if (Objects.nonNull(query.getIdIn())) {
            searchFilters.add(SearchFilter.in("id", query.getIdIn()));
        }
        if (Objects.nonNull(query.getIdNotIn())) {
            searchFilters.add(SearchFilter.notIn("id", query.getIdNotIn()));
        }
        if (Objects.nonNull(query.getPointCodeIn())) {
            searchFilters.add(SearchFilter.in("pointCode", query.getPointCodeIn()));
        }
        Specification<WarnRule> spec = JpaSearchUtils.buildAndSpec(searchFilters);
        // 标签
        if (!ObjectUtils.isEmpty(query.getWarnTags())) {
            List<SearchFilter> tagFilters = new ArrayList<>();
            query.getWarnTags().forEach(warnTag -> tagFilters.add(SearchFilter.contains("tags", warnTag))); //标签
            Specification<WarnRule> tagSpec = JpaSearchUtils.buildOrSpec(tagFilters);
            spec = JpaSearchUtils.and(spec, tagSpec);
        }
        Sort defaultSort = Sort.by(Sort.Order.desc("createDate"));
        List<WarnRuleResponse> result = warnRuleService.findAll(spec, defaultSort).stream().map(warnRuleFactory::toResponse).collect(Collectors.toList());
        return ResponseEntity.ok(result);
    }
}

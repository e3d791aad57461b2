/*
 * Keeps alarm rules in step with the real-time database and the Redis alarm caches. Saving a rule
 * checks that its name is unique, and its point code too for POINT rules. It creates or updates
 * the real-time point for script rules, then pushes limits, colors and an lc value to the point
 * through updateAlarm. It then replaces the rule's knowledge links and relation points.
 * updateState, delete and dataSynchronize change the rule row and then the matching point, while
 * cacheReload rebuilds three Redis hashes from every company's data source. updateAlarm reads the
 * in-memory alarmTypeVos rather than the stored alarmTypes JSON, so callers that load rules from
 * the repository first rebuild the vos with jsonToAlarmTypes.
 */
package com.pellevel.cloud.opalarm.biz.service.impl;

import com.pellevel.cloud.auth.api.CompanyRestApi;
import com.pellevel.cloud.framework.common.context.HeaderContextHolder;
import com.pellevel.cloud.framework.common.exception.BaseException;
import com.pellevel.cloud.framework.common.utils.JsonUtils;
import com.pellevel.cloud.framework.jpa.persistence.JpaSearchUtils;
import com.pellevel.cloud.framework.jpa.persistence.SearchFilter;
import com.pellevel.cloud.framework.jpa.service.impl.BaseServiceImpl;
import com.pellevel.cloud.framework.redis.service.RedisService;
import com.pellevel.cloud.framework.rtdb.domain.request.PointRequest;
import com.pellevel.cloud.framework.rtdb.domain.request.TableRequest;
import com.pellevel.cloud.framework.rtdb.domain.response.DatabaseResponse;
import com.pellevel.cloud.framework.rtdb.domain.response.TableResponse;
import com.pellevel.cloud.framework.rtdb.service.RTDBService;
import com.pellevel.cloud.opalarm.base.config.OpenPlantAlarmConstants;
import com.pellevel.cloud.opalarm.base.config.OpenPlantAlarmRedisKey;
import com.pellevel.cloud.opalarm.base.model.OPAlarmLevelConfig;
import com.pellevel.cloud.opalarm.base.model.OPAlarmTypeConfig;
import com.pellevel.cloud.opalarm.base.model.enums.AlarmRuleType;
import com.pellevel.cloud.opalarm.base.model.enums.NotificationType;
import com.pellevel.cloud.opalarm.base.model.enums.OPAlarmLevel;
import com.pellevel.cloud.opalarm.base.model.enums.OPAlarmType;
import com.pellevel.cloud.opalarm.base.model.enums.TsdbValueType;
import com.pellevel.cloud.opalarm.base.model.response.WarnDataSyncResponse;
import com.pellevel.cloud.opalarm.biz.entity.WarnKnowledgeRelation;
import com.pellevel.cloud.opalarm.biz.entity.WarnRule;
import com.pellevel.cloud.opalarm.biz.entity.WarnRulePointRelation;
import com.pellevel.cloud.opalarm.biz.model.OPAlarmTypeVo;
import com.pellevel.cloud.opalarm.biz.model.OPPointInfo;
import com.pellevel.cloud.opalarm.biz.model.request.RelationPoint;
import com.pellevel.cloud.opalarm.biz.model.request.TsdbListQuery;
import com.pellevel.cloud.opalarm.biz.model.response.TsdbInfoResponse;
import com.pellevel.cloud.opalarm.biz.repository.WarnKnowledgeRelationRepository;
import com.pellevel.cloud.opalarm.biz.repository.WarnPermissionRepository;
import com.pellevel.cloud.opalarm.biz.repository.WarnRecordRepository;
import com.pellevel.cloud.opalarm.biz.repository.WarnRulePointRelationRepository;
import com.pellevel.cloud.opalarm.biz.repository.WarnRuleRepository;
import com.pellevel.cloud.opalarm.biz.service.DataSourceUtils;
import com.pellevel.cloud.opalarm.biz.service.TsdbProvideHelper;
import com.pellevel.cloud.opalarm.biz.service.WarnRuleService;
import com.pellevel.cloud.opalarm.biz.util.GuidUtils;

import io.seata.spring.annotation.GlobalTransactional;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * The unqualified findAll() in cacheReload comes from this base service and reads from whatever
 * data source is set at the time.
 */
@Service
public class WarnRuleServiceImpl extends BaseServiceImpl<WarnRule, String> implements WarnRuleService {

    @Autowired
    private WarnRuleRepository warnRuleRepository;

    @Autowired
    private WarnRecordRepository warnRecordRepository;

    /**
     * Used only by delete, to remove the permissions held against a rule id.
     */
    @Autowired
    private WarnPermissionRepository warnAuthRepository;

    @Autowired
    private WarnKnowledgeRelationRepository warnKnowledgeRelationRepository;

    @Autowired
    private WarnRulePointRelationRepository warnRulePointRelationRepository;

    @Autowired
    private RTDBService rtdbService;

    /**
     * Gives dataSynchronize the data center's point-code-to-gn map and its full point list.
     */
    @Autowired
    private TsdbProvideHelper provideHelper;

    @Autowired
    private RedisService redisService;

    /**
     * Lists the companies whose data sources cacheReload walks one by one.
     */
    @Autowired
    private CompanyRestApi companyRestApi;

    /**
     * Runs under a global transaction that rolls back on any Exception, so a failure in a
     * real-time database call or a uniqueness check also undoes the rule and relation writes made
     * before it.
     */
    @GlobalTransactional(rollbackFor = Exception.class)
    @Override
    public WarnRule saveOrUpdate(WarnRule warnRule, Collection<String> knowledges, Collection<RelationPoint> relationPoints) {
        // 先校验是否已存在相同编码以及名称的数据
        WarnRule exists = null;
        // An empty id means a new rule, so any rule with that name conflicts; an update only
        // conflicts with a different rule that has the same name.
        if (ObjectUtils.isEmpty(warnRule.getId())) {
            exists = warnRuleRepository.findByName(warnRule.getName());
        } else {
            exists = warnRuleRepository.findByNameAndIdNot(warnRule.getName(), warnRule.getId());
        }
        if (exists != null) {
            throw new BaseException("已存在的规则名称");
        }
        // Point-code uniqueness is enforced only for POINT rules. Other rule types may share a
        // point code.
        if (warnRule.getWarnType().equals(AlarmRuleType.POINT.getValue())) {
            WarnRule exists_point_code = null;
            if (ObjectUtils.isEmpty(warnRule.getId())) {
                exists_point_code = warnRuleRepository.findByPointCode(warnRule.getPointCode());
            } else {
                exists_point_code = warnRuleRepository.findByPointCodeAndIdNot(warnRule.getPointCode(), warnRule.getId());
            }
            if (exists_point_code != null) {
                throw new BaseException("已存在的告警测点");
            }
        }
        // 开关量测点不使用限值告警配置
        if (TsdbValueType.Boolean.equals(warnRule.getPointType())) {
            warnRule.setAlarmTypes(null);
            warnRule.setAlarmTypeVos(null);
        }
        // The rule is saved before handleAlarmPoint, which throws for a POINT rule with no
        // pointGn; the global transaction then undoes this save.
        warnRuleRepository.save(warnRule);
        // 处理测点关联参数
        handleAlarmPoint(warnRule);
        // 更新alarmTypes参数
        warnRuleRepository.save(warnRule);
        // 应对关系
        warnKnowledgeRelationRepository.deleteAllByWarnId(warnRule.getId());
        // Links are replaced outright: the delete above always runs, so a null or empty collection
        // leaves the rule with no knowledge links, and a duplicated code gives duplicate rows.
        List<WarnKnowledgeRelation> knowledgeRelations = new ArrayList<>();
        if (!CollectionUtils.isEmpty(knowledges)) {
            for (String knowCode : knowledges) {
                WarnKnowledgeRelation warnKnowledgeRelation = new WarnKnowledgeRelation();
                warnKnowledgeRelation.setWarnId(warnRule.getId());
                warnKnowledgeRelation.setKnowledgeCode(knowCode);
                knowledgeRelations.add(warnKnowledgeRelation);
            }
            warnKnowledgeRelationRepository.saveAll(knowledgeRelations);
        }
        // 关联参数
        warnRulePointRelationRepository.deleteAllByMasterWarnId(warnRule.getId());
        if (!CollectionUtils.isEmpty(relationPoints)) {
            List<WarnRulePointRelation> warnRulePointRelations = new ArrayList<>();
            for (RelationPoint relationPoint : relationPoints) {
                WarnRulePointRelation warnRulePointRelation = new WarnRulePointRelation();
                warnRulePointRelation.setMasterWarnId(warnRule.getId());
                // Each slave point code is taken from RelationPoint.getRelationPoints, alongside
                // its reference.
                warnRulePointRelation.setSlaverPointCode(relationPoint.getRelationPoints());
                warnRulePointRelation.setReference(relationPoint.getReference());
                warnRulePointRelations.add(warnRulePointRelation);
            }
            warnRulePointRelationRepository.saveAll(warnRulePointRelations);
        }
        return warnRule;
    }

    /**
     * Returns false, changing nothing, when no rule has this id. Otherwise it stores the flag and
     * then reconfigures the point.
     */
    @GlobalTransactional(rollbackFor = Exception.class)
    @Override
    public boolean updateState(String ruleId, Boolean enabled) {
        Optional<WarnRule> warnRule = warnRuleRepository.findById(ruleId);
        if (warnRule.isEmpty()) {
            return false;
        }
        WarnRule rule = warnRule.get();
        rule.setEnabled(enabled);
        warnRuleRepository.save(rule);
        // enabled is unboxed here, so callers pass a non-null value.
        if (enabled) {
            // The vos are rebuilt from the stored JSON because updateAlarm reads only alarmTypeVos
            // when it works out limits and colors.
            rule.setAlarmTypeVos(jsonToAlarmTypes(rule));
            updateAlarm(rule);
        } else {
            // Disabling only sets lc 0 on the point. It leaves the limits, colors and the table in
            // place, so re-enabling can restore them from the rule.
            PointRequest pointAlarmRequest = new PointRequest();
            pointAlarmRequest.setGn(rule.getPointGn());
            pointAlarmRequest.setLc(0);
            rtdbService.updatePoint(pointAlarmRequest);
        }
        return true;
    }

    /**
     * The real-time database is handled first, then the database rows that reference the rule, and
     * the rule row last.
     */
    @GlobalTransactional(rollbackFor = Exception.class)
    @Override
    public void delete(WarnRule entity) {
        // A script rule owns its computed point, so the whole point is deleted by name. Any other
        // rule with a point name only has its alarm switched off with lc 0.
        if (AlarmRuleType.SCRIPT.getValue().equals(entity.getWarnType())) {
            rtdbService.deletePointByName(entity.getPointGn());
        } else if (StringUtils.hasText(entity.getPointGn())) {
            PointRequest pointRequest = new PointRequest();
            pointRequest.setGn(entity.getPointGn());
            pointRequest.setLc(0);
            rtdbService.updatePoint(pointRequest);
        }
        // Records, permissions, knowledge links and relation points are removed before the rule
        // itself.
        warnRecordRepository.deleteAllByWarnId(entity.getId());
        if (StringUtils.hasText(entity.getPointGn())) {
            // Drops this point's entry from the live warn-record hash, which is keyed by point
            // name.
            redisService.opsForHash(OpenPlantAlarmRedisKey.REAL_WARN_RECORD).delete(entity.getPointGn());
        }
        warnAuthRepository.deleteAllByWarnRuleId(entity.getId());
        warnKnowledgeRelationRepository.deleteAllByWarnId(entity.getId());
        warnRulePointRelationRepository.deleteAllByMasterWarnId(entity.getId());
        warnRuleRepository.delete(entity);
    }

    @Override
    public WarnRule findByPointGn(String pointGn) {
        // When several rules share a point name, only the first one the repository finds is
        // returned.
        return warnRuleRepository.findTopByPointGn(pointGn);
    }

    /**
     * Compares each POINT rule with the data center catalog. Missing points disable the rule, and
     * a moved point updates the rule and its alarm settings. Returns one message per rule it
     * changed.
     */
    @GlobalTransactional(rollbackFor = Exception.class)
    @Override
    public List<WarnDataSyncResponse> dataSynchronize() {
        List<WarnDataSyncResponse> result = new ArrayList<>();
        // 查询所有非脚本计算的告警规则
        List<SearchFilter> searchFilters = new ArrayList<>();
        searchFilters.add(SearchFilter.equal("warnType", AlarmRuleType.POINT.getValue()));
        // Only POINT rules are checked against the data center.
        List<WarnRule> warnRuleList = warnRuleRepository.findAll(JpaSearchUtils.buildAndSpec(searchFilters));
        // 查询数据中心中的所有非脚本计算测点
        Map<String, String> point_code_gn_map = provideHelper.getPointCodeAndGnMap();
        Map<String, OPPointInfo> point_code_info_map = new HashMap<>();
        List<TsdbInfoResponse> pointList = provideHelper.listAllPoints(TsdbListQuery.builder().build());
        pointList.forEach(response -> {
            String pointGn = point_code_gn_map.get(response.getPointCode());
            if (StringUtils.hasText(pointGn)) {
                OPPointInfo info = new OPPointInfo();
                info.setPointGn(pointGn);
                info.setPointCode(response.getPointCode());
                info.setPointName(response.getPointName());
                info.setValueType(response.getValueType());
                point_code_info_map.put(info.getPointCode(), info);
            }
        });
        // 待更新的告警规则
        List<WarnRule> toDisabled = new ArrayList<>();
        List<WarnRule> toNoneAlarm = new ArrayList<>();
        List<WarnRule> toUpdateAlarm = new ArrayList<>();
        // 数据中心不存在需要同步的测点
        if (ObjectUtils.isEmpty(point_code_gn_map)) {
            throw new BaseException("数据中心点不存在");
        }
        // 进行数据校验，如果测点不存在则将规则禁用，修改点的域名，修改测点类型（修复报警等级）
        for (WarnRule warnRule : warnRuleList) {
            OPPointInfo pointInfo = point_code_info_map.get(warnRule.getPointCode());
            if (null == pointInfo) {
                // 测点已经不存在则禁用
                warnRule.setEnabled(false);
                // The notice goes in front once, and a missing remark adds nothing after it.
                String notice = "!!该测点已经不存在，此规则已被自动禁用。";
                String remark = Objects.toString(warnRule.getRemark(), "");
                warnRule.setRemark(remark.startsWith(notice) ? remark : notice + remark);
                toDisabled.add(warnRule);
                // 记录处理信息
                WarnDataSyncResponse warnDataSyncResponse = new WarnDataSyncResponse();
                warnDataSyncResponse.setRuleName(warnRule.getName());
                warnDataSyncResponse.setPointCode(warnRule.getPointCode());
                warnDataSyncResponse.setInfo("该测点已经不存在，此规则已被自动禁用。");
                result.add(warnDataSyncResponse);
            } else {
                // Only a change of gn triggers an update. If the gn is the same, a changed name or
                // value type is not picked up.
                if (!pointInfo.getPointGn().equals(warnRule.getPointGn())) {
                    String msg = "该测点已改变，已自动更新。";
                    // 测点Gn发生改变，更新gn，pointName
                    warnRule.setPointGn(pointInfo.getPointGn());
                    warnRule.setPointName(pointInfo.getPointName());
                    // 检测测点类型是否改变
                    if (!pointInfo.getValueType().equals(warnRule.getPointType())) {
                        msg += "测点数值类型发生改变，已自动修复报警规则。";
                        // 测点类型发生改变
                        warnRule.setPointType(pointInfo.getValueType());
                        // changeAlarmType 0 makes updateAlarm use the summed limit lc for analog
                        // points, or the NONE lc for switch points.
                        warnRule.setChangeAlarmType(0);
                        if (TsdbValueType.Boolean.equals(pointInfo.getValueType())) {
                            // 开关量测点不使用限值告警配置
                            warnRule.setAlarmTypes(null);
                        } else {
                            // 生成默认的告警配置
                            List<OPAlarmTypeVo> defaultTypeVos = new ArrayList<>();
                            // Default limits cover every AX_STATUS type except LC, in ordinal
                            // order, each disabled with limit "0" and its own color. With all of
                            // them disabled, the summed lc comes to 0.
                            Arrays.stream(OPAlarmType.AX_STATUS).filter(opAlarmType -> !opAlarmType.equals(OPAlarmType.LC)).sorted(Comparator.comparingInt(Enum::ordinal)).forEach(opAlarmType -> {
                                OPAlarmTypeVo typeVo = new OPAlarmTypeVo();
                                typeVo.setEnabled(false);
                                typeVo.setLimit("0");
                                typeVo.setType(opAlarmType);
                                typeVo.setColor(opAlarmType.getColor());
                                defaultTypeVos.add(typeVo);
                            });
                            String defaultTypes = alarmTypesToJson(defaultTypeVos);
                            warnRule.setAlarmTypes(defaultTypes);
                        }
                        // Rules whose value type changed go to toNoneAlarm; rules that only moved
                        // go to toUpdateAlarm and keep their existing limits.
                        toNoneAlarm.add(warnRule);
                    } else {
                        toUpdateAlarm.add(warnRule);
                    }
                    // 记录处理信息
                    WarnDataSyncResponse warnDataSyncResponse = new WarnDataSyncResponse();
                    warnDataSyncResponse.setRuleName(warnRule.getName());
                    warnDataSyncResponse.setPointCode(warnRule.getPointCode());
                    warnDataSyncResponse.setInfo(msg);
                    result.add(warnDataSyncResponse);
                }
            }
        }
        // 一次性保存所有更新后的告警规则
        warnRuleRepository.saveAll(toDisabled);
        warnRuleRepository.saveAll(toNoneAlarm);
        warnRuleRepository.saveAll(toUpdateAlarm);
        // 更新告警配置
        for (WarnRule rule : toNoneAlarm) {
            updateAlarm(rule);
        }
        for (WarnRule rule : toUpdateAlarm) {
            // Rebuilt from the stored JSON, as in updateState, so the moved point gets the rule's
            // limits.
            rule.setAlarmTypeVos(jsonToAlarmTypes(rule));
            updateAlarm(rule);
        }
        return result;
    }

    /**
     * Returns the distinct "first.second" prefixes of the point names from findOpenPlantName, in
     * first-seen order. For example "DB.TAB.P1" and "DB.TAB.P2" give one "DB.TAB", and a two-part
     * name such as "DB.TAB" is dropped.
     */
    @Override
    public ArrayList<String> getNodes() {
        return warnRuleRepository.findOpenPlantName().stream()
                .map(pointName -> {
                    String[] array = StringUtils.delimitedListToStringArray(pointName, ".");
                    if (array.length > 2) {
                        return array[0] + "." + array[1];
                    } else {
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .distinct()
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Rebuilds three Redis hashes: point name to company code, rule id to level config, and rule
     * id to per-type alarm config. After each hash is rewritten, the current time in milliseconds
     * is published on that key's prefixed channel.
     */
    @GlobalTransactional(rollbackFor = Exception.class)
    @Override
    public void cacheReload() {
        // 1.初始化启用状态的点名
        Map<String, String> pointGnMap = new HashMap<>();
        List<WarnRule> warnRules = new ArrayList<>();
        companyRestApi.list().getList().forEach(company -> {
            // 切换到对应公司的数据源，结束后清除
            try {
                // The data source is switched per company and cleared in finally, so an exception
                // in one company does not leave later code on its source.
                DataSourceUtils.set(company.getCode());
                List<WarnRule> warnRuleList = findAll();
                // 所有启用状态的规则
                Map<String, String> map = warnRuleList.stream()
                        .filter(WarnRule::getEnabled)
                        .collect(Collectors.toMap(WarnRule::getPointGn, warnRule -> company.getCode(), (u1, u2) -> u1));
                pointGnMap.putAll(map);
                // Every rule, enabled or not, feeds steps 2 and 3.
                warnRules.addAll(warnRuleList);
            } finally {
                DataSourceUtils.clear();
            }
        });
        // Delete-then-putAll replaces the hash as a whole, so names of rules that were deleted or
        // disabled disappear from it.
        redisService.deleteObject(OpenPlantAlarmRedisKey.ALARM_POINT_NAME);
        redisService.opsForHash(OpenPlantAlarmRedisKey.ALARM_POINT_NAME).putAll(pointGnMap);
        // 同步信息
        redisService.convertAndSend(redisService.prefixChannel(OpenPlantAlarmRedisKey.ALARM_POINT_NAME), System.currentTimeMillis());

        // 2. 处理告警等级配置
        Map<String, OPAlarmLevelConfig> levelConfigMap = warnRules.stream()
                .map(warnRule -> {
                    OPAlarmLevel alarmLevel = warnRule.getAlarmLevel();
                    OPAlarmLevelConfig config = new OPAlarmLevelConfig();
                    config.setRuleId(warnRule.getId());
                    config.setRuleName(warnRule.getName());
                    config.setRuleDesc(warnRule.getRemark());
                    config.setRuleType(warnRule.getWarnType());
                    config.setRuleCategory(warnRule.getCategory());
                    config.setRuleTags(warnRule.getTags());
                    // Each rule needs a non-null alarm level here.
                    config.setLevelIndex(alarmLevel.getIndex());
                    config.setLevelColor(alarmLevel.getColor());
                    config.setLevelName(alarmLevel.getName());
                    return config;
                })
                .collect(Collectors.toMap(OPAlarmLevelConfig::getRuleId, Function.identity()));
        redisService.deleteObject(OpenPlantAlarmRedisKey.ALARM_LEVEL_CONFIG);
        redisService.opsForHash(OpenPlantAlarmRedisKey.ALARM_LEVEL_CONFIG).putAll(levelConfigMap);
        // 同步信息
        redisService.convertAndSend(redisService.prefixChannel(OpenPlantAlarmRedisKey.ALARM_LEVEL_CONFIG), System.currentTimeMillis());

        // 3. 处理主键为 规则ID + 报警类型 的报警配置
        Map<String, Map<String, OPAlarmTypeConfig>> alarmConfigMap = new HashMap<>();
        warnRules.forEach(rule -> {
            // Parsed types are keyed by enum name. A type repeated in the JSON makes this toMap
            // throw.
            Map<String, OPAlarmTypeConfig> alarmTypeMap = jsonToAlarmTypes(rule).stream()
                    .map(typeVo -> {
                        OPAlarmType alarmType = typeVo.getType();
                        OPAlarmTypeConfig config = new OPAlarmTypeConfig();
                        config.setRuleId(rule.getId());
                        config.setCode(alarmType.name());
                        config.setName(alarmType.getName());
                        config.setColor(typeVo.getColor());
                        // Each stored limit must parse as a number, for example "0" gives 0.0.
                        config.setLimit(Double.valueOf(typeVo.getLimit()));
                        Boolean multiNotification = rule.getMultiNotification();
                        // Only an explicit TRUE uses per-type notification settings. False or null
                        // falls back to the rule's notification, sent immediately with delay 0.
                        if (Boolean.TRUE.equals(multiNotification)) {
                            config.setNotificationId(typeVo.getNotificationId());
                            config.setNotificationType(typeVo.getNotificationType());
                            config.setNotificationDelay(typeVo.getNotificationDelay());
                        } else {
                            config.setNotificationId(rule.getNotificationId());
                            config.setNotificationType(NotificationType.NOW);
                            config.setNotificationDelay(0);
                        }
                        return config;
                    })
                    .collect(Collectors.toMap(OPAlarmTypeConfig::getCode, Function.identity()));
            // Every rule gets a NONE entry that carries no limit and NotificationType.NONE.
            OPAlarmTypeConfig noneType = new OPAlarmTypeConfig();
            noneType.setRuleId(rule.getId());
            noneType.setCode(OPAlarmType.NONE.name());
            noneType.setName(OPAlarmType.NONE.getName());
            noneType.setColor(OPAlarmType.NONE.getColor());
            noneType.setNotificationType(NotificationType.NONE);
            alarmTypeMap.put(noneType.getCode(), noneType);

            // Switch points get DXLC, DXLC0 and DXLC1 entries that use the rule-level
            // notification. put replaces any parsed entry of the same name, while other points get
            // a bare LC entry.
            if (TsdbValueType.Boolean.equals(rule.getPointType())) {
                OPAlarmTypeConfig dxlcType = new OPAlarmTypeConfig();
                dxlcType.setRuleId(rule.getId());
                dxlcType.setCode(OPAlarmType.DXLC.name());
                dxlcType.setName(OPAlarmType.DXLC.getName());
                dxlcType.setColor(OPAlarmType.DXLC.getColor());
                dxlcType.setNotificationId(rule.getNotificationId());
                dxlcType.setNotificationType(NotificationType.NOW);
                dxlcType.setNotificationDelay(0);
                alarmTypeMap.put(dxlcType.getCode(), dxlcType);

                OPAlarmTypeConfig dxlc0Type = new OPAlarmTypeConfig();
                dxlc0Type.setRuleId(rule.getId());
                dxlc0Type.setCode(OPAlarmType.DXLC0.name());
                dxlc0Type.setName(OPAlarmType.DXLC0.getName());
                dxlc0Type.setColor(OPAlarmType.DXLC0.getColor());
                dxlc0Type.setNotificationId(rule.getNotificationId());
                dxlc0Type.setNotificationType(NotificationType.NOW);
                dxlc0Type.setNotificationDelay(0);
                alarmTypeMap.put(dxlc0Type.getCode(), dxlc0Type);

                OPAlarmTypeConfig dxlc1Type = new OPAlarmTypeConfig();
                dxlc1Type.setRuleId(rule.getId());
                dxlc1Type.setCode(OPAlarmType.DXLC1.name());
                dxlc1Type.setName(OPAlarmType.DXLC1.getName());
                dxlc1Type.setColor(OPAlarmType.DXLC1.getColor());
                dxlc1Type.setNotificationId(rule.getNotificationId());
                dxlc1Type.setNotificationType(NotificationType.NOW);
                dxlc1Type.setNotificationDelay(0);
                alarmTypeMap.put(dxlc1Type.getCode(), dxlc1Type);
            } else {
                OPAlarmTypeConfig lcType = new OPAlarmTypeConfig();
                lcType.setRuleId(rule.getId());
                lcType.setCode(OPAlarmType.LC.name());
                lcType.setName(OPAlarmType.LC.getName());
                lcType.setColor(OPAlarmType.LC.getColor());
                alarmTypeMap.put(lcType.getCode(), lcType);
            }
            alarmConfigMap.put(rule.getId(), alarmTypeMap);
        });
        redisService.deleteObject(OpenPlantAlarmRedisKey.ALARM_TYPE_CONFIG);
        redisService.opsForHash(OpenPlantAlarmRedisKey.ALARM_TYPE_CONFIG).putAll(alarmConfigMap);
        // 同步信息
        redisService.convertAndSend(redisService.prefixChannel(OpenPlantAlarmRedisKey.ALARM_TYPE_CONFIG), System.currentTimeMillis());
    }

    @Override
    public List<OPAlarmTypeVo> jsonToAlarmTypes(WarnRule rule) {
        // Null or blank JSON, as on switch points, gives an empty list.
        return JsonUtils.toObjects(rule.getAlarmTypes(), OPAlarmTypeVo.class).orElseGet(ArrayList::new);
    }

    /**
     * Inverse of jsonToAlarmTypes; dataSynchronize uses it to store generated default limits.
     */
    @Override
    public String alarmTypesToJson(List<OPAlarmTypeVo> alarmTypeVos) {
        return JsonUtils.toJsonStr(alarmTypeVos);
    }

    /**
     * Creates or updates the computed point for script rules and requires an existing point for
     * POINT rules. Every path then ends in updateAlarm, so the rule's alarm settings reach its
     * point.
     */
    private void handleAlarmPoint(WarnRule rule) {
        // 脚本计算规则单独处理
        if (AlarmRuleType.SCRIPT.getValue().equals(rule.getWarnType())) {
            // A null pointGn marks a script rule that has no point yet. Later saves only update
            // the calculation type and expression, not the value type.
            if (rule.getPointGn() == null) {
                // 首次同步到实时库
                String databaseName = HeaderContextHolder.getUser().getCompCode().toUpperCase();// 数据库名称
                String tableName = (databaseName + "." + OpenPlantAlarmConstants.EX_DATA_NAME).toUpperCase(); // 表名
                // Names come from the current user's company code, all uppercased. Company "abc"
                // gives database "ABC", table "ABC." plus EX_DATA_NAME, and point name table name
                // plus ".P" plus a guid.
                String pointName = (tableName + ".P" + GuidUtils.getGuid()).toUpperCase(); // 测点名称
                TableResponse table = rtdbService.getTable(tableName);
                // The database and table are created only when missing, and a new table is given
                // lc 1.
                if (table == null) {
                    DatabaseResponse database = rtdbService.getDatabase(databaseName);
                    if(database == null){
                        rtdbService.createDatabase(databaseName);
                    }
                    table = rtdbService.createTable(databaseName, OpenPlantAlarmConstants.EX_DATA_NAME);
                    TableRequest tableRequest = new TableRequest();
                    tableRequest.setOpId(table.getOpId());
                    tableRequest.setLc(1);
                    rtdbService.updateTable(tableRequest);
                }
                PointRequest pointRequest = new PointRequest();
                pointRequest.setGn(pointName);
                pointRequest.setPt(1);
                pointRequest.setRt(convertOpPointRt(rule.getPointType()));
                pointRequest.setKt(rule.getScriptCalcType());
                pointRequest.setEx(rule.getScriptFormulasConverted());
                rtdbService.createPoint(table.getOpId(), pointRequest);
                rule.setPointGn(pointName);
            } else {
                // 更新表达式
                PointRequest pointRequest = new PointRequest();
                pointRequest.setGn(rule.getPointGn());
                pointRequest.setKt(rule.getScriptCalcType());
                pointRequest.setEx(rule.getScriptFormulasConverted());
                rtdbService.updatePoint(pointRequest);
            }
        } else {
            // Only POINT rules are checked. Any other non-script type passes through to
            // updateAlarm with the pointGn it has.
            if (AlarmRuleType.POINT.getValue().equals(rule.getWarnType())) {
                // 非脚本计算的类型主要关联实时域的告警项
                if (rule.getPointGn() == null) {
                    // 点名不存在
                    throw new BaseException("未找到对应的实时库测点");
                }
            }
        }
        updateAlarm(rule);
    }

    /**
     * Builds one PointRequest holding the alarm level index as ap, an lc value, and for analog
     * points the limits and colors of the listed types. It sets the owning table's lc to 1 and
     * then sends the point update.
     */
    private void updateAlarm(WarnRule rule) {
        // 修改报警状态
        PointRequest pointAlarmRequest = new PointRequest();
        pointAlarmRequest.setGn(rule.getPointGn());
        pointAlarmRequest.setAp(rule.getAlarmLevel().getIndex());
        TsdbValueType valueType = rule.getPointType();
        Integer changeAlarmType = rule.getChangeAlarmType();
        Boolean ruleEnabled = rule.getEnabled();
        // Switch points: a disabled rule gives lc 0. Otherwise changeAlarmType 1, 2 and 3 select
        // DXLC, DXLC0 and DXLC1, and any other value selects NONE. changeAlarmType must be
        // non-null, as it is unboxed in the comparisons.
        if (TsdbValueType.Boolean.equals(valueType)) {
            if (!ruleEnabled) {
                // 规则被禁用，不报警
                pointAlarmRequest.setLc(0);
            } else {
                if (changeAlarmType == 1) {
                    pointAlarmRequest.setLc(OPAlarmType.DXLC.getLcValue());
                } else if (changeAlarmType == 2) {
                    pointAlarmRequest.setLc(OPAlarmType.DXLC0.getLcValue());
                } else if (changeAlarmType == 3) {
                    pointAlarmRequest.setLc(OPAlarmType.DXLC1.getLcValue());
                } else {
                    pointAlarmRequest.setLc(OPAlarmType.NONE.getLcValue());
                }
            }
        } else {
            // 解析限值告警配置
            AtomicInteger lc = new AtomicInteger();
            List<OPAlarmTypeVo> alarmTypeVos = rule.getAlarmTypeVos();

            // Limits and colors are sent for every listed type, enabled or not. Only types that
            // are enabled while the rule is enabled add their lc value, so with HL and LL enabled
            // lc is HL's value plus LL's.
            if (!CollectionUtils.isEmpty(alarmTypeVos)) {
                alarmTypeVos.forEach(typeVo -> {
                    OPAlarmType alarmType = typeVo.getType();
                    Boolean enabled = typeVo.getEnabled();
                    Float limit = Float.valueOf(typeVo.getLimit());
                    int color = convertColor(typeVo.getColor());
                    if (ruleEnabled && enabled) lc.addAndGet(alarmType.getLcValue());

                    // Each limit goes to its own field, with color slots C1 to C8 for LL, ZL, L3,
                    // L4, HL, ZH, H3 and H4. Any other type contributes only its lc value.
                    switch (alarmType) {
                        case L4:
                            pointAlarmRequest.setL4(limit);
                            pointAlarmRequest.setC4(color);
                            break;
                        case L3:
                            pointAlarmRequest.setL3(limit);
                            pointAlarmRequest.setC3(color);
                            break;
                        case ZL:
                            pointAlarmRequest.setZl(limit);
                            pointAlarmRequest.setC2(color);
                            break;
                        case LL:
                            pointAlarmRequest.setLl(limit);
                            pointAlarmRequest.setC1(color);
                            break;
                        case HL:
                            pointAlarmRequest.setHl(limit);
                            pointAlarmRequest.setC5(color);
                            break;
                        case ZH:
                            pointAlarmRequest.setZh(limit);
                            pointAlarmRequest.setC6(color);
                            break;
                        case H3:
                            pointAlarmRequest.setH3(limit);
                            pointAlarmRequest.setC7(color);
                            break;
                        case H4:
                            pointAlarmRequest.setH4(limit);
                            pointAlarmRequest.setC8(color);
                            break;
                        default:
                            break;
                    }
                });
            }
            // changeAlarmType 1 replaces the summed value with LC's lc, even when the rule is
            // disabled.
            if (changeAlarmType == 1) {
                pointAlarmRequest.setLc(OPAlarmType.LC.getLcValue());
            } else {
                pointAlarmRequest.setLc(lc.get());
            }
        }
        // 修改表中告警项状态
        TableRequest tableAlarmRequest = new TableRequest();
        // The table name is taken from the point name, and the table's lc is set before the point
        // is updated.
        tableAlarmRequest.setGn(getTableGn(pointAlarmRequest.getGn()));
        tableAlarmRequest.setLc(1);
        rtdbService.updateTable(tableAlarmRequest);
        rtdbService.updatePoint(pointAlarmRequest);
    }

    /**
     * Drops the first character and reads the rest as hex, so "#FF0000" gives 16711680. A value
     * without that leading character loses a digit: "FF0000" is read as "F0000", which gives
     * 983040.
     */
    private int convertColor(String color) {
        return Integer.parseInt(color.substring(1), 16);
    }

    /**
     * Throws BaseException when the value type has no default real-time type.
     */
    private int convertOpPointRt(TsdbValueType valueType) {
        Integer rtType = TsdbValueType.defaultRtType(valueType);
        if (rtType != null) {
            return rtType;
        }
        throw new BaseException("错误的数据类型，无法转换为实时点类型。");
    }

    /**
     * The lazy pattern keeps everything before the second dot, so "DB.TAB.P1" gives "DB.TAB" and
     * "A.B.C.D" gives "A.B". A name with fewer than two dots throws BaseException.
     */
    private String getTableGn(String pointGn) {
        String tableGn;
        Pattern pattern = Pattern.compile("^(.*?\\..*?)\\.");
        Matcher matcher = pattern.matcher(pointGn);
        if (matcher.find()) {
            tableGn = matcher.group(1);
        } else {
            throw new BaseException("错误的测点名，无法获取到节点名。");
        }
        return tableGn;
    }
}

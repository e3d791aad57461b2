/*
 * Imports warning rules from spreadsheet rows, one `invoke` call per row, checking each row and
 * saving it through the rule service. The constructor loads existing rules, point metadata,
 * notification names and knowledge codes into in-memory maps once, and every row is checked only
 * against that snapshot. Each row is checked for name, rule type and type-specific fields, then
 * merged onto a matching stored rule or a fresh one. Numeric rules also get threshold limits and a
 * limit-order check before `saveOrUpdate` is called. Any failing row raises the error count and
 * adds a message, capped at 100 messages. `getTotal`, `getError` and `getErrorMsg` expose running
 * tallies that are only complete once every row has been read.
 */
package com.pellevel.cloud.opalarm.facade.model.excel;

import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.read.listener.ReadListener;
import com.pellevel.cloud.framework.common.utils.SpringContextUtils;
import com.pellevel.cloud.framework.common.utils.StringExpressUtils;
import com.pellevel.cloud.opalarm.base.model.enums.AlarmRuleType;
import com.pellevel.cloud.opalarm.base.model.enums.NotificationType;
import com.pellevel.cloud.opalarm.base.model.enums.OPAlarmLevel;
import com.pellevel.cloud.opalarm.base.model.enums.OPAlarmType;
import com.pellevel.cloud.opalarm.base.model.enums.OPPointCalcType;
import com.pellevel.cloud.opalarm.base.model.enums.TsdbValueType;
import com.pellevel.cloud.opalarm.biz.entity.WarnRule;
import com.pellevel.cloud.opalarm.biz.model.OPAlarmTypeVo;
import com.pellevel.cloud.opalarm.biz.model.OPPointInfo;
import com.pellevel.cloud.opalarm.biz.model.request.RelationPoint;
import com.pellevel.cloud.opalarm.biz.model.request.TsdbListQuery;
import com.pellevel.cloud.opalarm.biz.service.TsdbProvideHelper;
import com.pellevel.cloud.opalarm.biz.service.WarnKnowledgeService;
import com.pellevel.cloud.opalarm.biz.service.WarnNotificationService;
import com.pellevel.cloud.opalarm.biz.service.WarnRuleService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import lombok.extern.slf4j.Slf4j;

import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 警告规则导入监听
 */
@Slf4j
public class WarnRuleExcelListener implements ReadListener<WarnRuleExcel> {

    /**
     * 解析行数
     */
    private final AtomicLong count = new AtomicLong(0);
    /**
     * 错误数
     */
    private final AtomicLong error = new AtomicLong(0);
    /**
     * 最多记录100个错误信息
     */
    private final List<String> errorMsg = new ArrayList<>(100);

    /**
     * Taken from the context map's "tenant" entry; null when the key is absent or maps to null.
     */
    private final String tenant;

    /**
     * Used in the constructor to preload all stored rules, and per row to turn alarm types into
     * JSON and persist the rule.
     */
    private final WarnRuleService ruleService;

    /**
     * 点位警告规则
     */
    private final Map<String, WarnRule> point_rules_map = new HashMap<>();
    /**
     * 计算模型警告规则
     */
    private final Map<String, WarnRule> script_rules_map = new HashMap<>();
    /**
     * 测点编码：测点GN编码
     */
    private final Map<String, String> point_code_gn_map = new HashMap<>();
    /**
     * 测点编码：点信息
     */
    private final Map<String, OPPointInfo> point_code_info_map = new HashMap<>();
    /**
     * 通知名称：通知ID
     */
    private final Map<String, String> notificationMap = new HashMap<>();
    /**
     * 知识点编码集合
     */
    private final Set<String> knowledgeCodes = new HashSet<>();

    /**
     * Builds the lookup snapshot once, so rows see only data loaded here; rules saved by this
     * import are not added back into these maps.
     */
    public WarnRuleExcelListener(Map<String, Object> context) {
        // Services are fetched from the Spring context through SpringContextUtils rather than
        // passed in.
        this.ruleService = SpringContextUtils.getBean(WarnRuleService.class);
        // getOrDefault with a null default behaves like get; a non-String value under this key
        // would fail the cast with ClassCastException.
        this.tenant = (String) context.getOrDefault("tenant", null);

        // Stored rules are split by type: point rules keyed by point code, script rules keyed by
        // name, and other types ignored; when two stored rules share a key, the later one in the
        // list replaces the earlier.
        this.ruleService.findAll().forEach(warnRule -> {
            AlarmRuleType ruleType = AlarmRuleType.findByValue(warnRule.getWarnType());
            switch (ruleType) {
                case POINT:
                    this.point_rules_map.put(warnRule.getPointCode(), warnRule);
                    break;
                case SCRIPT:
                    this.script_rules_map.put(warnRule.getName(), warnRule);
                    break;
                default:
                    break;
            }
        });

        // 点位编码和GN编码映射
        TsdbProvideHelper pointProviderService = SpringContextUtils.getBean(TsdbProvideHelper.class);
        Map<String, String> pointCodeAndGnMap = pointProviderService.getPointCodeAndGnMap();
        // The GN map is copied only when non-empty; it is used later to rewrite point codes inside
        // script formulas.
        if (!CollectionUtils.isEmpty(pointCodeAndGnMap)) {
            this.point_code_gn_map.putAll(pointCodeAndGnMap);
        }
        // Only points whose code has a non-blank GN entry enter point_code_info_map, so a point
        // without a GN mapping is rejected as unknown by row checks and skipped as a relation
        // point.
        pointProviderService.listAllPoints(TsdbListQuery.builder().build()).forEach(response -> {
            String pointGn = pointCodeAndGnMap.get(response.getPointCode());
            if (StringUtils.hasText(pointGn)) {
                OPPointInfo info = new OPPointInfo();
                info.setPointGn(pointGn);
                info.setPointCode(response.getPointCode());
                info.setPointName(response.getPointName());
                info.setValueType(response.getValueType());
                this.point_code_info_map.put(info.getPointCode(), info);
            }
        });

        WarnNotificationService notificationService = SpringContextUtils.getBean(WarnNotificationService.class);
        // Keyed by notification name; if two notifications share a name, the last one listed wins
        // and rows naming it get that id.
        notificationService.findAll().forEach(notification ->
                this.notificationMap.put(notification.getName(), notification.getId()));

        WarnKnowledgeService knowledgeService = SpringContextUtils.getBean(WarnKnowledgeService.class);
        // Row knowledge entries are kept only when their code is in this set.
        knowledgeService.findAll().forEach(knowledge ->
                this.knowledgeCodes.add(knowledge.getKnowledgeEncode()));
    }

    /**
     * 就读到的每行数据触发一次。
     *
     * @param excel   Resolved data
     * @param context context
     */
    @Override
    public void invoke(WarnRuleExcel excel, AnalysisContext context) {
        // 第1行为表头，数据从第2行开始
        long line = this.count.incrementAndGet() + 1L;
        // The first data row gives count 1 and prefix "[0002]"; the width of 4 zero-pads, and
        // larger numbers just widen.
        String lineNo = String.format("[%04d]", line);
        String ruleName = excel.getName();
        // A null or blank name is rejected first, and its message has no name part because the
        // name is what is missing.
        if (!StringUtils.hasText(ruleName)) {
            error.incrementAndGet();
            addErrorMessage(lineNo + "\u544a\u8b66\u4fe1\u606f\u4e0d\u5b8c\u6574\uff0c\u544a\u8b66\u540d\u79f0\u4e3a\u7a7a");
            return;
        }
        // Prefix for every later message on this row: row number plus the rule name in brackets.
        String error_prev = lineNo + "[" + ruleName + "]:";

        // The value type drives the alarm logic below: point rules take it from the point's
        // metadata, script rules from the row's value-type column.
        TsdbValueType pointValueType = null;
        AlarmRuleType warnType = AlarmRuleType.findByName(excel.getWarnType());
        // Resolved for every row but only checked and used for script rules.
        OPPointCalcType pointCalcType = OPPointCalcType.findByName(excel.getScriptCalcType());
        // An unrecognised type name, for which findByName returned null, stops the row here.
        if (warnType == null) {
            this.error.incrementAndGet();
            addErrorMessage(error_prev + "\u544a\u8b66\u4fe1\u606f\u4e0d\u5b8c\u6574\uff0c\u672a\u8bc6\u522b\u7684\u544a\u8b66\u7c7b\u578b[" + excel.getWarnType() + "]\u3002");
            return;
        }
        switch (warnType) {
            case POINT:
                String pointCode = excel.getPointCode();
                // The point must be in the snapshot, which means it also has a GN mapping; a blank
                // or unknown code is rejected and shown in the message.
                if (!StringUtils.hasText(pointCode) || !this.point_code_info_map.containsKey(pointCode)) {
                    this.error.incrementAndGet();
                    addErrorMessage(error_prev + "\u544a\u8b66\u4fe1\u606f\u4e0d\u5b8c\u6574\uff0c\u672a\u8bc6\u522b\u7684\u6570\u636e\u6d4b\u70b9[" + pointCode + "]\u3002");
                    return;
                }
                pointValueType = this.point_code_info_map.get(pointCode).getValueType();
                // A known point without a value type is rejected, because the value type decides
                // which alarm settings apply further down.
                if (pointValueType == null) {
                    this.error.incrementAndGet();
                    addErrorMessage(error_prev + "\u544a\u8b66\u4fe1\u606f\u9519\u8bef\uff0c\u672a\u5339\u914d\u5230\u6d4b\u70b9\u503c\u7c7b\u578b\u3002");
                    return;
                }
                break;
            case SCRIPT:
                // Script rules need a recognised calculation type and a non-blank formula before
                // the value type is read.
                if (pointCalcType == null) {
                    this.error.incrementAndGet();
                    addErrorMessage(error_prev + "\u544a\u8b66\u4fe1\u606f\u4e0d\u5b8c\u6574\uff0c\u672a\u8bc6\u522b\u7684\u6a21\u578b\u8ba1\u7b97\u65b9\u5f0f[" + excel.getScriptCalcType() + "]\u3002");
                    return;
                }
                if (!StringUtils.hasText(excel.getScriptCalcScript())) {
                    this.error.incrementAndGet();
                    addErrorMessage(error_prev + "\u544a\u8b66\u4fe1\u606f\u4e0d\u5b8c\u6574\uff0c\u6a21\u578b\u8ba1\u7b97\u516c\u5f0f\u4e3a\u7a7a\u3002");
                    return;
                }
                // A null column is turned into the empty string so the string switch does not
                // throw; only four fixed labels are accepted, mapping to Number, Double, Long and
                // Boolean, and anything else rejects the row.
                switch (excel.getScriptValueType() == null ? "" : excel.getScriptValueType()) {
                    case "\u6570\u503c":
                        pointValueType = TsdbValueType.Number;
                        break;
                    case "\u6d6e\u70b9":
                        pointValueType = TsdbValueType.Double;
                        break;
                    case "\u6574\u578b":
                        pointValueType = TsdbValueType.Long;
                        break;
                    case "\u5e03\u5c14":
                        pointValueType = TsdbValueType.Boolean;
                        break;
                    default:
                        this.error.incrementAndGet();
                        addErrorMessage(error_prev + "\u544a\u8b66\u4fe1\u606f\u4e0d\u5b8c\u6574\uff0c\u672a\u8bc6\u522b\u7684\u6a21\u578b\u503c\u7c7b\u578b[" + excel.getScriptValueType() + "]\u3002");
                        return;
                }
                break;
            default:
                break;
        }

        // Past this point the row has passed the type checks; the rule is either a stored one,
        // changed in place, or a new one.
        WarnRule rule = null;
        switch (warnType) {
            case POINT:
                OPPointInfo pointInfo = this.point_code_info_map.get(excel.getPointCode());
                // getOrDefault returns the stored object itself, so setters change the instance
                // held in point_rules_map; a new rule is never put in the map, so two rows naming
                // the same unstored point each start from a fresh rule.
                rule = this.point_rules_map.getOrDefault(excel.getPointCode(), new WarnRule());
                // A null id marks a new rule, which takes name, type and point identity from the
                // row and snapshot; a stored rule keeps its name, GN, code and point type and only
                // has its point name refreshed.
                if (rule.getId() == null) {
                    rule.setName(excel.getName());
                    rule.setWarnType(warnType.getValue());
                    rule.setPointGn(pointInfo.getPointGn());
                    rule.setPointCode(pointInfo.getPointCode());
                    rule.setPointName(pointInfo.getPointName());
                    rule.setPointType(pointInfo.getValueType());
                } else {
                    rule.setPointName(pointInfo.getPointName());
                }
                break;
            case SCRIPT:
                // Script rules are matched by name, so a renamed script rule in the sheet is saved
                // as a new rule rather than updating the old one.
                rule = this.script_rules_map.getOrDefault(excel.getName(), new WarnRule());
                // A stored script rule keeps its own point type, while its calculation type and
                // formula are always overwritten from the row.
                if (rule.getId() == null) {
                    rule.setName(excel.getName());
                    rule.setWarnType(warnType.getValue());
                    rule.setPointType(pointValueType);
                }
                rule.setScriptCalcType(pointCalcType.getValue());
                rule.setScriptFormulas(excel.getScriptCalcScript());
                String scriptFormulas = rule.getScriptFormulas();
                if (StringUtils.hasText(scriptFormulas)) {
                    // Point codes in the formula are replaced by their GN codes using the
                    // preloaded map, and the result is stored beside the formula as written.
                    String expr = StringExpressUtils.replaceByMap(scriptFormulas, this.point_code_gn_map);
                    rule.setScriptFormulasConverted(expr);
                } else {
                    rule.setScriptFormulas("");
                    rule.setScriptFormulasConverted("");
                }
                break;
            default:
                break;

        }
        // Enabled only when the column holds exactly the fixed enable label; any other text or
        // null disables the rule.
        rule.setEnabled("\u542f\u7528".equals(excel.getEnabled()));
        rule.setCategory(excel.getCategory());
        rule.setTags(excel.getTags());
        rule.setRemark(excel.getRemark());

        // An unknown or blank level name falls back to NONE instead of rejecting the row.
        OPAlarmLevel alarmLevel = OPAlarmLevel.findByName(excel.getAlarmLevel());
        if (alarmLevel == null) {
            alarmLevel = OPAlarmLevel.NONE;
        }
        rule.setAlarmLevel(alarmLevel);

        // Boolean rules get only a change-alarm code; the three numeric types also get eight
        // threshold levels and a limit-order check.
        switch (pointValueType) {
            case Boolean:
                // Mapping: DXLC gives 1, DXLC0 gives 2, DXLC1 gives 3, and any other result,
                // including no match, gives 0.
                OPAlarmType alarmType_boolean = OPAlarmType.findByChangeAlarmName(excel.getChangeAlarmType(), true);
                if (OPAlarmType.DXLC.equals(alarmType_boolean)) {
                    rule.setChangeAlarmType(1);
                } else if (OPAlarmType.DXLC0.equals(alarmType_boolean)) {
                    rule.setChangeAlarmType(2);
                } else if (OPAlarmType.DXLC1.equals(alarmType_boolean)) {
                    rule.setChangeAlarmType(3);
                } else {
                    rule.setChangeAlarmType(0);
                }
                break;
            case Number:
            case Double:
            case Long:
                // For numeric types LC gives 1 and no match gives 0; any other recognised type
                // leaves the rule's current change-alarm value as it was.
                OPAlarmType alarmType_number = OPAlarmType.findByChangeAlarmName(excel.getChangeAlarmType(), false);
                if (OPAlarmType.LC.equals(alarmType_number)) {
                    rule.setChangeAlarmType(1);
                } else if (alarmType_number == null) {
                    rule.setChangeAlarmType(0);
                }
                // 通知规则
                List<OPAlarmTypeVo> opAlarmTypes = this.buildAlarmTypes(excel);
                // Both the object list and the rule service's JSON form of it are set, so the two
                // describe the same eight levels.
                rule.setAlarmTypeVos(opAlarmTypes);
                rule.setAlarmTypes(this.ruleService.alarmTypesToJson(opAlarmTypes));

                // 告警限值检查，
                Iterator<OPAlarmTypeVo> alarmTypeIterator = opAlarmTypes.stream()
                        .filter(OPAlarmTypeVo::getEnabled)
                        .sorted(Comparator.comparingInt(vo -> vo.getType().ordinal()))
                        .iterator();
                // Only enabled levels are compared, in the enum's declaration order, and each
                // limit must be strictly greater than the next; for example, enabled limits 100
                // then 80 pass, while 80 then 80 or 80 then 90 reject the row.
                if (alarmTypeIterator.hasNext()) {
                    OPAlarmTypeVo prevVo = alarmTypeIterator.next();
                    while (alarmTypeIterator.hasNext()) {
                        OPAlarmTypeVo nextVo = alarmTypeIterator.next();
                        // Limits were written with Double.toString in buildAlarmTypes, so parsing
                        // them back succeeds; a missing value was stored as 0.0.
                        double v1 = Double.parseDouble(prevVo.getLimit());
                        double v2 = Double.parseDouble(nextVo.getLimit());
                        if (v1 <= v2) {
                            error.incrementAndGet();
                            addErrorMessage(error_prev + "\u544a\u8b66\u9650\u503c\u4e0d\u5408\u89c4[" + nextVo.getType().getName()
                                    + "\u4e0d\u80fd\u5c0f\u4e8e\u6216\u8005\u7b49\u4e8e" + prevVo.getType().getName() + "]\u3002");
                            // Returning here skips the save, though a rule taken from the map has
                            // already been changed in memory.
                            return;
                        }
                        prevVo = nextVo;
                    }
                }
                break;
            default:
                break;
        }

        // The multi-notification flag is true only for the exact fixed label; the notification id
        // is null when the name is blank or unknown.
        rule.setMultiNotification("\u662f".equals(excel.getMultiNotification()));
        rule.setNotificationId(this.notificationMap.get(excel.getNotification()));

        Set<String> knowledges = this.buildKnowledges(excel);
        List<RelationPoint> relationPoints = this.buildRelationPoints(excel);

        // Exceptions from saveOrUpdate are caught per row, so a failing row is counted and
        // reported while the following rows still import.
        try {
            // Set on every save, so any stored rule matched by this row is written back as not
            // deleted.
            rule.setDeleted(false);
            this.ruleService.saveOrUpdate(rule, knowledges, relationPoints);
        } catch (Exception e) {
            error.incrementAndGet();
            addErrorMessage(error_prev + "\u5bfc\u5165\u5931\u8d25\uff0c\u9519\u8bef\u4fe1\u606f\uff1a" + e.getMessage());
            log.error(error_prev + "\u5bfc\u5165\u5931\u8d25\uff0c\u9519\u8bef\u4fe1\u606f\uff1a", e);
        }
    }

    /**
     * Messages past the first 100 are dropped while the error counter keeps counting, so getError
     * can exceed getErrorMsg().size().
     */
    private void addErrorMessage(String msg) {
        if (this.errorMsg.size() < 100) {
            this.errorMsg.add(msg);
        }
    }

    /**
     * 所有数据解析完成了都会来调用
     *
     * @param context context
     */
    @Override
    public void doAfterAllAnalysed(AnalysisContext context) {
        // Only logs; the tallies are read through the getters.
        log.info("\u6240\u6709\u6570\u636e\u89e3\u6790\u5b8c\u6210\uff01");
    }

    /**
     * Counts every row passed to invoke, rejected rows included.
     */
    public Long getTotal() {
        return count.get();
    }

    /**
     * Counts every rejected or failed row, including those whose message was dropped by the
     * 100-message cap.
     */
    public Long getError() {
        return error.get();
    }

    /**
     * Returns the internal list itself, not a copy, so changes made by the caller affect it.
     */
    public List<String> getErrorMsg() {
        return this.errorMsg;
    }

    /**
     * Always returns eight levels in fixed order H4, H3, ZH, HL, LL, ZL, L3, L4, built from column
     * groups H4 to H1 then D1 to D4; disabled levels are included, which is why the limit check
     * filters on enabled.
     */
    private List<OPAlarmTypeVo> buildAlarmTypes(WarnRuleExcel excel) {
        String enableFlag = "\u662f";
        List<OPAlarmTypeVo> types = new ArrayList<>(8);

        // Same rules for each level: enabled only by the fixed yes label, a blank color falls back
        // to the type's default color, a missing limit to 0, an unknown notification type to NONE,
        // a missing delay to 0, and an unknown notification name to a null id.
        boolean h4Enabled = enableFlag.equals(excel.getH4state());
        String h4Color = StringUtils.hasText(excel.getH4color()) ? excel.getH4color() : OPAlarmType.H4.getColor();
        double h4Limit = excel.getH4value() != null ? excel.getH4value() : 0d;
        OPAlarmTypeVo h4 = new OPAlarmTypeVo();
        h4.setType(OPAlarmType.H4);
        h4.setEnabled(h4Enabled);
        h4.setColor(h4Color);
        h4.setLimit(Double.toString(h4Limit));
        NotificationType h4NotificationType = NotificationType.findByName(excel.getH4NotificationType()).orElse(NotificationType.NONE);
        int h4NotificationDelay = excel.getH4NotificationDelay() != null ? excel.getH4NotificationDelay() : 0;
        h4.setNotificationType(h4NotificationType);
        h4.setNotificationDelay(h4NotificationDelay);
        h4.setNotificationId(this.notificationMap.get(excel.getH4Notification()));
        types.add(h4);

        boolean h3Enabled = enableFlag.equals(excel.getH3state());
        String h3Color = StringUtils.hasText(excel.getH3color()) ? excel.getH3color() : OPAlarmType.H3.getColor();
        double h3Limit = excel.getH3value() != null ? excel.getH3value() : 0d;
        OPAlarmTypeVo h3 = new OPAlarmTypeVo();
        h3.setType(OPAlarmType.H3);
        h3.setEnabled(h3Enabled);
        h3.setColor(h3Color);
        h3.setLimit(Double.toString(h3Limit));
        NotificationType h3NotificationType = NotificationType.findByName(excel.getH3NotificationType()).orElse(NotificationType.NONE);
        int h3NotificationDelay = excel.getH3NotificationDelay() != null ? excel.getH3NotificationDelay() : 0;
        h3.setNotificationType(h3NotificationType);
        h3.setNotificationDelay(h3NotificationDelay);
        h3.setNotificationId(this.notificationMap.get(excel.getH3Notification()));
        types.add(h3);

        boolean h2Enabled = enableFlag.equals(excel.getH2state());
        // The H2 columns feed the ZH type and the H1 columns feed HL.
        String h2Color = StringUtils.hasText(excel.getH2color()) ? excel.getH2color() : OPAlarmType.ZH.getColor();
        double h2Limit = excel.getH2value() != null ? excel.getH2value() : 0d;
        OPAlarmTypeVo h2 = new OPAlarmTypeVo();
        h2.setType(OPAlarmType.ZH);
        h2.setEnabled(h2Enabled);
        h2.setColor(h2Color);
        h2.setLimit(Double.toString(h2Limit));
        NotificationType h2NotificationType = NotificationType.findByName(excel.getH2NotificationType()).orElse(NotificationType.NONE);
        int h2NotificationDelay = excel.getH2NotificationDelay() != null ? excel.getH2NotificationDelay() : 0;
        h2.setNotificationType(h2NotificationType);
        h2.setNotificationDelay(h2NotificationDelay);
        h2.setNotificationId(this.notificationMap.get(excel.getH2Notification()));
        types.add(h2);

        boolean h1Enabled = enableFlag.equals(excel.getH1state());
        String h1Color = StringUtils.hasText(excel.getH1color()) ? excel.getH1color() : OPAlarmType.HL.getColor();
        double h1Limit = excel.getH1value() != null ? excel.getH1value() : 0d;
        OPAlarmTypeVo h1 = new OPAlarmTypeVo();
        h1.setType(OPAlarmType.HL);
        h1.setEnabled(h1Enabled);
        h1.setColor(h1Color);
        h1.setLimit(Double.toString(h1Limit));
        NotificationType h1NotificationType = NotificationType.findByName(excel.getH1NotificationType()).orElse(NotificationType.NONE);
        int h1NotificationDelay = excel.getH1NotificationDelay() != null ? excel.getH1NotificationDelay() : 0;
        h1.setNotificationType(h1NotificationType);
        h1.setNotificationDelay(h1NotificationDelay);
        h1.setNotificationId(this.notificationMap.get(excel.getH1Notification()));
        types.add(h1);

        boolean l1Enabled = enableFlag.equals(excel.getD1state());
        // The D1 columns feed LL, and further down D2 feeds ZL while D3 and D4 feed L3 and L4.
        String l1Color = StringUtils.hasText(excel.getD1color()) ? excel.getD1color() : OPAlarmType.LL.getColor();
        double l1Limit = excel.getD1value() != null ? excel.getD1value() : 0d;
        OPAlarmTypeVo l1 = new OPAlarmTypeVo();
        l1.setType(OPAlarmType.LL);
        l1.setEnabled(l1Enabled);
        l1.setColor(l1Color);
        l1.setLimit(Double.toString(l1Limit));
        NotificationType l1NotificationType = NotificationType.findByName(excel.getD1NotificationType()).orElse(NotificationType.NONE);
        int l1NotificationDelay = excel.getD1NotificationDelay() != null ? excel.getD1NotificationDelay() : 0;
        l1.setNotificationType(l1NotificationType);
        l1.setNotificationDelay(l1NotificationDelay);
        l1.setNotificationId(this.notificationMap.get(excel.getD1Notification()));
        types.add(l1);

        boolean l2Enabled = enableFlag.equals(excel.getD2state());
        String l2Color = StringUtils.hasText(excel.getD2color()) ? excel.getD2color() : OPAlarmType.ZL.getColor();
        double l2Limit = excel.getD2value() != null ? excel.getD2value() : 0d;
        OPAlarmTypeVo l2 = new OPAlarmTypeVo();
        l2.setType(OPAlarmType.ZL);
        l2.setEnabled(l2Enabled);
        l2.setColor(l2Color);
        l2.setLimit(Double.toString(l2Limit));
        NotificationType l2NotificationType = NotificationType.findByName(excel.getD2NotificationType()).orElse(NotificationType.NONE);
        int l2NotificationDelay = excel.getD2NotificationDelay() != null ? excel.getD2NotificationDelay() : 0;
        l2.setNotificationType(l2NotificationType);
        l2.setNotificationDelay(l2NotificationDelay);
        l2.setNotificationId(this.notificationMap.get(excel.getD2Notification()));
        types.add(l2);

        boolean l3Enabled = enableFlag.equals(excel.getD3state());
        String l3Color = StringUtils.hasText(excel.getD3color()) ? excel.getD3color() : OPAlarmType.L3.getColor();
        double l3Limit = excel.getD3value() != null ? excel.getD3value() : 0d;
        OPAlarmTypeVo l3 = new OPAlarmTypeVo();
        l3.setType(OPAlarmType.L3);
        l3.setEnabled(l3Enabled);
        l3.setColor(l3Color);
        l3.setLimit(Double.toString(l3Limit));
        NotificationType l3NotificationType = NotificationType.findByName(excel.getD3NotificationType()).orElse(NotificationType.NONE);
        int l3NotificationDelay = excel.getD3NotificationDelay() != null ? excel.getD3NotificationDelay() : 0;
        l3.setNotificationType(l3NotificationType);
        l3.setNotificationDelay(l3NotificationDelay);
        l3.setNotificationId(this.notificationMap.get(excel.getD3Notification()));
        types.add(l3);

        boolean l4Enabled = enableFlag.equals(excel.getD4state());
        String l4Color = StringUtils.hasText(excel.getD4color()) ? excel.getD4color() : OPAlarmType.L4.getColor();
        double l4Limit = excel.getD4value() != null ? excel.getD4value() : 0d;
        OPAlarmTypeVo l4 = new OPAlarmTypeVo();
        l4.setType(OPAlarmType.L4);
        l4.setEnabled(l4Enabled);
        l4.setColor(l4Color);
        l4.setLimit(Double.toString(l4Limit));
        NotificationType l4NotificationType = NotificationType.findByName(excel.getD4NotificationType()).orElse(NotificationType.NONE);
        int l4NotificationDelay = excel.getD4NotificationDelay() != null ? excel.getD4NotificationDelay() : 0;
        l4.setNotificationType(l4NotificationType);
        l4.setNotificationDelay(l4NotificationDelay);
        l4.setNotificationId(this.notificationMap.get(excel.getD4Notification()));
        types.add(l4);

        return types;
    }

    /**
     * Keeps the five knowledge columns in column order; codes not in the preloaded set are dropped
     * without an error, and the set drops repeats.
     */
    private Set<String> buildKnowledges(WarnRuleExcel excel) {
        Set<String> knowledges = new LinkedHashSet<>();
        if (this.knowledgeCodes.contains(excel.getKnowledges1())) knowledges.add(excel.getKnowledges1());
        if (this.knowledgeCodes.contains(excel.getKnowledges2())) knowledges.add(excel.getKnowledges2());
        if (this.knowledgeCodes.contains(excel.getKnowledges3())) knowledges.add(excel.getKnowledges3());
        if (this.knowledgeCodes.contains(excel.getKnowledges4())) knowledges.add(excel.getKnowledges4());
        if (this.knowledgeCodes.contains(excel.getKnowledges5())) knowledges.add(excel.getKnowledges5());
        return knowledges;
    }

    /**
     * Adds one relation point for each of the five columns whose code is a known point with a GN
     * mapping, with its paired reference value as given; unknown codes are skipped without an
     * error.
     */
    private List<RelationPoint> buildRelationPoints(WarnRuleExcel excel) {
        List<RelationPoint> relationPoints = new ArrayList<>();

        if (this.point_code_info_map.containsKey(excel.getRelationPoints1())) {
            RelationPoint relationPoint = new RelationPoint();
            relationPoint.setRelationPoints(excel.getRelationPoints1());
            relationPoint.setReference(excel.getRelationPoints1Value());
            relationPoints.add(relationPoint);
        }
        if (this.point_code_info_map.containsKey(excel.getRelationPoints2())) {
            RelationPoint relationPoint = new RelationPoint();
            relationPoint.setRelationPoints(excel.getRelationPoints2());
            relationPoint.setReference(excel.getRelationPoints2Value());
            relationPoints.add(relationPoint);
        }
        if (this.point_code_info_map.containsKey(excel.getRelationPoints3())) {
            RelationPoint relationPoint = new RelationPoint();
            relationPoint.setRelationPoints(excel.getRelationPoints3());
            relationPoint.setReference(excel.getRelationPoints3Value());
            relationPoints.add(relationPoint);
        }
        if (this.point_code_info_map.containsKey(excel.getRelationPoints4())) {
            RelationPoint relationPoint = new RelationPoint();
            relationPoint.setRelationPoints(excel.getRelationPoints4());
            relationPoint.setReference(excel.getRelationPoints4Value());
            relationPoints.add(relationPoint);
        }
        if (this.point_code_info_map.containsKey(excel.getRelationPoints5())) {
            RelationPoint relationPoint = new RelationPoint();
            relationPoint.setRelationPoints(excel.getRelationPoints5());
            relationPoint.setReference(excel.getRelationPoints5Value());
            relationPoints.add(relationPoint);
        }

        return relationPoints;
    }
}

/*
 * Streams alarm records as a CSV download. exportCsv writes a byte order mark and the header, then
 * pulls the matching records from WarnRecordService and turns each into one row. The rule and
 * level names come from the in-memory OPAlarmLevelStore. writeRow does all quoting, so every cell,
 * header or data, is escaped the same way.
 */
package com.pellevel.cloud.opalarm.biz.opt.service;

import com.pellevel.cloud.opalarm.base.model.OPAlarmLevelConfig;
import com.pellevel.cloud.opalarm.biz.config.TimestampUtils;
import com.pellevel.cloud.opalarm.biz.entity.WarnRecord;
import com.pellevel.cloud.opalarm.biz.service.WarnRecordService;
import com.pellevel.cloud.opalarm.biz.store.OPAlarmLevelStore;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class WarnRecordExportService {

    /**
     * Fourteen column titles in the same order as the values exportCsv passes to writeRow; adding
     * or moving a column means changing both together.
     */
    private static final String[] HEADER = {"告警规则", "告警等级", "测点编码", "实时库测点", "告警类型", "首次告警时间",
            "开始时间", "开始值", "结束时间", "结束值", "是否确认", "确认时间", "确认人", "确认备注"};

    @Autowired
    private WarnRecordService warnRecordService;

    /**
     * Writes the records matching spec, newest first, as UTF-8 CSV with a BOM and a header row.
     * The stream is flushed but left open.
     */
    public void exportCsv(OutputStream out, Specification<WarnRecord> spec) throws IOException {
        // The writer is never closed, because closing it would also close out, which belongs to
        // the caller.
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        // The byte order mark lets spreadsheet programs detect UTF-8, so the Chinese headers and
        // values display correctly.
        writer.write('\uFEFF');
        writeRow(writer, HEADER);
        for (WarnRecord record : warnRecordService.findAll(spec, Sort.by(Sort.Direction.DESC, "statusBeginTime"))) {
            // The store map is keyed by the rule id in warnId; a rule missing from it leaves both
            // name cells empty, because writeRow prints null as "".
            Optional<OPAlarmLevelConfig> level = Optional.ofNullable(OPAlarmLevelStore.getAlarmLevelMap().get(record.getWarnId()));
            // Null and 0 times come back from formatTimestamp as empty cells. A null confirmed
            // flag is written as 否, the same as false.
            writeRow(writer,
                    level.map(OPAlarmLevelConfig::getRuleName).orElse(null),
                    level.map(OPAlarmLevelConfig::getLevelName).orElse(null),
                    record.getPointCode(),
                    record.getOpenPlantName(),
                    record.getAlarmType() == null ? null : record.getAlarmType().getName(),
                    TimestampUtils.formatTimestamp(record.getAlarmTime()),
                    TimestampUtils.formatTimestamp(record.getStatusBeginTime()),
                    record.getStatusBeginValue(),
                    TimestampUtils.formatTimestamp(record.getStatusEndTime()),
                    record.getStatusEndValue(),
                    Boolean.TRUE.equals(record.getConfirmed()) ? "是" : "否",
                    TimestampUtils.formatTimestamp(record.getConfirmTime()),
                    record.getConfirmBy(),
                    record.getConfirmInfo());
        }
        // Without this flush, chars still buffered in the OutputStreamWriter might never reach
        // out, since the writer is not closed.
        writer.flush();
    }

    /**
     * Quotes every field and doubles inner quotes, so commas and line breaks stay inside a cell.
     */
    private void writeRow(Writer writer, String... values) throws IOException {
        // Each value is wrapped in quotes and inner quotes are doubled. For example, a,"b becomes
        // "a,""b", and a null value becomes "".
        writer.write(Arrays.stream(values)
                .map(value -> "\"" + Objects.toString(value, "").replace("\"", "\"\"") + "\"")
                .collect(Collectors.joining(",")));
        // Rows end with CRLF, the usual CSV line ending.
        writer.write("\r\n");
    }
}

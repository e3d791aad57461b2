// Stand-in for the OpenPlant real-time database client: databases, tables and points kept in memory, every call logged.
// It has no live data: subscribeAlarm only remembers the handler and delivers no rows.
package com.pellevel.cloud.framework.rtdb.service;

import com.pellevel.cloud.framework.common.utils.BeanConvertUtils;
import com.pellevel.cloud.framework.rtdb.domain.request.PointRequest;
import com.pellevel.cloud.framework.rtdb.domain.request.TableRequest;
import com.pellevel.cloud.framework.rtdb.domain.response.DatabaseResponse;
import com.pellevel.cloud.framework.rtdb.domain.response.TableResponse;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

@Slf4j
@Component
public class RTDBService {

    private final Map<String, DatabaseResponse> databases = new ConcurrentHashMap<>();
    /** Tables by GN (DB.TABLE). */
    private final Map<String, TableResponse> tables = new ConcurrentHashMap<>();
    /** Points by GN (DB.TABLE.POINT). */
    private final Map<String, PointRequest> points = new ConcurrentHashMap<>();
    private final AtomicInteger nextOpId = new AtomicInteger(1);
    private volatile Consumer<ResultSet> alarmHandler;

    public TableResponse getTable(String tableGn) {
        log.info("RTDB getTable {}", tableGn);
        return tables.get(tableGn);
    }

    public DatabaseResponse getDatabase(String databaseName) {
        log.info("RTDB getDatabase {}", databaseName);
        return databases.get(databaseName);
    }

    public DatabaseResponse createDatabase(String databaseName) {
        log.info("RTDB createDatabase {}", databaseName);
        return databases.computeIfAbsent(databaseName, DatabaseResponse::new);
    }

    public TableResponse createTable(String databaseName, String tableName) {
        log.info("RTDB createTable {}.{}", databaseName, tableName);
        return tables.computeIfAbsent(databaseName + "." + tableName, gn -> {
            TableResponse table = new TableResponse();
            table.setOpId(nextOpId.getAndIncrement());
            table.setGn(gn);
            return table;
        });
    }

    public void updateTable(TableRequest request) {
        log.info("RTDB updateTable {}", request);
        tables.values().stream()
                .filter(t -> t.getOpId().equals(request.getOpId()) || t.getGn().equals(request.getGn()))
                .forEach(t -> t.setLc(request.getLc()));
    }

    public void createPoint(Integer tableOpId, PointRequest request) {
        log.info("RTDB createPoint in table {}: {}", tableOpId, request);
        PointRequest point = new PointRequest();
        BeanConvertUtils.copyPropertiesIgnoreNull(request, point);
        points.put(request.getGn(), point);
    }

    /** Only the fields the request carries are changed. */
    public void updatePoint(PointRequest request) {
        log.info("RTDB updatePoint {}", request);
        BeanConvertUtils.copyPropertiesIgnoreNull(request, points.computeIfAbsent(request.getGn(), gn -> new PointRequest()));
    }

    public void deletePointByName(String pointGn) {
        log.info("RTDB deletePointByName {}", pointGn);
        points.remove(pointGn);
    }

    public void confirmAlarm(String... gns) {
        log.info("RTDB confirmAlarm {}", Arrays.toString(gns));
    }

    public void subscribeAlarm(Collection<String> nodes, Consumer<ResultSet> handler) {
        log.info("RTDB subscribeAlarm nodes {} (stand-in: no live data, no rows are delivered)", nodes);
        alarmHandler = handler;
    }
}

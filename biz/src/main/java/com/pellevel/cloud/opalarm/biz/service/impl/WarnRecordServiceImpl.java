/*
 * Serves warning records. page and slice first fetch only the ids of one page, using the caller's
 * filter and sort, and then load the full rows by id in that order; page also runs a count, slice
 * does not. The confirm methods mark records confirmed and save them, tell the OpenPlant service
 * by point name, set Redis silence keys with a time to live, and remove the points from the
 * real-time hash. cacheReload fills that hash with each company's unfinished records, one per
 * point name. Each write method runs in a Seata global transaction that rolls back on any
 * Exception.
 */
package com.pellevel.cloud.opalarm.biz.service.impl;

import com.pellevel.cloud.auth.api.CompanyRestApi;
import com.pellevel.cloud.framework.common.exception.BaseException;
import com.pellevel.cloud.framework.common.utils.JsonUtils;
import com.pellevel.cloud.framework.jpa.entity.BaseEntity;
import com.pellevel.cloud.framework.jpa.service.impl.BaseServiceImpl;
import com.pellevel.cloud.framework.redis.service.RedisService;
import com.pellevel.cloud.opalarm.base.config.OpenPlantAlarmRedisKey;
import com.pellevel.cloud.opalarm.biz.config.EntityManagerFactoryRegistry;
import com.pellevel.cloud.opalarm.biz.entity.WarnRecord;
import com.pellevel.cloud.opalarm.biz.repository.WarnRecordRepository;
import com.pellevel.cloud.opalarm.biz.service.DataSourceUtils;
import com.pellevel.cloud.opalarm.biz.service.OpenPlantService;
import com.pellevel.cloud.opalarm.biz.service.WarnRecordService;

import io.seata.spring.annotation.GlobalTransactional;

import jakarta.persistence.EntityManager;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Order;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class WarnRecordServiceImpl extends BaseServiceImpl<WarnRecord, String> implements WarnRecordService {

    @Autowired
    private WarnRecordRepository repository;

    @Autowired
    private OpenPlantService openPlantService;

    @Autowired
    private RedisService redisService;

    @Autowired
    private CompanyRestApi companyRestApi;

    /**
     * 自定义分页查询，先查询分页数据(需要动态非空条件及排序)，再用id列表查询详细表数据，提升分页查询速度
     */
    @Override
    public Page<WarnRecord> page(@Nullable Specification<WarnRecord> spec, Pageable pageable) {
        // The try-with-resources closes the entity manager on every exit, including the early
        // empty return; any exception, such as one from the spec or from an unknown sort property,
        // is logged and rethrown as BaseException below.
        try (EntityManager entityManager = EntityManagerFactoryRegistry.createCurrentEntityManager()) {
            long t1 = System.currentTimeMillis();
            CriteriaBuilder cb = entityManager.getCriteriaBuilder();

            // 1. 先查询id
            CriteriaQuery<String> query = cb.createQuery(String.class);
            Root<WarnRecord> root = query.from(WarnRecord.class);
            // Selecting only the id keeps the paged query narrow; the full rows are fetched
            // afterwards by repository.findAllById.
            query.select(root.get("id")); // 需要确保你的实体类有getId()方法

            // 构建查询条件
            if (Objects.nonNull(spec)) {
                // The spec is given this query's root, so its predicate is built against the id
                // query; a null predicate leaves the query unfiltered.
                Predicate predicate = spec.toPredicate(root, query, cb);
                if (predicate != null) {
                    query.where(predicate);
                }
            }
            // 排序
            if (pageable.getSort().isSorted()) {
                List<Order> orders = new ArrayList<>();
                for (Sort.Order order : pageable.getSort()) {
                    // Each sort property is resolved by name with root.get, so a property that is
                    // not an attribute of WarnRecord throws and ends in BaseException; the sort's
                    // own iteration order sets which key comes first.
                    orders.add(order.isAscending() ?
                            cb.asc(root.get(order.getProperty())) :
                            cb.desc(root.get(order.getProperty())));
                }
                query.orderBy(orders);
            }
            // 分页id列表
            TypedQuery<String> typedQuery = entityManager.createQuery(query);
            // The offset is cast to int; page 3 with size 20 gives offset 60, so rows 61 to 80 are
            // returned.
            typedQuery.setFirstResult((int) pageable.getOffset());
            typedQuery.setMaxResults(pageable.getPageSize());
            List<String> idList = typedQuery.getResultList();
            log.debug("id列表查询耗时=={}", System.currentTimeMillis() - t1);
            // An empty first page returns total 0 without running the count query; past the last
            // row the count still runs, so the total stays right.
            if (idList.isEmpty() && pageable.getOffset() == 0) {
                return new PageImpl<>(Collections.emptyList(), pageable, 0);
            }

            // 查询总数
            CriteriaQuery<Long> countQuery = cb.createQuery(Long.class);
            // The count needs its own root, and the spec is applied to it a second time, because a
            // predicate built on the id query's root cannot be reused in another query.
            Root<WarnRecord> countRoot = countQuery.from(WarnRecord.class);
            countQuery.select(cb.count(countRoot));

            // 构建查询条件
            if (Objects.nonNull(spec)) {
                Predicate countPredicate = spec.toPredicate(countRoot, countQuery, cb);
                if (countPredicate != null) {
                    countQuery.where(countPredicate);
                }
            }
            Long total = entityManager.createQuery(countQuery).getSingleResult();
            log.debug("总数查询耗时=={}", System.currentTimeMillis() - t1);


            // 2. 查询详细数据
            Map<String, WarnRecord> map = repository.findAllById(idList).stream()
                    .collect(Collectors.toMap(
                            BaseEntity::getId,
                            Function.identity(),
                            (first, second) -> first // 遇到重复键时保留第一个值
                    ));
            log.debug("列表查询耗时=={}", System.currentTimeMillis() - t1);
            // 按原顺序组装结果
            List<WarnRecord> list = idList.stream()
                    .map(map::get)
                    .filter(Objects::nonNull)
                    .toList();

            log.info("告警分页总耗时=={}", System.currentTimeMillis() - t1);
            // 构建分页对象
            return new PageImpl<>(list, pageable, total);

        } catch (Exception e) {
            log.error("自定义分页查询出错:", e);
            throw new BaseException("分页查询出错" + e.getMessage());
        }
    }

    /**
     * 自定义分页查询，不查询总数，仅适用于不需要总数的表格查询
     */
    @Override
    public Page<WarnRecord> slice(@Nullable Specification<WarnRecord> spec, Pageable pageable) {
        // Follows the same id-first steps as page but skips the count query.
        try (EntityManager entityManager = EntityManagerFactoryRegistry.createCurrentEntityManager()) {
            long t1 = System.currentTimeMillis();
            CriteriaBuilder cb = entityManager.getCriteriaBuilder();

            // 1. 先查询id
            CriteriaQuery<String> query = cb.createQuery(String.class);
            Root<WarnRecord> root = query.from(WarnRecord.class);
            query.select(root.get("id")); // 需要确保你的实体类有getId()方法

            // 构建查询条件
            if (Objects.nonNull(spec)) {
                Predicate predicate = spec.toPredicate(root, query, cb);
                if (predicate != null) {
                    query.where(predicate);
                }
            }
            // 排序
            if (pageable.getSort().isSorted()) {
                List<Order> orders = new ArrayList<>();
                for (Sort.Order order : pageable.getSort()) {
                    orders.add(order.isAscending() ?
                            cb.asc(root.get(order.getProperty())) :
                            cb.desc(root.get(order.getProperty())));
                }
                query.orderBy(orders);
            }
            // 分页id列表
            TypedQuery<String> typedQuery = entityManager.createQuery(query);
            typedQuery.setFirstResult((int) pageable.getOffset());
            typedQuery.setMaxResults(pageable.getPageSize());
            List<String> idList = typedQuery.getResultList();
            log.debug("id列表查询耗时=={}", System.currentTimeMillis() - t1);
            // Any empty id list, whether on the first page or past the last row, returns total 0.
            if (idList.isEmpty()) {
                return new PageImpl<>(Collections.emptyList(), pageable, 0);
            }

            // 2. 查询详细数据
            Map<String, WarnRecord> map = repository.findAllById(idList).stream()
                    .collect(Collectors.toMap(
                            BaseEntity::getId,
                            Function.identity(),
                            (first, second) -> first // 遇到重复键时保留第一个值
                    ));

            // 按原顺序组装结果
            List<WarnRecord> list = idList.stream()
                    .map(map::get)
                    .filter(Objects::nonNull)
                    .toList();

            log.info("告警slice分页总耗时=={}", System.currentTimeMillis() - t1);
            // 构建分页对象
            return new PageImpl<>(list, pageable, 0);

        } catch (Exception e) {
            log.error("自定义slice分页查询出错:", e);
            throw new BaseException("分页查询出错" + e.getMessage());
        }
    }

    @GlobalTransactional(rollbackFor = Exception.class)
    @Override
    public void confirm(WarnRecord warnRecord) {
        // The save comes first, inside the global transaction, so an exception from the OpenPlant
        // call or from Redis rolls it back.
        repository.save(warnRecord);
        // 调用OpenPlant侧接口告警确认
        openPlantService.confirmAlarm(warnRecord.getOpenPlantName());
        // The remaining silence is expireDate minus now, in milliseconds; an expireDate 10 minutes
        // ahead gives a 600000 ms time to live, while a past or current expireDate writes no
        // silent key.
        long slient_millis = warnRecord.getExpireDate() - System.currentTimeMillis();
        if (slient_millis > 0) {
            // The key is the prefix, the point name, a colon and the alarm type name, the same
            // format confirmAll builds, so both methods write the same key for a given point and
            // type.
            String alarm_slient_key = OpenPlantAlarmRedisKey.ALARM_SILENT_PR + warnRecord.getOpenPlantName() + ":" + warnRecord.getAlarmType().name();
            redisService.setCacheObject(alarm_slient_key, true, Duration.ofMillis(slient_millis));
        }
        // The real-time hash is keyed by openPlantName, so this removes the point's entry whether
        // or not a silent key was written.
        redisService.opsForHash(OpenPlantAlarmRedisKey.REAL_WARN_RECORD).delete(warnRecord.getOpenPlantName());
    }

    /**
     * 确认告警，将告警记录状态修改为已确认，并调用OpenPlant接口进行确认，清除实时告警缓存
     *
     * @param records     告警记录集合
     * @param username    确认人
     * @param confirmInfo 确认信息
     * @param delay       抑制时间(分钟)
     */
    @GlobalTransactional(rollbackFor = Exception.class)
    @Override
    public void confirmAll(Collection<WarnRecord> records, String confirmInfo, String username, Integer delay) {
        long millis = System.currentTimeMillis();
        // delay is in minutes and must not be null, because it is unboxed here; a delay of 5 gives
        // expireDate = now + 300000.
        Long expireDate = millis + delay * 60 * 1000L;
        // The sets drop duplicates, so several records for the same point and type yield one
        // OpenPlant name and one Redis write.
        Set<String> pointGns = new HashSet<>();
        Set<String> slient_keys = new HashSet<>();
        records.forEach(record -> {
            // 设置失效时间
            record.setExpireDate(expireDate);
            // 更新历史记录
            record.setConfirmed(true);
            record.setFinished(true);
            record.setConfirmInfo(confirmInfo);
            record.setConfirmBy(username);
            record.setConfirmTime(millis);
            // The duration is in whole seconds, truncated; a status that began 90.7 seconds ago
            // gives 90.
            record.setConfirmDuration((millis - record.getStatusBeginTime()) / 1000);
            pointGns.add(record.getOpenPlantName());
            slient_keys.add(OpenPlantAlarmRedisKey.ALARM_SILENT_PR + record.getOpenPlantName() + ":" + record.getAlarmType().name());
        });
        // All records are saved in one call before any outside call is made.
        repository.saveAll(records);
        // 调用OpenPlant侧接口告警确认
        openPlantService.confirmAlarm(pointGns.toArray(String[]::new));
        // 设置redis缓存静默数据
        if (delay > 0)
            slient_keys.forEach(alarm_slient_key -> redisService.setCacheObject(alarm_slient_key, true, Duration.ofMinutes(delay)));
        // 从redis缓存中清理已确认告警
        redisService.opsForHash(OpenPlantAlarmRedisKey.REAL_WARN_RECORD).delete(pointGns.toArray());
    }

    /**
     * 确认单条告警，将其设置为已确认并结束
     */
    @GlobalTransactional(rollbackFor = Exception.class)
    @Override
    public void historyConfirm(WarnRecord warnRecord) {
        // Unlike confirm, this only updates and saves the record; OpenPlant and Redis are not
        // touched.
        warnRecord.setConfirmed(true);
        warnRecord.setFinished(true);
        long millis = System.currentTimeMillis();
        long secs = (millis - warnRecord.getStatusBeginTime()) / 1000;
        warnRecord.setConfirmTime(millis);
        warnRecord.setConfirmDuration(secs);
        repository.save(warnRecord);
    }

    /**
     * 实时点告警，将其历史表对应表项的状态变为已确认
     */
    @GlobalTransactional(rollbackFor = Exception.class, timeoutMills = 600000)
    @Override
    public int historyConfirmAll(String warnId, String confirmInfo, String username) {
        // The same timestamp is stored as the confirm time and used as the start for the elapsed
        // time in the log.
        long confirmTime = System.currentTimeMillis();
        // Arguments go in the order the repository method takes them: confirmed flag, confirmer,
        // confirm time, warn id, confirm info. The global timeout for this call is 600000 ms.
        int updated = repository.confirmHistory(true, username, confirmTime, warnId, confirmInfo);
        log.info("批量确认告警历史, warnId=={}, 共{}条, 耗时=={}ms", warnId, updated, System.currentTimeMillis() - confirmTime);
        return updated;
    }

    @Override
    public List<WarnRecord> findRealRecords() {
        // This is the same unfinished-record query that cacheReload runs for each company.
        return repository.findAllByFinished(false);
    }

    @Override
    public Long countByFinishedFalse() {
        return repository.countByFinishedFalse();
    }

    /**
     * 加载当前有效重复告警记录并处理异常告警
     */
    @GlobalTransactional(rollbackFor = Exception.class)
    @Override
    public void cacheReload() {
        // The map is shared across companies and keyed by point name, so when two companies have
        // the same point name, the later company's record replaces the earlier one.
        Map<String, WarnRecord> cache = new HashMap<>();
        companyRestApi.list().getList().forEach(company -> {
                    // 每个租户单独收集待清理记录，避免写入其他租户的数据源
                    List<WarnRecord> toClear = new ArrayList<>();
                    try {
                        // The company's data source is selected before the repository query and
                        // cleared in finally, so the next company and later code do not inherit
                        // it.
                        DataSourceUtils.set(company.getCode());
                        // When two unfinished records share a point name, the one with the later
                        // statusEndTime is kept and the other is marked finished and queued for
                        // saving; with end times 100 and 200, the record ending at 100 is cleared,
                        // and on equal times r1 is cleared.
                        Map<String, WarnRecord> realRecordMap = repository.findAllByFinished(false).stream().collect(Collectors.toMap(WarnRecord::getOpenPlantName,
                                Function.identity(),
                                (r1, r2) -> {
                                    // 将异常告警筛选出来做数据清理
                                    if (r1.getStatusEndTime() > r2.getStatusEndTime()) {
                                        r2.setFinished(true);
                                        toClear.add(r2);
                                        return r1;
                                    } else {
                                        r1.setFinished(true);
                                        toClear.add(r1);
                                        return r2;
                                    }
                                }));
                        // The map is filled before the cleanup save, so if saveAll throws, this
                        // company's kept records still reach Redis; the error and the pending
                        // records are logged and the loop goes on to the next company.
                        cache.putAll(realRecordMap);

                        if (!toClear.isEmpty()) {
                            // Saving only happens when duplicates were found.
                            this.saveAll(toClear);
                        }
                    } catch (Exception e) {
                        log.error("租户=={}，告警清单刷新失败:", company.getCode(), e);
                        log.error("异常告警数据:{}", JsonUtils.toJsonStr(toClear));
                    } finally {
                        DataSourceUtils.clear();
                    }
                }
        );
        log.info("加载未完成告警记录:{}条", cache.size());
        // The hash is written once after all companies have been processed, with the kept
        // unfinished records of every company whose query succeeded.
        redisService.opsForHash(OpenPlantAlarmRedisKey.REAL_WARN_RECORD).putAll(cache);
    }
}

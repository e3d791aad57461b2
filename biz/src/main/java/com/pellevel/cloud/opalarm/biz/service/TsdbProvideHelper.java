package com.pellevel.cloud.opalarm.biz.service;

import com.pellevel.cloud.datacenter.client.api.RemotePointService;
import com.pellevel.cloud.framework.common.domain.rsp.TreeResult;
import com.pellevel.cloud.iotcenter.client.api.RemotePropertyService;
import com.pellevel.cloud.opalarm.biz.config.TSDBPlantformProperties;
import com.pellevel.cloud.opalarm.biz.model.factory.TsdbDataCenterFactory;
import com.pellevel.cloud.opalarm.biz.model.factory.TsdbIotCenterFactory;
import com.pellevel.cloud.opalarm.biz.model.request.TsdbListQuery;
import com.pellevel.cloud.opalarm.biz.model.request.TsdbPageQuery;
import com.pellevel.cloud.opalarm.biz.model.response.TsdbInfoResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Service;

/**
 * The point catalogue of the platform set in framework.tsdb.database-platform (dataCenter when
 * unset), read through its client and mapped by its factory.
 */
@Service
public class TsdbProvideHelper {

    @Autowired
    private TSDBPlantformProperties properties;

    @Autowired
    private TsdbDataCenterFactory dataCenterFactory;

    @Autowired
    private TsdbIotCenterFactory iotCenterFactory;

    @Autowired
    private RemotePointService remotePointService;

    @Autowired
    private RemotePropertyService remotePropertyService;

    /**
     * Any other platform value, including null, selects the data-center client.
     */
    private boolean isIotCenter() {
        return properties.getDatabasePlatform() == TSDBPlantformProperties.DatabasePlatform.iotCenter;
    }

    /**
     * Point code to OpenPlant GN; empty, never null, when the catalogue has none.
     */
    public Map<String, String> getPointCodeAndGnMap() {
        Map<String, String> map = isIotCenter() ? remotePropertyService.pointGnMap() : remotePointService.pointGnMap();
        // requireNonNullElseGet builds the fallback map only when the client returned null.
        return Objects.requireNonNullElseGet(map, HashMap::new);
    }

    /**
     * Unpaged: every matching point is fetched in one call and mapped in memory.
     */
    public List<TsdbInfoResponse> listAllPoints(TsdbListQuery query) {
        if (isIotCenter()) {
            return remotePropertyService.list(iotCenterFactory.toDomain(query)).stream()
                    .map(iotCenterFactory::toResponse).collect(Collectors.toList());
        }
        return remotePointService.list(dataCenterFactory.toDomain(query)).stream()
                .map(dataCenterFactory::toResponse).collect(Collectors.toList());
    }

    public TreeResult findGroupTree() {
        // The tree is passed through as the client returns it, with no mapping.
        return isIotCenter() ? remotePropertyService.groupTree() : remotePointService.groupTree();
    }

    /**
     * Page.map keeps the client's page number, size and total while converting each element.
     */
    public Page<TsdbInfoResponse> getPointPage(TsdbPageQuery query) {
        if (isIotCenter()) {
            return remotePropertyService.page(iotCenterFactory.toDomain(query)).map(iotCenterFactory::toResponse);
        }
        return remotePointService.page(dataCenterFactory.toDomain(query)).map(dataCenterFactory::toResponse);
    }
}

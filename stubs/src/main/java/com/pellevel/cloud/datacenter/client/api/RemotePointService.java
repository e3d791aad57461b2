// Stand-in for the datacenter service's point client: pages, lists and groups the points of the catalogue file.
package com.pellevel.cloud.datacenter.client.api;

import com.pellevel.cloud.datacenter.base.model.enums.ValueType;
import com.pellevel.cloud.datacenter.base.model.request.PointPageQuery;
import com.pellevel.cloud.datacenter.base.model.request.PointQuery;
import com.pellevel.cloud.datacenter.base.model.response.PointResponse;
import com.pellevel.cloud.datacenter.stub.Catalogue;
import com.pellevel.cloud.framework.common.domain.rsp.TreeResult;
import lombok.RequiredArgsConstructor;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Component;

import java.util.List;
import java.util.Map;

@Component
@RequiredArgsConstructor
public class RemotePointService {

    private final Catalogue catalogue;

    /**
     * Page is 1-based; aliasName filters on the OpenPlant point name, dataPackageId on the group id.
     */
    public Page<PointResponse> page(PointPageQuery query) {
        List<PointResponse> rows = catalogue.points().stream()
                .filter(p -> Catalogue.like(p.code(), query.getPointCode()) && Catalogue.like(p.name(), query.getPointName())
                        && Catalogue.like(p.gn(), query.getAliasName()) && Catalogue.like(p.remark(), query.getRemark())
                        && Catalogue.equal(p.group(), query.getDataPackageId())
                        && (query.getValueType() == null || query.getValueType().name().equals(p.valueType())))
                .map(RemotePointService::toResponse)
                .toList();
        return Catalogue.page(rows, query.getPage(), query.getSize());
    }

    public List<PointResponse> list(PointQuery query) {
        return catalogue.points().stream()
                .filter(p -> Catalogue.like(p.code(), query.getPointCode()) && Catalogue.like(p.name(), query.getPointName())
                        && Catalogue.like(p.remark(), query.getRemark()) && Catalogue.in(p.code(), query.getPointCodesIn()))
                .map(RemotePointService::toResponse)
                .toList();
    }

    public TreeResult groupTree() {
        return catalogue.groupTree();
    }

    /**
     * Point code to OpenPlant point name (GN).
     */
    public Map<String, String> pointGnMap() {
        return catalogue.pointGnMap();
    }

    private static PointResponse toResponse(Catalogue.Point point) {
        PointResponse response = new PointResponse();
        response.setPointCode(point.code());
        response.setPointName(point.name());
        response.setAliasName(point.gn());
        response.setRemark(point.remark());
        response.setUnit(point.unit());
        response.setDataPackageId(point.group());
        response.setValueType(ValueType.valueOf(point.valueType()));
        return response;
    }
}

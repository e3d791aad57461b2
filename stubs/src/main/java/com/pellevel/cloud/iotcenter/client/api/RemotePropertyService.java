// Stand-in for the iotcenter service's property client: pages, lists and groups the points of the catalogue file.
package com.pellevel.cloud.iotcenter.client.api;

import com.pellevel.cloud.datacenter.stub.Catalogue;
import com.pellevel.cloud.framework.common.domain.rsp.TreeResult;
import com.pellevel.cloud.iotcenter.base.model.enums.DataType;
import com.pellevel.cloud.iotcenter.base.model.request.PropertyQuery;
import com.pellevel.cloud.iotcenter.base.model.response.EquipmentModelPropertyResponse;
import lombok.RequiredArgsConstructor;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Component;

import java.util.List;
import java.util.Map;

@Component
@RequiredArgsConstructor
public class RemotePropertyService {

    private final Catalogue catalogue;

    /**
     * Page is 1-based; equipmentId filters on the group id.
     */
    public Page<EquipmentModelPropertyResponse> page(PropertyQuery query) {
        return Catalogue.page(list(query), query.getPage(), query.getSize());
    }

    public List<EquipmentModelPropertyResponse> list(PropertyQuery query) {
        return catalogue.points().stream()
                .filter(p -> Catalogue.like(p.code(), query.getGlobalCode()) && Catalogue.like(p.name(), query.getName())
                        && Catalogue.like(p.remark(), query.getDesc()) && Catalogue.equal(p.group(), query.getEquipmentId())
                        && Catalogue.in(p.code(), query.getGlobalCodeIn()))
                .map(RemotePropertyService::toResponse)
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

    private static EquipmentModelPropertyResponse toResponse(Catalogue.Point point) {
        EquipmentModelPropertyResponse response = new EquipmentModelPropertyResponse();
        response.setGlobalCode(point.code());
        response.setName(point.name());
        response.setDesc(point.remark());
        response.setUnit(point.unit());
        response.setEquipmentId(point.group());
        response.setDataType(DataType.valueOf(point.valueType()));
        return response;
    }
}

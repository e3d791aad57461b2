/*
 * Converts between this module's TSDB request and response models and the data-center query and
 * response models, in both directions. Each method creates a fresh target, copies same-named
 * properties with Spring's BeanUtils.copyProperties, then maps any enum field across by matching
 * constant name. The copy only carries a property when the source getter type fits the target
 * setter type, so the differently typed enum fields need that explicit step. The component holds
 * no state, so the calls can come in any order.
 */
package com.pellevel.cloud.opalarm.biz.model.factory;

import com.pellevel.cloud.datacenter.base.model.enums.ValueMode;
import com.pellevel.cloud.datacenter.base.model.enums.ValueType;
import com.pellevel.cloud.datacenter.base.model.request.PointPageQuery;
import com.pellevel.cloud.datacenter.base.model.request.PointQuery;
import com.pellevel.cloud.datacenter.base.model.request.RealTimeValueQuery;
import com.pellevel.cloud.datacenter.base.model.request.client.HistoryValuesQuery;
import com.pellevel.cloud.datacenter.base.model.response.PointResponse;
import com.pellevel.cloud.datacenter.base.model.response.PointValueResponse;
import com.pellevel.cloud.opalarm.base.model.enums.TsdbValueType;
import com.pellevel.cloud.opalarm.biz.model.request.TsdbHistoryValuesQuery;
import com.pellevel.cloud.opalarm.biz.model.request.TsdbListQuery;
import com.pellevel.cloud.opalarm.biz.model.request.TsdbPageQuery;
import com.pellevel.cloud.opalarm.biz.model.request.TsdbRealTimeValueQuery;
import com.pellevel.cloud.opalarm.biz.model.response.TsdbInfoResponse;
import com.pellevel.cloud.opalarm.biz.model.response.TsdbValueResponse;

import java.util.Objects;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Component;

@Component
public class TsdbDataCenterFactory {
    /**
     * An enum valueType such as INT becomes ValueType.INT through its name; a name with no
     * ValueType constant makes valueOf throw IllegalArgumentException. A null valueType leaves the
     * builder's default untouched.
     */
    public PointPageQuery toDomain(TsdbPageQuery query) {
        PointPageQuery dataQuery = PointPageQuery.builder().build();
        BeanUtils.copyProperties(query, dataQuery);
        if (Objects.nonNull(query.getValueType())) {
            dataQuery.setValueType(ValueType.valueOf(query.getValueType().name()));
        }
        return dataQuery;
    }

    /**
     * A plain property copy with no enum mapping, so any field whose types differ between the two
     * classes stays unset.
     */
    public PointQuery toDomain(TsdbListQuery query) {
        PointQuery dataQuery = PointQuery.builder().build();
        BeanUtils.copyProperties(query, dataQuery);
        return dataQuery;
    }

    /**
     * Same plain copy as the list query: the target is created with new instead of a builder, and
     * no enum is remapped.
     */
    public RealTimeValueQuery toDomain(TsdbRealTimeValueQuery query) {
        RealTimeValueQuery realTimeValueQuery = new RealTimeValueQuery();
        BeanUtils.copyProperties(query, realTimeValueQuery);
        return realTimeValueQuery;
    }

    /**
     * A valueMode is carried over by constant name, and valueOf throws if the data-center
     * ValueMode has no constant of that name; a null valueMode is skipped.
     */
    public HistoryValuesQuery toDomain(TsdbHistoryValuesQuery query) {
        HistoryValuesQuery historyValuesQuery = new HistoryValuesQuery();
        BeanUtils.copyProperties(query, historyValuesQuery);
        if (Objects.nonNull(query.getValueMode())) {
            historyValuesQuery.setValueMode(ValueMode.valueOf(query.getValueMode().name()));
        }
        return historyValuesQuery;
    }

    /**
     * Only the properties whose names and types match are copied into the TSDB value response.
     */
    public TsdbValueResponse toResponse(PointValueResponse valueResponse) {
        TsdbValueResponse tsdbValueResponse = new TsdbValueResponse();
        BeanUtils.copyProperties(valueResponse, tsdbValueResponse);
        return tsdbValueResponse;
    }

    /**
     * A valueType is mapped back into TsdbValueType by name, the reverse of the page-query
     * mapping, and throws on a name it lacks.
     */
    public TsdbInfoResponse toResponse(PointResponse pointResponse) {
        TsdbInfoResponse tsdbInfoResponse = new TsdbInfoResponse();
        BeanUtils.copyProperties(pointResponse, tsdbInfoResponse);
        if (Objects.nonNull(pointResponse.getValueType())) {
            tsdbInfoResponse.setValueType(TsdbValueType.valueOf(pointResponse.getValueType().name()));
        }
        return tsdbInfoResponse;
    }
}

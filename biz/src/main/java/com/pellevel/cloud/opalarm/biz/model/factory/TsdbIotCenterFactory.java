/*
 * Converts this module's Tsdb query objects into iotcenter query types, and converts iotcenter
 * responses back into Tsdb responses. Each method first copies same-named properties with
 * BeanUtils.copyProperties and then sets the fields whose names differ, so the explicit setters
 * override the copy. Incoming lists are copied into new ArrayLists. Enum values cross between the
 * two modules by constant name through valueOf, which throws IllegalArgumentException when a name
 * has no counterpart.
 */
package com.pellevel.cloud.opalarm.biz.model.factory;

import com.pellevel.cloud.iotcenter.base.model.enums.ValueMode;
import com.pellevel.cloud.iotcenter.base.model.request.HistoryValuesQuery;
import com.pellevel.cloud.iotcenter.base.model.request.PropertyQuery;
import com.pellevel.cloud.iotcenter.base.model.request.RealTimeValueQuery;
import com.pellevel.cloud.iotcenter.base.model.response.EquipmentModelPropertyResponse;
import com.pellevel.cloud.iotcenter.base.model.response.PropertyValueResponse;
import com.pellevel.cloud.opalarm.base.model.enums.TsdbValueType;
import com.pellevel.cloud.opalarm.biz.model.request.TsdbHistoryValuesQuery;
import com.pellevel.cloud.opalarm.biz.model.request.TsdbListQuery;
import com.pellevel.cloud.opalarm.biz.model.request.TsdbPageQuery;
import com.pellevel.cloud.opalarm.biz.model.request.TsdbRealTimeValueQuery;
import com.pellevel.cloud.opalarm.biz.model.response.TsdbInfoResponse;
import com.pellevel.cloud.opalarm.biz.model.response.TsdbValueResponse;

import java.util.ArrayList;
import java.util.Objects;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class TsdbIotCenterFactory {

    public PropertyQuery toDomain(TsdbPageQuery query) {
        PropertyQuery propertyQuery = new PropertyQuery();
        // 基础属性拷贝
        BeanUtils.copyProperties(query, propertyQuery);
        // tag处理
        if (StringUtils.hasText(query.getAliasName())) {
            propertyQuery.setGlobalCode(query.getAliasName());
        }
        // aliasName and pointCode both feed globalCode, and pointCode wins when both have text
        // because it is applied second. For example, aliasName "A" and pointCode "B" give
        // globalCode "B". If both are blank, globalCode keeps whatever the bean copy wrote.
        if (StringUtils.hasText(query.getPointCode())){
            propertyQuery.setGlobalCode(query.getPointCode());
        }
        // These three are set unconditionally, so a null source value replaces anything the
        // property copy wrote.
        propertyQuery.setName(query.getPointName());
        propertyQuery.setDesc(query.getRemark());
        propertyQuery.setEquipmentId(query.getDataPackageId());
        return propertyQuery;
    }

    public PropertyQuery toDomain(TsdbListQuery query) {
        PropertyQuery propertyQuery = new PropertyQuery();
        // 基础属性拷贝
        BeanUtils.copyProperties(query, propertyQuery);
        // tag处理
        propertyQuery.setGlobalCode(query.getPointCode());
        // A null pointCodesIn leaves globalCodeIn as copied. Otherwise a new list detaches the
        // query from the caller's collection.
        if (Objects.nonNull(query.getPointCodesIn())){
            propertyQuery.setGlobalCodeIn(new ArrayList<>(query.getPointCodesIn()));
        }
        propertyQuery.setName(query.getPointName());
        propertyQuery.setDesc(query.getRemark());
        return propertyQuery;
    }

    /**
     * pointCodes is assigned without a null check or copy, so a null list makes globalCodes null.
     */
    public RealTimeValueQuery toDomain(TsdbRealTimeValueQuery query) {
        RealTimeValueQuery realTimeValueQuery = new RealTimeValueQuery();
        // 基础属性拷贝
        BeanUtils.copyProperties(query, realTimeValueQuery);
        // tag处理
        realTimeValueQuery.setGlobalCodes(query.getPointCodes());
        return realTimeValueQuery;
    }

    public HistoryValuesQuery toDomain(TsdbHistoryValuesQuery query) {
        HistoryValuesQuery historyValuesQuery = new HistoryValuesQuery();
        // 基础属性拷贝
        BeanUtils.copyProperties(query, historyValuesQuery);
        // tag处理
        if (Objects.nonNull(query.getPointCodes())) historyValuesQuery.setGlobalCodes(new ArrayList<>(query.getPointCodes()));
        // The mode is translated by constant name. A null mode leaves the value the property copy
        // set.
        if (Objects.nonNull(query.getValueMode())) historyValuesQuery.setValueMode(ValueMode.valueOf(query.getValueMode().name()));
        return historyValuesQuery;
    }

    /**
     * dataPoint, pointName and remark are taken from globalCode, name and desc respectively.
     */
    public TsdbValueResponse toResponse(PropertyValueResponse propertyValueResponse) {
        TsdbValueResponse tsdbValueResponse = new TsdbValueResponse();
        BeanUtils.copyProperties(propertyValueResponse, tsdbValueResponse);
        tsdbValueResponse.setDataPoint(propertyValueResponse.getGlobalCode());
        tsdbValueResponse.setPointName(propertyValueResponse.getName());
        tsdbValueResponse.setRemark(propertyValueResponse.getDesc());
        return tsdbValueResponse;
    }

    public TsdbInfoResponse toResponse(EquipmentModelPropertyResponse propertyResponse) {
        TsdbInfoResponse tsdbInfoResponse = new TsdbInfoResponse();
        BeanUtils.copyProperties(propertyResponse, tsdbInfoResponse);
        // A null dataType leaves valueType as copied. A non-null one is mapped by constant name.
        if (Objects.nonNull(propertyResponse.getDataType())) tsdbInfoResponse.setValueType(TsdbValueType.valueOf(propertyResponse.getDataType().name()));
        // These setters read back from tsdbInfoResponse itself, relying on copyProperties having
        // already filled globalCode, equipmentId, desc and name. Moving them above the copy would
        // write nulls.
        tsdbInfoResponse.setAliasName(tsdbInfoResponse.getGlobalCode());
        tsdbInfoResponse.setDataPackageId(tsdbInfoResponse.getEquipmentId());
        tsdbInfoResponse.setPointCode(tsdbInfoResponse.getGlobalCode());
        tsdbInfoResponse.setRemark(tsdbInfoResponse.getDesc());
        tsdbInfoResponse.setPointName(tsdbInfoResponse.getName());
        return tsdbInfoResponse;
    }

}

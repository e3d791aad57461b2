/*
 * A serializable point descriptor with global code, point code, name and value type. It exposes
 * Lombok-generated getters and setters and has no behaviour of its own.
 */
package com.pellevel.cloud.opalarm.biz.model;

import com.pellevel.cloud.opalarm.base.model.enums.TsdbValueType;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class OPPointInfo implements Serializable {
    /**
     * 全局编码
     */
    private String pointGn;
    /**
     * 测点编码
     * */
    private String pointCode;
    /**
     * 测点名称
     */
    private String pointName;
    /**
     * 点值类型
     */
    private TsdbValueType valueType;
}

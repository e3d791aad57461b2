// Stand-in for the iotcenter service's property data type; the names mirror TsdbValueType one to one.
package com.pellevel.cloud.iotcenter.base.model.enums;

public enum DataType {
    Text, Boolean, Number, Double, Long
}

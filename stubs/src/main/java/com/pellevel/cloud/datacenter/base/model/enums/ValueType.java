// Stand-in for the datacenter service's point value type; the names mirror TsdbValueType one to one.
package com.pellevel.cloud.datacenter.base.model.enums;

public enum ValueType {
    Text, Boolean, Number, Double, Long
}

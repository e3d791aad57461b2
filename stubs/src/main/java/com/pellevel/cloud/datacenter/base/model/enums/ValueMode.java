// Stand-in for the datacenter service's history sampling mode; the names mirror TsdbValueMode.
package com.pellevel.cloud.datacenter.base.model.enums;

public enum ValueMode {
    ARCH, RAW, SPAN, PLOT, FLOW, MAX, MIN, AVG, MEAN, STDEV, SUM, PREV, NEXT, BOTH
}

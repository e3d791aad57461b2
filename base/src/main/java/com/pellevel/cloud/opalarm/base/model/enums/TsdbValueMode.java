/*
 * Enumerates time-series value modes, from raw and archived reads to aggregates such as MAX and
 * SUM.
 */
package com.pellevel.cloud.opalarm.base.model.enums;

public enum TsdbValueMode {

    /**
     * 历史
     */
    ARCH,

    RAW,

    SPAN,

    PLOT,

    FLOW,

    MAX,

    MIN,

    AVG,

    MEAN,

    STDEV,

    SUM,

    PREV,

    NEXT,

    BOTH

}

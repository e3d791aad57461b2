/*
 * Request body for a history trend query over a start/end time window and a list of point codes,
 * with Lombok generating accessors.
 */
package com.pellevel.cloud.opalarm.base.model.request;

import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class HistoryTrendRequest implements Serializable {
    @NotNull
    private Long startTime;
    @NotNull
    private Long endTime;
    /**
     * Only interval has no NotNull constraint, so it may be omitted.
     */
    private Integer interval;
    @NotNull
    private List<String> pointCodes;
}

/*
 * Request body for confirming several alarm records at once, silencing them for a given number of
 * minutes with an optional note.
 */
package com.pellevel.cloud.opalarm.base.model.request;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.util.Collection;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class WarnRecordConfirmRequest implements Serializable {

    /**
     * NotEmpty rejects both a null and an empty id collection when the request is validated.
     */
    @NotEmpty
    @Schema(description = "告警记录ID列表")
    private Collection<String> ids;

    @NotNull
    @Schema(description = "静默时长(分钟)")
    private Integer delay;

    @Schema(description = "确认备注")
    private String confirmInfo;

}

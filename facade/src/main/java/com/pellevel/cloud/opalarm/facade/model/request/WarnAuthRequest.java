/*
 * Pairs a role identifier with a list of rule identifiers; nothing validates them, so the list may
 * be null, empty or repeat entries.
 */
package com.pellevel.cloud.opalarm.facade.model.request;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class WarnAuthRequest implements Serializable {

    @Schema(description = "角色ID")
    private String roleId;

    @Schema(description = "告警规则ID列表")
    private List<String> ruleIds;

}

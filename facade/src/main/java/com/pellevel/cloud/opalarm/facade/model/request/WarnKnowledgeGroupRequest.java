/*
 * Body for saving a knowledge group: a required, non-blank name and an optional parent id, left
 * null for a group at the top.
 */
package com.pellevel.cloud.opalarm.facade.model.request;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class WarnKnowledgeGroupRequest implements Serializable {

    @Schema(description = "分组名称")
    @NotBlank
    private String name;

    @Schema(description = "上级分组ID")
    private String parentId;

}

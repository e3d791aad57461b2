/*
 * One knowledge group as returned; the tree is flattened to parentId, null at the top, so clients
 * rebuild the nesting from ids.
 */
package com.pellevel.cloud.opalarm.facade.model.response;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class WarnKnowledgeGroupResponse implements Serializable {

    @Schema(description = "分组ID")
    private String id;

    @Schema(description = "分组名称")
    private String name;

    @Schema(description = "上级分组ID")
    private String parentId;

}

/*
 * Serializable Lombok bean for a knowledge entry; when Bean Validation runs, the three @NotBlank
 * fields reject null, empty or whitespace-only strings, while the detail text stays optional and
 * has no length limit.
 */
package com.pellevel.cloud.opalarm.facade.model.request;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class WarnKnowledgeRequest implements Serializable {

    @Schema(description = "知识库分组ID")
    @NotBlank
    private String groupId;

    @Schema(description = "知识库编码")
    @NotBlank
    private String knowledgeEncode;

    @Schema(description = "知识库标题")
    @NotBlank
    private String knowledgeTitle;

    @Schema(description = "知识库详情")
    private String knowledgeDetail;

}

/*
 * Holds one knowledge-base entry linked to an alarm, with its code, title and detail text;
 * WarnRecordResponse nests a list of these.
 */
package com.pellevel.cloud.opalarm.base.model.response;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * @description: 报警关联知识库
*/
@Getter
@Setter
public class WarnKnowledgeResponse implements Serializable {

    @Schema(description = "ID")
    private String id;

    @Schema(description = "知识库编码")
    private String knowledgeEncode;

    @Schema(description = "知识库标题")
    private String knowledgeTitle;

    @Schema(description = "知识库详情")
    private String knowledgeDetail;

    /**
     * Creation time is held as a numeric timestamp.
     */
    @Schema(description = "创建时间戳")
    private Long createDate;

}

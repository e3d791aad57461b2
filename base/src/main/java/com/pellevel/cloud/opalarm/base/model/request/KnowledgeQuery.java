/*
 * Query parameters for searching knowledge base entries by group, code, title, detail and tenant,
 * with paging and sorting; Lombok generates the getters and setters and Swagger documents each
 * field.
 */
package com.pellevel.cloud.opalarm.base.model.request;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class KnowledgeQuery implements Serializable {

    @Schema(description = "知识库分组ID")
    private String groupId;

    @Schema(description = "知识库编码")
    private String encode;

    @Schema(description = "知识库标题")
    private String title;

    @Schema(description = "知识库详情")
    private String detail;

    @Schema(description = "租户编码")
    private String tenant;

    /**
     * page and size are primitive ints, so an omitted value reads as 0, not null.
     */
    @Schema(description = "页码")
    private int page;

    @Schema(description = "每页条数")
    private int size;

    @Schema(description = "排序列名")
    private String attr;

    @Schema(description = "排序方向(ASC/DESC)")
    private String sort;

}

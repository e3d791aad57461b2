// Stand-in for the iotcenter service's property query: filters plus a 1-based page (page is ignored by list).
package com.pellevel.cloud.iotcenter.base.model.request;

import lombok.Data;

import java.util.List;

@Data
public class PropertyQuery {
    private String globalCode;
    private String name;
    private String desc;
    /**
     * Id of a point group (the entityId of a groupTree node).
     */
    private String equipmentId;
    /**
     * Exact codes; null means no filter, an empty list matches nothing.
     */
    private List<String> globalCodeIn;
    private Integer page;
    private Integer size;
}

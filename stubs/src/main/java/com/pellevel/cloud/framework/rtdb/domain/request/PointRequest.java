// Stand-in for the OpenPlant real-time database client's point request (null fields mean "leave as is").
package com.pellevel.cloud.framework.rtdb.domain.request;

import lombok.Data;

@Data
public class PointRequest {
    private String gn;
    private Integer lc;
    private Integer ap;
    private Integer pt;
    private Integer rt;
    private Integer kt;
    private String ex;
    private Float l4;
    private Float l3;
    private Float zl;
    private Float ll;
    private Float hl;
    private Float zh;
    private Float h3;
    private Float h4;
    private Integer c1;
    private Integer c2;
    private Integer c3;
    private Integer c4;
    private Integer c5;
    private Integer c6;
    private Integer c7;
    private Integer c8;
}

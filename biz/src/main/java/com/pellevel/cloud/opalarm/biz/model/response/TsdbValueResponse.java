/*
 * Serializable response row pairing a point code, held as dataPoint, with its name and remark.
 */
package com.pellevel.cloud.opalarm.biz.model.response;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TsdbValueResponse implements Serializable {

    private String dataPoint;

    private String pointName;

    private String remark;

}

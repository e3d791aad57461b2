package com.pellevel.cloud.opalarm.biz.model.request;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Filter for listing catalogue points. A null pointCodesIn means no filter; an empty one matches
 * nothing.
 */
@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class TsdbListQuery implements Serializable {

    private String pointCode;

    private List<String> pointCodesIn;

    private String pointName;

    private String remark;

}

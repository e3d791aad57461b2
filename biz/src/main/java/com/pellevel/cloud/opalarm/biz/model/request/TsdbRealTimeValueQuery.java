/*
 * Serializable request carrying the codes of the points whose current values are wanted.
 */
package com.pellevel.cloud.opalarm.biz.model.request;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TsdbRealTimeValueQuery implements Serializable {

    private List<String> pointCodes;

}

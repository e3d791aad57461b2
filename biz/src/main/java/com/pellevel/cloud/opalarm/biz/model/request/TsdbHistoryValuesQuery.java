/*
 * Serializable request naming the points whose history is wanted and the TsdbValueMode used to
 * read their values.
 */
package com.pellevel.cloud.opalarm.biz.model.request;

import com.pellevel.cloud.opalarm.base.model.enums.TsdbValueMode;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TsdbHistoryValuesQuery implements Serializable {

    private List<String> pointCodes;

    private TsdbValueMode valueMode;

}

// Stand-in for the iotcenter service's history value query.
package com.pellevel.cloud.iotcenter.base.model.request;

import com.pellevel.cloud.iotcenter.base.model.enums.ValueMode;
import lombok.Data;

import java.util.List;

@Data
public class HistoryValuesQuery {
    private List<String> globalCodes;
    private ValueMode valueMode;
}

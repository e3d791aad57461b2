// Stand-in for the datacenter service's history value query.
package com.pellevel.cloud.datacenter.base.model.request.client;

import com.pellevel.cloud.datacenter.base.model.enums.ValueMode;
import lombok.Data;

import java.util.List;

@Data
public class HistoryValuesQuery {
    private List<String> pointCodes;
    private ValueMode valueMode;
}

// Stand-in for the iotcenter service's real-time value query.
package com.pellevel.cloud.iotcenter.base.model.request;

import lombok.Data;

import java.util.List;

@Data
public class RealTimeValueQuery {
    private List<String> globalCodes;
}

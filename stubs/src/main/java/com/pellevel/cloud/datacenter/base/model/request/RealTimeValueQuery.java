// Stand-in for the datacenter service's real-time value query.
package com.pellevel.cloud.datacenter.base.model.request;

import lombok.Data;

import java.util.List;

@Data
public class RealTimeValueQuery {
    private List<String> pointCodes;
}

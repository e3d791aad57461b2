// Stand-in for the OpenPlant real-time database client's database answer.
package com.pellevel.cloud.framework.rtdb.domain.response;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class DatabaseResponse {
    private String name;
}

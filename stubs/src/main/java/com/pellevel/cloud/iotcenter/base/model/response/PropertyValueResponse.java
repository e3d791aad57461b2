// Stand-in for the iotcenter service's property value response.
package com.pellevel.cloud.iotcenter.base.model.response;

import lombok.Data;

@Data
public class PropertyValueResponse {
    private String globalCode;
    private String name;
    private String desc;
}

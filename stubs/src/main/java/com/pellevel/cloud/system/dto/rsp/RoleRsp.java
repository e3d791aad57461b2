// Stand-in for the system service's role response; a type of "admin" marks administrator roles.
package com.pellevel.cloud.system.dto.rsp;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.util.List;

@Data
public class RoleRsp {
    private String id;
    private String name;
    private String type;
    /**
     * Login ids holding the role; read from the directory file, never written to a response.
     */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private List<String> members;
}

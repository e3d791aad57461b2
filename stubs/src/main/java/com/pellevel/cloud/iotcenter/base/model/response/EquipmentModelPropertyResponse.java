// Stand-in for the iotcenter service's equipment property response; globalCode, name, desc and equipmentId match
// TsdbInfoResponse.
package com.pellevel.cloud.iotcenter.base.model.response;

import com.pellevel.cloud.iotcenter.base.model.enums.DataType;
import lombok.Data;

@Data
public class EquipmentModelPropertyResponse {
    private String globalCode;
    private String name;
    private String desc;
    private String unit;
    private String equipmentId;
    private DataType dataType;
}

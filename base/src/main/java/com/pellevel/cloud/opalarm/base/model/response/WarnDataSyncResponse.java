/*
 * Reports the outcome of syncing one alarm rule for one point, pairing the rule name and point
 * code with a free-text result message.
 */
package com.pellevel.cloud.opalarm.base.model.response;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * @description: 告警同步结果
*/
@Getter
@Setter
public class WarnDataSyncResponse implements Serializable {

    @Schema(description = "告警规则名称")
    private String ruleName;

    @Schema(description = "测点编码")
    private String pointCode;

    @Schema(description = "同步结果信息")
    private String info;

}

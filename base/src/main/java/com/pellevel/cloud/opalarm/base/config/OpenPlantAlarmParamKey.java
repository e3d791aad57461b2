/*
 * Parameter key names, each prefixed with the upper-cased service name, so PARAM_KEY_PR is
 * OPALARM_ and UPGRADE is OPALARM_UPGRADE.
 */
package com.pellevel.cloud.opalarm.base.config;

public class OpenPlantAlarmParamKey {

    private OpenPlantAlarmParamKey() {
    }

    public static final String PARAM_KEY_PR = OpenPlantAlarmConstants.SERVICE_NAME.toUpperCase() + "_";

    public static final String UPGRADE = PARAM_KEY_PR + "UPGRADE";

}

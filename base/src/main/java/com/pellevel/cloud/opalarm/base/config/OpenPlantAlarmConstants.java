/*
 * Service-wide string constants; the key classes build their prefixes from SERVICE_NAME.
 */
package com.pellevel.cloud.opalarm.base.config;

public class OpenPlantAlarmConstants {

    private OpenPlantAlarmConstants() {
    }

    public static final String SERVICE_NAME = "opAlarm";
    public static final String EX_DATA_NAME = "EXPRESSION";


    /**
     * Resolves to message-opAlarm.
     */
    public static final String MQ_MESSAGE_OPALARM = "message-" + SERVICE_NAME;

}

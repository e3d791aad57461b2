/*
 * Holds one alarm record read from a JDBC ResultSet, filling typed fields from columns named by
 * the OPAlarmDataColumn constants. The ResultSet constructor reads only the row under the cursor,
 * so the caller must have already advanced it. The no-arg constructor leaves every field null so
 * setters can fill it.
 */
package com.pellevel.cloud.opalarm.biz.model;

import static com.pellevel.cloud.opalarm.base.model.enums.OPAlarmDataColumn.*;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class OPAlarmData implements Serializable {

    private Integer pointId;

    private String pointGn;

    private Integer pointType;

    private Integer alarmLevel;

    private Integer alarmColor;

    private Long alarmFirstTime;

    private Long alarmChangeTime;

    private Long alarmUpdateTime;

    private Integer alarmStatus;

    private String pointValue;

    public OPAlarmData(ResultSet resultSet) throws SQLException {
        // getInt and getLong return 0 for SQL NULL, so these number fields hold 0 rather than null
        // for empty columns. getString still yields null. A missing column label raises
        // SQLException.
        this.pointId = resultSet.getInt(ID.name());
        this.pointGn = resultSet.getString(GN.name());
        this.pointType = resultSet.getInt(RT.name());
        this.alarmLevel = resultSet.getInt(AL.name());
        this.alarmColor = resultSet.getInt(AC.name());
        this.alarmFirstTime = resultSet.getLong(TF.name());
        this.alarmChangeTime = resultSet.getLong(TA.name());
        this.alarmUpdateTime = resultSet.getLong(TM.name());
        this.alarmStatus = resultSet.getInt(DS.name());
        this.pointValue = resultSet.getString(AV.name());
    }

    public OPAlarmData() {

    }
}

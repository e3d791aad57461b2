/*
 * Thin Spring service that passes acknowledgements of OpenPlant point alarms straight to the
 * framework RTDBService.
 */
package com.pellevel.cloud.opalarm.biz.service;

import com.pellevel.cloud.framework.rtdb.service.RTDBService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OpenPlantService {

    @Autowired
    private RTDBService rtdbService;

    /**
     * Acknowledges the active alarms of these OpenPlant points.
     */
    public void confirmAlarm(String... pointGns) {
        rtdbService.confirmAlarm(pointGns);
    }
}

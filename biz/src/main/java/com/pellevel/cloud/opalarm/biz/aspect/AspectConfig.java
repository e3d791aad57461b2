/*
 * Publishes a WarnRuleEvent through Spring's event publisher after each call to a method annotated
 * with SubAlarm.
 */
package com.pellevel.cloud.opalarm.biz.aspect;

import com.pellevel.cloud.opalarm.biz.event.WarnRuleEvent;

import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class AspectConfig {

    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;

    /**
     * Runs whether the annotated method returns or throws; the event's source is this aspect, not
     * the bean that was called.
     */
    @After("@annotation(com.pellevel.cloud.opalarm.biz.aspect.annotation.SubAlarm)")
    public void publish() {
        applicationEventPublisher.publishEvent(new WarnRuleEvent(this));
    }


}

/*
 * A Spring application event that carries only its source object and is handled by
 * WarnRuleListener.
 */
package com.pellevel.cloud.opalarm.biz.event;

import org.springframework.context.ApplicationEvent;

public class WarnRuleEvent extends ApplicationEvent {
    public WarnRuleEvent(Object source) {
        super(source);
    }
}

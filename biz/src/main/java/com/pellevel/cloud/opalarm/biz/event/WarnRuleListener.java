/*
 * Handles each published WarnRuleEvent by calling OpenPlantSubscribe.subscribe and then
 * WarnRuleService.cacheReload. Because the listener is bound to the after-commit phase, an event
 * published inside a transaction is handled only once that transaction commits. fallbackExecution
 * lets events published outside any transaction still be handled.
 */
package com.pellevel.cloud.opalarm.biz.event;

import com.pellevel.cloud.opalarm.biz.service.OpenPlantSubscribe;
import com.pellevel.cloud.opalarm.biz.service.WarnRuleService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

@Component
@EnableAsync
public class WarnRuleListener {
    @Autowired
    private WarnRuleService warnRuleService;
    @Autowired
    private OpenPlantSubscribe openPlantSubscribe;

    @Async
    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT, classes = WarnRuleEvent.class, fallbackExecution = true)
    public void eventListener(WarnRuleEvent event){
        // Both calls run in this order on the same thread, so the cache reload starts only after
        // subscribe returns.
        openPlantSubscribe.subscribe();
        warnRuleService.cacheReload();
    }
}

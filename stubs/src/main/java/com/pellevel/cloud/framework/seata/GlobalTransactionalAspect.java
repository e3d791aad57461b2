// Stand-in for the Seata transaction coordinator: runs each @GlobalTransactional method in one local Spring transaction.
package com.pellevel.cloud.framework.seata;

import io.seata.spring.annotation.GlobalTransactional;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import java.util.Arrays;

@Aspect
@Component
public class GlobalTransactionalAspect {

    private final TransactionTemplate transactionTemplate;

    public GlobalTransactionalAspect(PlatformTransactionManager transactionManager) {
        this.transactionTemplate = new TransactionTemplate(transactionManager);
    }

    /** Rolls back on unchecked exceptions and on any exception named in rollbackFor; the exception is rethrown as it is. */
    @Around("@annotation(globalTransactional)")
    public Object around(ProceedingJoinPoint joinPoint, GlobalTransactional globalTransactional) throws Throwable {
        Throwable[] failure = new Throwable[1];
        Object result = transactionTemplate.execute(status -> {
            try {
                return joinPoint.proceed();
            } catch (Throwable t) {
                failure[0] = t;
                if (t instanceof RuntimeException || t instanceof Error
                        || Arrays.stream(globalTransactional.rollbackFor()).anyMatch(c -> c.isInstance(t))) {
                    status.setRollbackOnly();
                }
                return null;
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
        return result;
    }
}

// Stand-in for the framework's business exception (unchecked, message only).
package com.pellevel.cloud.framework.common.exception;

public class BaseException extends RuntimeException {

    public BaseException(String message) {
        super(message);
    }
}

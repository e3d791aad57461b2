// Stand-in for the framework's per-endpoint function/permission metadata (metadata only).
package com.pellevel.cloud.framework.initial.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface AppFunctionInfo {
    String url() default "";

    String name();

    String groupKey();

    String functions();

    MethodType httpMethod() default MethodType.GET;

    enum MethodType { GET, POST, PUT, DELETE }
}

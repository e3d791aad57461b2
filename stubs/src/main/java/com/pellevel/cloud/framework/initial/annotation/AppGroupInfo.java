// Stand-in for the framework's menu/permission group metadata on controllers (metadata only).
package com.pellevel.cloud.framework.initial.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface AppGroupInfo {
    String name();

    String key();

    String parentKey();

    String enName();

    String appKey();

    String page();

    int sort();
}

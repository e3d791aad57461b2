// Stand-in for the framework's paging-parameter marker (PagingParam is bound from ?page=&size=&attr=&sort=).
package com.pellevel.cloud.framework.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface CustomPagingParam {
}

// Stand-in for the framework's getter reference type: a serializable function whose property name is read from the method reference.
package com.pellevel.cloud.framework.jpa.persistence;

import org.springframework.util.StringUtils;

import java.io.Serializable;
import java.lang.invoke.SerializedLambda;
import java.lang.reflect.Method;
import java.util.function.Function;

@FunctionalInterface
public interface SFunction<T, R> extends Function<T, R>, Serializable {

    /** getEnabled gives "enabled", isX gives "x". */
    default String propertyName() {
        try {
            Method writeReplace = getClass().getDeclaredMethod("writeReplace");
            writeReplace.setAccessible(true);
            String name = ((SerializedLambda) writeReplace.invoke(this)).getImplMethodName();
            if (name.startsWith("get")) {
                name = name.substring(3);
            } else if (name.startsWith("is")) {
                name = name.substring(2);
            }
            return StringUtils.uncapitalize(name);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Not a method reference", e);
        }
    }
}

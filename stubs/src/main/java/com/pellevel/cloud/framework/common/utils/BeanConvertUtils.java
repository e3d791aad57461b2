// Stand-in for the framework's bean helpers: copies the non-null properties of a source onto a target.
package com.pellevel.cloud.framework.common.utils;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;

import java.beans.PropertyDescriptor;
import java.util.Arrays;

public class BeanConvertUtils {

    public static void copyPropertiesIgnoreNull(Object source, Object target) {
        BeanWrapper src = new BeanWrapperImpl(source);
        String[] nullNames = Arrays.stream(src.getPropertyDescriptors())
                .map(PropertyDescriptor::getName)
                .filter(name -> src.isReadableProperty(name) && src.getPropertyValue(name) == null)
                .toArray(String[]::new);
        BeanUtils.copyProperties(source, target, nullNames);
    }
}

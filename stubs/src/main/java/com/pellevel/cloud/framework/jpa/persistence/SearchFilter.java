// Stand-in for the framework's search filter: one condition (property path, operator, value).
package com.pellevel.cloud.framework.jpa.persistence;

import lombok.Getter;

import java.util.Collection;

@Getter
public class SearchFilter {

    public enum Operator { EQ, LIKE, CONTAINS, START_WITH, IN, NOT_IN, GE, LE, IS_NULL }

    private final String property;
    private final Operator operator;
    private final Object value;
    private boolean ignoreCase;

    private SearchFilter(String property, Operator operator, Object value) {
        this.property = property;
        this.operator = operator;
        this.value = value;
    }

    public static SearchFilter equal(String property, Object value) {
        return new SearchFilter(property, Operator.EQ, value);
    }

    public static <T> SearchFilter equal(SFunction<T, ?> getter, Object value) {
        return equal(getter.propertyName(), value);
    }

    public static SearchFilter like(String property, String value) {
        return new SearchFilter(property, Operator.LIKE, value);
    }

    public static <T> SearchFilter like(SFunction<T, ?> getter, String value) {
        return like(getter.propertyName(), value);
    }

    public static SearchFilter contains(String property, String value) {
        return new SearchFilter(property, Operator.CONTAINS, value);
    }

    public static <T> SearchFilter contains(SFunction<T, ?> getter, String value) {
        return contains(getter.propertyName(), value);
    }

    public static SearchFilter startWith(String property, String prefix) {
        return new SearchFilter(property, Operator.START_WITH, prefix);
    }

    public static SearchFilter in(String property, Collection<?> values) {
        return new SearchFilter(property, Operator.IN, values);
    }

    public static <T> SearchFilter in(SFunction<T, ?> getter, Collection<?> values) {
        return in(getter.propertyName(), values);
    }

    public static SearchFilter notIn(String property, Collection<?> values) {
        return new SearchFilter(property, Operator.NOT_IN, values);
    }

    public static SearchFilter ge(String property, Object value) {
        return new SearchFilter(property, Operator.GE, value);
    }

    public static SearchFilter le(String property, Object value) {
        return new SearchFilter(property, Operator.LE, value);
    }

    public static SearchFilter isNull(String property) {
        return new SearchFilter(property, Operator.IS_NULL, null);
    }

    /** Makes a like/contains/startWith match case-insensitive. */
    public SearchFilter ignoreCase() {
        this.ignoreCase = true;
        return this;
    }
}

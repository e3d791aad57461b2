// Stand-in for the framework's specification builder: turns SearchFilters into Spring Data JPA Specifications.
package com.pellevel.cloud.framework.jpa.persistence;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import org.springframework.data.jpa.domain.Specification;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class JpaSearchUtils {

    public static <T> Specification<T> buildAndSpec(SearchFilter filter) {
        return buildAndSpec(List.of(filter));
    }

    public static <T> Specification<T> buildAndSpec(List<SearchFilter> filters) {
        return (root, query, cb) -> cb.and(predicates(filters, root, cb));
    }

    /** entityGraph: associations fetched in the same query (not in count queries); distinct: select distinct rows. */
    public static <T> Specification<T> buildAndSpec(List<SearchFilter> filters, Set<String> entityGraph, boolean distinct) {
        return (root, query, cb) -> {
            if (root.getJavaType().equals(query.getResultType())) {
                entityGraph.forEach(attr -> root.fetch(attr, JoinType.LEFT));
                query.distinct(distinct);
            }
            return cb.and(predicates(filters, root, cb));
        };
    }

    public static <T> Specification<T> buildOrSpec(List<SearchFilter> filters) {
        return (root, query, cb) -> {
            Predicate[] predicates = predicates(filters, root, cb);
            return predicates.length == 0 ? null : cb.or(predicates);
        };
    }

    public static <T> Specification<T> and(Specification<T> a, Specification<T> b) {
        return a.and(b);
    }

    private static Predicate[] predicates(List<SearchFilter> filters, Root<?> root, CriteriaBuilder cb) {
        return filters.stream().map(f -> toPredicate(f, root, cb)).filter(Objects::nonNull).toArray(Predicate[]::new);
    }

    /** A filter without a value gives no condition; an empty IN matches nothing. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Predicate toPredicate(SearchFilter f, Root<?> root, CriteriaBuilder cb) {
        Path<?> path = root;
        for (String part : f.getProperty().split("\\.")) {
            path = path.get(part);
        }
        Object value = f.getValue();
        if (f.getOperator() == SearchFilter.Operator.IS_NULL) {
            return cb.isNull(path);
        }
        if (value == null) {
            return null;
        }
        switch (f.getOperator()) {
            case EQ:
                return cb.equal(path, value);
            case IN:
                return ((Collection<?>) value).isEmpty() ? cb.disjunction() : path.in((Collection<?>) value);
            case NOT_IN:
                return ((Collection<?>) value).isEmpty() ? null : cb.not(path.in((Collection<?>) value));
            case GE:
                return cb.greaterThanOrEqualTo((Expression<Comparable>) path, (Comparable) value);
            case LE:
                return cb.lessThanOrEqualTo((Expression<Comparable>) path, (Comparable) value);
            default:
                String text = value.toString();
                if (text.isEmpty()) {
                    return null;
                }
                String pattern = f.getOperator() == SearchFilter.Operator.START_WITH ? text + "%" : "%" + text + "%";
                Expression<String> expr = String.class.equals(path.getJavaType()) ? (Expression<String>) path : path.as(String.class);
                return f.isIgnoreCase() ? cb.like(cb.lower(expr), pattern.toLowerCase()) : cb.like(expr, pattern);
        }
    }
}

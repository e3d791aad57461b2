// Stand-in for the framework's base service interface: CRUD and specification queries over one entity.
package com.pellevel.cloud.framework.jpa.service;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;

import java.util.List;
import java.util.Optional;

public interface BaseService<T, ID> {

    List<T> findAll();

    List<T> findAll(Specification<T> spec);

    Page<T> findAll(Specification<T> spec, Pageable pageable);

    List<T> findAll(Specification<T> spec, Sort sort);

    Optional<T> findOne(Specification<T> spec);

    Optional<T> findById(ID id);

    List<T> findAllById(Iterable<ID> ids);

    T save(T entity);

    List<T> saveAll(Iterable<T> entities);

    void delete(T entity);

    void deleteAll(Iterable<T> entities);

    /** The entity with this id; a BaseException when there is none. */
    T verifyId(ID id);
}

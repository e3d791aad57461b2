// Stand-in for the framework's base service: hands on to the Spring Data repository of the entity named by the generics.
package com.pellevel.cloud.framework.jpa.service.impl;

import com.pellevel.cloud.framework.common.exception.BaseException;
import com.pellevel.cloud.framework.jpa.service.BaseService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.GenericTypeResolver;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.repository.support.Repositories;
import org.springframework.util.ClassUtils;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

public class BaseServiceImpl<T, ID extends Serializable> implements BaseService<T, ID> {

    @Autowired
    private ApplicationContext applicationContext;

    private volatile Object repository;

    /** The repository bean for T, looked up on first use (ID may be Serializable, so it is not matched by generics). */
    private Object repository() {
        if (repository == null) {
            Class<?> entityClass = GenericTypeResolver.resolveTypeArguments(ClassUtils.getUserClass(getClass()), BaseServiceImpl.class)[0];
            repository = new Repositories(applicationContext).getRepositoryFor(entityClass)
                    .orElseThrow(() -> new IllegalStateException("No repository for " + entityClass.getName()));
        }
        return repository;
    }

    @SuppressWarnings("unchecked")
    private JpaRepository<T, ID> repo() {
        return (JpaRepository<T, ID>) repository();
    }

    @SuppressWarnings("unchecked")
    private JpaSpecificationExecutor<T> spec() {
        return (JpaSpecificationExecutor<T>) repository();
    }

    @Override
    public List<T> findAll() {
        return repo().findAll();
    }

    @Override
    public List<T> findAll(Specification<T> spec) {
        return spec().findAll(spec);
    }

    @Override
    public Page<T> findAll(Specification<T> spec, Pageable pageable) {
        return spec().findAll(spec, pageable);
    }

    @Override
    public List<T> findAll(Specification<T> spec, Sort sort) {
        return spec().findAll(spec, sort);
    }

    @Override
    public Optional<T> findOne(Specification<T> spec) {
        return spec().findOne(spec);
    }

    @Override
    public Optional<T> findById(ID id) {
        return repo().findById(id);
    }

    @Override
    public List<T> findAllById(Iterable<ID> ids) {
        return repo().findAllById(ids);
    }

    @Override
    public T save(T entity) {
        return repo().save(entity);
    }

    @Override
    public List<T> saveAll(Iterable<T> entities) {
        return repo().saveAll(entities);
    }

    @Override
    public void delete(T entity) {
        repo().delete(entity);
    }

    @Override
    public void deleteAll(Iterable<T> entities) {
        repo().deleteAll(entities);
    }

    @Override
    public T verifyId(ID id) {
        return findById(id).orElseThrow(() -> new BaseException("数据不存在: " + id));
    }
}

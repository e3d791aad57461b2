/*
 * Builds and caches one JPA EntityManagerFactory per database name, creating it lazily on first
 * request and handing out a new EntityManager from it on each call. The current database comes
 * from the request's user context: either the configured database name, or, when sub-databases are
 * enabled, the slave database prefix plus the user's company code. Creation uses a per-key lock
 * with a second cache check, so concurrent first calls build only one factory. Factories can be
 * closed one at a time, for the current user, or all together, and a JVM shutdown hook closes any
 * still cached.
 */
package com.pellevel.cloud.opalarm.biz.config;

import com.pellevel.cloud.framework.common.context.HeaderContextHolder;
import com.pellevel.cloud.framework.common.domain.base.BaseUser;
import com.pellevel.cloud.framework.jpa.datasource.DynamicDataSourceTool;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;

import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.boot.model.naming.CamelCaseToUnderscoresNamingStrategy;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.tool.schema.Action;
import org.springframework.boot.orm.jpa.hibernate.SpringImplicitNamingStrategy;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;

@Slf4j
public final class EntityManagerFactoryRegistry {

	private static final String OPALARM_PACKAGE = "com.pellevel.cloud.opalarm";

	/**
	 * Each persistence unit is named with this prefix plus the database name, e.g. "opalarm-pu-" +
	 * "alarm_a" gives "opalarm-pu-alarm_a", so units for different databases stay distinct.
	 */
	private static final String PERSISTENCE_UNIT_PREFIX = "opalarm-pu-";

	/**
	 * Entries are added only after a build succeeds, so a failed build leaves nothing cached and
	 * the next call tries again.
	 */
	private static final Map<String, FactoryHolder> FACTORY_CACHE = new ConcurrentHashMap<>();

	/**
	 * One monitor object per database name, so building one database's factory does not block
	 * builds for other databases.
	 */
	private static final Map<String, Object> CREATION_LOCKS = new ConcurrentHashMap<>();

	static {
		// Registered once, when the class is loaded, so factories still cached at JVM exit get
		// closed.
		Runtime.getRuntime().addShutdownHook(
				new Thread(EntityManagerFactoryRegistry::closeAllFactories, "emf-registry-shutdown")
		);
	}

	private EntityManagerFactoryRegistry() {
	}

	public static EntityManager createCurrentEntityManager() {
		return createEntityManager(resolveCurrentDatabase());
	}

	public static EntityManager createEntityManager(String database) {
		return resolveFactory(normalizeKey(database)).entityManagerFactory.createEntityManager();
	}

	public static void closeFactory(String database) {
		String key = normalizeKey(database);
		// Removing the entry before closing means later lookups build a fresh factory instead of
		// receiving the one being closed.
		FactoryHolder holder = FACTORY_CACHE.remove(key);
		CREATION_LOCKS.remove(key);
		if (holder != null) {
			holder.close();
			log.info("Closed EntityManagerFactory for database=[{}]", key);
		}
	}

	public static void closeCurrentFactory() {
		closeFactory(resolveCurrentDatabase());
	}

	public static void closeAllFactories() {
		// The keys are snapshotted because closeFactory removes entries from the map during the
		// loop.
		Set<String> keys = Set.copyOf(FACTORY_CACHE.keySet());
		keys.forEach(EntityManagerFactoryRegistry::closeFactory);
		log.info("Closed all EntityManagerFactories, count={}", keys.size());
	}

	// ============================== internal ==============================

	private static String resolveCurrentDatabase() {
		BaseUser baseUser = HeaderContextHolder.getUser();
		// Throws for a missing user or blank company code even when sub-databases are off and the
		// code is not used.
		if (baseUser == null || StringUtils.isBlank(baseUser.getCompCode())) {
			throw new IllegalStateException("User context or CompCode is missing");
		}
		if (!DynamicDataSourceTool.isDBSub()) {
			return DynamicDataSourceTool.getDbName();
		}
		// E.g. a slave prefix "opalarm_" and company code "C01" give the database "opalarm_C01".
		return DynamicDataSourceTool.getSlaveDb() + baseUser.getCompCode();
	}

	private static String normalizeKey(String database) {
		// Null, empty and whitespace-only names are rejected; any other name is used unchanged, so
		// names differing only in case get separate factories.
		if (StringUtils.isBlank(database)) {
			throw new IllegalArgumentException("database must not be blank");
		}
		return database;
	}

	private static FactoryHolder resolveFactory(String key) {
		// Fast path with no locking once the factory exists.
		FactoryHolder cached = FACTORY_CACHE.get(key);
		if (cached != null) {
			return cached;
		}
		Object lock = CREATION_LOCKS.computeIfAbsent(key, k -> new Object());
		synchronized (lock) {
			long t1 = System.currentTimeMillis();
			// Checked again inside the lock, because another thread may have built and stored the
			// factory while this one waited.
			FactoryHolder existing = FACTORY_CACHE.get(key);
			if (existing != null) {
				return existing;
			}
			FactoryHolder created = buildFactory(key);
			FACTORY_CACHE.put(key, created);
			log.info("Registered EntityManagerFactory for database=={}，耗时=={}ms", key, System.currentTimeMillis() - t1);
			return created;
		}
	}

	private static FactoryHolder buildFactory(String database) {
		long start = System.currentTimeMillis();
		LocalContainerEntityManagerFactoryBean factoryBean = new LocalContainerEntityManagerFactoryBean();
		try {
			factoryBean.setDataSource(DynamicDataSourceTool.getDataSource(database));
			factoryBean.setPackagesToScan(OPALARM_PACKAGE);
			factoryBean.setJpaVendorAdapter(buildVendorAdapter());
			factoryBean.setJpaProperties(buildJpaProperties());
			factoryBean.setPersistenceUnitName(PERSISTENCE_UNIT_PREFIX + database);
			// This call builds the persistence unit; getObject returns the factory only after it.
			factoryBean.afterPropertiesSet();

			EntityManagerFactory factory = factoryBean.getObject();
			if (factory == null) {
				throw new IllegalStateException("EntityManagerFactory is null, database=" + database);
			}
			log.info("Created EntityManagerFactory for database=[{}] in {}ms",
					database, System.currentTimeMillis() - start);
			return new FactoryHolder(factoryBean, factory);
		} catch (RuntimeException e) {
			safeDestroy(factoryBean, database);
			throw e;
		}
	}

	private static HibernateJpaVendorAdapter buildVendorAdapter() {
		HibernateJpaVendorAdapter adapter = new HibernateJpaVendorAdapter();
		adapter.setShowSql(false);
		adapter.setGenerateDdl(false);
		return adapter;
	}

	private static Properties buildJpaProperties() {
		Properties props = new Properties();
		// The schema is never created or altered, so tables must already exist; camelCase fields
		// map to snake_case columns unless @Column names them.
		props.put(AvailableSettings.HBM2DDL_AUTO, Action.NONE);
		props.put(AvailableSettings.PHYSICAL_NAMING_STRATEGY, CamelCaseToUnderscoresNamingStrategy.class.getName());
		props.put(AvailableSettings.IMPLICIT_NAMING_STRATEGY, SpringImplicitNamingStrategy.class.getName());
		// JDBC batches of 50, with inserts and updates ordered so statements for the same entity
		// can share a batch.
		props.put(AvailableSettings.STATEMENT_BATCH_SIZE, 50);
		props.put(AvailableSettings.ORDER_UPDATES, true);
		props.put(AvailableSettings.ORDER_INSERTS, true);

		String dialect = DynamicDataSourceTool.getDialect();
		// The dialect is set only when one is configured; otherwise it is left for Hibernate to
		// determine.
		if (StringUtils.isNotBlank(dialect)) {
			props.put(AvailableSettings.DIALECT, dialect);
		}
		return props;
	}

	private static void safeDestroy(LocalContainerEntityManagerFactoryBean factoryBean, String database) {
		try {
			factoryBean.destroy();
		} catch (Exception ex) {
			log.warn("Failed to destroy partially-initialized EntityManagerFactoryBean, database=[{}]",
					database, ex);
		}
	}

	private static final class FactoryHolder {
		private final LocalContainerEntityManagerFactoryBean factoryBean;
		private final EntityManagerFactory entityManagerFactory;

		private FactoryHolder(LocalContainerEntityManagerFactoryBean factoryBean,
							  EntityManagerFactory entityManagerFactory) {
			this.factoryBean = factoryBean;
			this.entityManagerFactory = entityManagerFactory;
		}

		/**
		 * Each step has its own try, so a failure closing the factory still lets the bean be
		 * destroyed; errors are logged, not thrown.
		 */
		private void close() {
			try {
				this.entityManagerFactory.close();
			} catch (Exception e) {
				log.error("Failed to close EntityManagerFactory", e);
			}
			try {
				this.factoryBean.destroy();
			} catch (Exception e) {
				log.error("Failed to destroy EntityManagerFactoryBean", e);
			}
		}
	}
}

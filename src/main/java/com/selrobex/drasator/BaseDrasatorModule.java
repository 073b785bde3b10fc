/*
 * Guice module that wires the kernel's default dependencies: placeholder security managers, the
 * event bus, Shiro and system security managers built from realms, the configuration, the on-disk
 * system index, a Quartz scheduler and the process manager. configure declares plain bindings and
 * service sets, while the @Provides methods build objects that need configuration or other
 * bindings. Both security providers go through getOrderedRealmList, so the configured REALMS order
 * decides which realms are used and in what sequence. getSystemIndex reads or creates the system
 * index under drasator.home and then, for native indexes, registers gauges on the shared
 * MetricRegistry bound in configure.
 */
package com.selrobex.drasator;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.mvcc.api.IsolationLevel;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.impl.oracle.TxnImpl;
import com.selrobex.drasator.db.DatabaseFactory;
import com.selrobex.drasator.db.DatabaseFactoryImpl;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.db.index.ConnectableIndexModule;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexBulkLoader;
import com.selrobex.drasator.index.IndexBulkLoaderFactory;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexModule;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.index.io.IndexIO;
import com.selrobex.drasator.index.mvcc.MvccIndexData;
import com.selrobex.drasator.index.mvcc.NativeIndex;
import com.selrobex.drasator.index.mvcc.NativeIndexData;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.eval.service.DefaultServiceRegistry;
import com.selrobex.drasator.plan.eval.service.EntityLabelService;
import com.selrobex.drasator.plan.eval.service.SPARQLService;
import com.selrobex.drasator.plan.eval.service.SamplingService;
import com.selrobex.drasator.plan.eval.service.SequenceService;
import com.selrobex.drasator.plan.eval.service.Service;
import com.selrobex.drasator.plan.eval.service.ServiceRegistry;
import com.selrobex.drasator.plan.eval.service.StatisticsService;
import com.selrobex.drasator.process.KernelProcessManager;
import com.selrobex.drasator.process.Liveness;
import com.selrobex.drasator.process.impl.KernelProcessManagerImpl;
import com.selrobex.drasator.protocols.http.server.ServiceDescription;
import com.selrobex.drasator.security.DummySecurityManager;
import com.selrobex.drasator.security.DummySecurityResourceFactory;
import com.selrobex.drasator.security.PasswordFile;
import com.selrobex.drasator.security.PermissionManager;
import com.selrobex.drasator.security.RoleManager;
import com.selrobex.drasator.security.SecurityOptions;
import com.selrobex.drasator.security.SecurityResourceFactory;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.DrasatorSecurityManager;
import com.selrobex.drasator.security.SystemSecurityManager;
import com.selrobex.drasator.security.SystemSecurityManagerFactory;
import com.selrobex.drasator.security.UserManager;
import com.selrobex.drasator.security.shiro.RealmFactory;
import com.selrobex.drasator.security.token.ApiTokenOptions;
import com.drasator.common.metrics.BackUpdatingGaugeSet;
import com.drasator.common.metrics.NativeMetrics;
import com.drasator.metrics.PeriodicInstanceMeasurer;
import com.drasator.starrocks.NativeStorageKernel;
import com.drasator.starrocks.metrics.NativeDatabaseStatistics;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Splitter;
import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.Sets;
import shadow.com.google.inject.google.inject.Inject;
import shadow.com.google.inject.google.inject.Provider;
import shadow.com.google.inject.google.inject.Provides;
import shadow.com.google.inject.google.inject.Singleton;
import shadow.com.google.inject.google.inject.TypeLiteral;
import shadow.com.google.inject.google.inject.multibindings.Multibinder;
import shadow.com.google.inject.google.inject.name.Named;
import shadow.com.google.inject.google.inject.name.Names;

/* package */final class BaseDrasatorModule extends AbstractDrasatorModule implements DrasatorModule {
	/**
	 * Logging facilities
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(BaseDrasatorModule.class);
	
	/**
	 * Registers the default kernel bindings: placeholder security managers, the system index name, core services
	 * and a shared metric registry (the error parsers are registered by ErrorCodes).
	 */
	@Override
	protected void configure() {
		// These three bindings carry no scope here; only the DrasatorSecurityManager binding below
		// is a singleton.
		bind(RoleManager.class).to(DummySecurityManager.class);
		bind(UserManager.class).to(DummySecurityManager.class);		
		bind(PermissionManager.class).to(DummySecurityManager.class);		
		bind(DrasatorSecurityManager.class).to(DummySecurityManager.class).in(Singleton.class);
		bind(new TypeLiteral<SecurityResourceFactory>() {}).to(DummySecurityResourceFactory.class).in(Singleton.class);
		
		bind(SystemInfo.class).to(RdfSystemInfo.class).in(Singleton.class);
		
		// Name of the system index directory; getSystemIndex resolves it as a child of
		// drasator.home.
		bind(String.class).annotatedWith(Names.named("system.index.name")).toInstance("system");
		bind(DatabaseFactory.class).to(DatabaseFactoryImpl.class);
		
		// These modules contribute their own bindings; Guice fails at injector creation if any key
		// is bound both there and here.
		install(new IndexModule());
		install(new ConnectableIndexModule());
		
		// No scope, so each injection point that asks for kernel.id gets a new random UUID; the
		// singleton getKernelProcessManager captures one value.
		bind(String.class).annotatedWith(Names.named("kernel.id")).toProvider((Provider<String>) () -> UUID.randomUUID().toString());
		
		bind(Kernel.class).to(DrasatorKernel.class);
		
		// Unscoped, so two consumers that are injected separately each receive their own lock
		// instead of sharing one.
		bind(ReadWriteLock.class).to(ReentrantReadWriteLock.class);		

		bind(ServiceRegistry.class).to(DefaultServiceRegistry.class).in(Singleton.class);
		// Every newSetBinder call for Service returns the same set binder, so all these additions
		// end up in one Set<Service>, each element a singleton.
		Multibinder.newSetBinder(binder(), Service.class).addBinding().to(KernelDatabaseService.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Service.class).addBinding().to(StoredQueryService.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Service.class).addBinding().to(SamplingService.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Service.class).addBinding().to(SequenceService.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Service.class).addBinding().to(StatisticsService.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Service.class).addBinding().to(EntityLabelService.class).in(Singleton.class);
		// The services password file is obtained once, when configure runs, and the same instance
		// is handed to every injection of this name.
		bind(PasswordFile.class).annotatedWith(Names.named("service.pwdfile")).toInstance(PasswordFile.getServicesFile());
		Multibinder.newSetBinder(binder(), Service.class).addBinding().to(SPARQLService.class).in(Singleton.class);
		
		// One registry instance is created when configure runs and shared by all injections;
		// attachMetrics registers the system index gauges on it.
		bind(MetricRegistry.class).toInstance(new MetricRegistry());
		
		// Declaring these sets without elements lets Set<ServiceDescription> and
		// Set<PeriodicInstanceMeasurer> be injected, possibly empty, when no other module
		// contributes to them.
		Multibinder.newSetBinder(binder(), ServiceDescription.class);
		Multibinder.newSetBinder(binder(), PeriodicInstanceMeasurer.class);
	}
	
	@Provides
	@Singleton
	public KernelEventBus getKernelEventBus(DrasatorConfiguration theConfig) {
		// EVENT_DISPATCH_ASYNC picks the notifier: asynchronous dispatch when true, otherwise
		// synchronous; as a singleton, one bus serves the whole injector.
		if (theConfig.asOptions().is(DrasatorConfiguration.EVENT_DISPATCH_ASYNC)) {
			return KernelEventNotifier.createAsync();
		}
		return KernelEventNotifier.createSync();
	}

	@Provides
	@Singleton
	public org.apache.shiro.mgt.SecurityManager getSecurityManager(DrasatorConfiguration theDrasatorConfiguration, Set<RealmFactory> theRealmFactories) {
		List<String> aRealmNames = getOrderedRealmList(theDrasatorConfiguration);
		
		boolean aAuthz = false;
		// The linked set keeps realms in the configured REALMS order, and ShiroUtils receives them
		// in that order.
		Set<org.apache.shiro.realm.Realm> aRealms = Sets.newLinkedHashSetWithExpectedSize(aRealmNames.size());
		for (String aRealmName : aRealmNames) {
			for (RealmFactory aFactory : theRealmFactories) {
				// Names match case-insensitively, and the break means only the first matching
				// factory is used for each name.
				if (aFactory.getName().equalsIgnoreCase(aRealmName)) {
					org.apache.shiro.realm.Realm aRealm = aFactory.create();
					// Records whether any chosen realm can also authorize, not only authenticate.
					aAuthz = aAuthz || aRealm instanceof org.apache.shiro.authz.Authorizer; 
					aRealms.add(aRealm);
					break;
				}
			}
		}

		// Falls back when no configured name matched a factory, or when none of the matched realms
		// is an Authorizer; in the second case the default realm is added after the realms already
		// chosen, e.g. two authentication-only realms become three with the default last.
		if (aRealms.isEmpty() || ! aAuthz) {
			LOGGER.warn("Realms {} were specified, but no implementations were provided.  Using default Drasator realm.", theDrasatorConfiguration.get(SecurityOptions.REALMS));
			for (RealmFactory aFactory : theRealmFactories) {
				// Here the default name is compared case-sensitively, unlike the matching loop
				// above.
				if (aFactory.getName().equals(SecurityOptions.REALMS.getDefaultValue())) {
					aRealms.add(aFactory.create());
				}
			}
		}

		return ShiroUtils.createSecurityManager(aRealms);
	}
	
	@Provides
	@Singleton
	public SystemSecurityManager getSystemSecurityManager(DrasatorConfiguration theDrasatorConfiguration, Set<SystemSecurityManagerFactory> theFactories) {
		List<String> aRealmNames = getOrderedRealmList(theDrasatorConfiguration);
		SystemSecurityManager aSystemSecurityManager = null;
		for (String realmName : aRealmNames) {
			boolean found = false;
			for (SystemSecurityManagerFactory aSystemSecurityManagerFactory : theFactories) {
				if (aSystemSecurityManagerFactory.getName().equalsIgnoreCase(realmName)) {
					try {
						LOGGER.debug("Loading the security manager {}", realmName);
						// Each matching factory receives the manager built so far, which is null
						// for the first, so managers are layered in REALMS order; there is no
						// break, so every factory with that name is applied.
						aSystemSecurityManager = aSystemSecurityManagerFactory.create(aSystemSecurityManager);
						found = true;
					} catch (DrasatorSecurityException theE) {
						LOGGER.error("There was an error creating the {} system security", realmName, theE);
					}
				}
			}
			if (!found) {
				LOGGER.warn("Failed to load the SystemSecurityManager {}", realmName);
			}
		}

		// Reached when no configured realm produced a manager; factories with the default name
		// create one without a predecessor, and if several match, the last successful one is kept.
		if (aSystemSecurityManager == null) {
			String defaultRealmName = SecurityOptions.REALMS.getDefaultValue();
			LOGGER.warn("{} was specified for the system security, but an implementation was not provided.  Using the default implementation", defaultRealmName);
			for (SystemSecurityManagerFactory aSystemSecurityManagerFactory : theFactories) {
				try {
					if (aSystemSecurityManagerFactory.getName().equalsIgnoreCase(defaultRealmName)) {
						aSystemSecurityManager = aSystemSecurityManagerFactory.create();
					}
				} catch (DrasatorSecurityException theE) {
					LOGGER.error("There was an error creating the {} system security", defaultRealmName, theE);
				}
			}
		}

		return aSystemSecurityManager;
	}

	@Provides
	@Singleton
	public DrasatorConfiguration getDrasatorConfiguration(@Named("drasator.home") File theSystemDir) {
		// Singleton, so the whole injector reads one configuration rooted at drasator.home.
		return new DrasatorConfiguration(theSystemDir);
	}

	@Provides
	@Singleton
	@Named("system.index")
	@Inject
	public Index getSystemIndex(@Named("drasator.home") final File theSystemDir,
								@Named("system.index.name") final String theSystemIndexName,
								DrasatorConfiguration theConfiguration,
								CancellationManager theCancellationManager,
								IndexBulkLoaderFactory theBuilder,
								IndexIO theIndexIO,
								MetricRegistry theMetricRegistry) {
		// The system index is a child directory of drasator.home, named by system.index.name,
		// which configure sets to system.
		final File aSystemIndex = new File(theSystemDir, theSystemIndexName);
		Index aSysIndex = null;

		java.nio.file.Path theSystemDirPath = theSystemDir.toPath();
		// The home directory, with any missing parents, is created first so that both reading and
		// creating the index below have a parent directory.
		if (Files.notExists(theSystemDirPath)) {
			try {
				Files.createDirectories(theSystemDirPath);
			}
			catch (IOException theE) {
				throw new RuntimeException("System directory does not exist and could not be created, unable to start Drasator", theE);
			}
		}

		try {
			if (aSystemIndex.exists()) {
				// Reading is registered as a cancellation point, and the point is closed as soon
				// as the read returns or throws.
				try (CancellationPoint cp = theCancellationManager.registerCancellationPoint("Init system index", "system")) {
					aSysIndex = theIndexIO.read(aSystemIndex, cp);
				}
				catch (Exception e) {
					LOGGER.debug("Cannot load system database", e);
					// Rethrown after logging, so the outer handler below either passes it on or
					// wraps it.
					throw e;
				}

				// Metadata without LAST_COMMITTED_TX goes through MetadataUpgrade applied with
				// argument 1; changes recorded under system are merged in and saved with
				// updateMetadata, so a later start no longer enters this branch.
				if (!aSysIndex.getOptions().contains(IndexOptions.LAST_COMMITTED_TX)) {
					Metadata aMetadata = aSysIndex.getOptions();
					DrasatorKernel.MetadataUpgrade aUpgrade = new DrasatorKernel.MetadataUpgrade(true);
					aMetadata = aUpgrade.apply(1, aMetadata);
					Metadata sysMetaChanges = aUpgrade.getMetadataChanges().get("system");
					if (sysMetaChanges != null) {
						aMetadata.setAll(sysMetaChanges);
					}
					aSysIndex.updateMetadata(aMetadata);
				}
			}
			else {
				// No index directory yet, so a new empty system index is built.
				aSysIndex = createInternalIndex(aSystemIndex, theBuilder);
			}
			// Metrics are attached both to a loaded index and to a newly created one.
			attachMetrics(aSysIndex, theConfiguration, theMetricRegistry);
			return aSysIndex;
		}
		catch (Exception e) {
			// UpgradeRequired propagates unchanged so callers can recognise it; every other
			// exception is wrapped together with the index name.
			Throwables.throwIfInstanceOf(e, UpgradeRequired.class);

			throw new RuntimeException("Could not load system index: " + theSystemIndexName, e);
		}
	}

	/**
	 * Builds a new disk index at the given path through a bulk loader. Any failure, including the
	 * existing-path check and directory creation, is finally wrapped in one RuntimeException that
	 * names the path.
	 */
	private static Index createInternalIndex(File theIndexFile, IndexBulkLoaderFactory theBuilder) throws RuntimeException {
		try {
			if (theIndexFile.exists()) {
				// Refuses to build over an existing file or directory.
				throw new RuntimeException("The index to be created already exists: " + theIndexFile.getAbsolutePath());
			}

			try {
				Files.createDirectories(theIndexFile.toPath());
			}
			catch (IOException theE) {
				throw new DrasatorException("Unable to make system index. Could not create index directories", theE);
			}

			Index aSysIndex;
			// Options: database name system, automatic statistics updates off, and the
			// ABORT_ON_CONFLICT write conflict strategy; try-with-resources closes the loader once
			// build returns or throws.
			try (IndexBulkLoader aLoader = theBuilder.createDiskIndexBulkLoader(theIndexFile, DiskOptions.defaults()
																														.set(DatabaseOptions.NAME, "system")
																														.set(IndexOptions.AUTO_STATS_UPDATE, false)
																														.set(IndexOptions.WRITE_CONFLICT_STRATEGY, IndexOptions.WriteConflictStrategy.ABORT_ON_CONFLICT),
																				Liveness.dummy())) {
				aSysIndex = aLoader.build();
			}

			return aSysIndex;
		}
		catch (Exception e) {
			throw new RuntimeException("Could not create system index: " + theIndexFile.getAbsolutePath(), e);
		}
	}

	@Provides
	@Singleton
	Scheduler getScheduler() {
		// Quartz runs with a RAM job store, so jobs are not persisted across restarts, and with
		// ten daemon worker threads that do not keep the JVM alive; the update check is skipped,
		// and a random instance name keeps StdSchedulerFactory from returning an already
		// registered scheduler of the same name. The scheduler is started before it is returned.
		Properties aProps = new Properties();
		aProps.put("org.quartz.threadPool.threadCount", "10");
		aProps.put("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
		aProps.put("org.quartz.scheduler.skipUpdateCheck", "true");
		aProps.put("org.quartz.scheduler.makeSchedulerThreadDaemon", "true");
		aProps.put("org.quartz.threadPool.makeThreadsDaemons", "true");
		aProps.put("org.quartz.scheduler.instanceName", UUID.randomUUID().toString());
		try {
			SchedulerFactory sf = new StdSchedulerFactory(aProps);
			Scheduler aScheduler = sf.getScheduler();
			aScheduler.start();
			return aScheduler;
		}
		catch (SchedulerException e) {
			throw new RuntimeException("The Quartz scheduler could not be started.");
		}
	}

	@Provides
	@Singleton
	KernelProcessManager getKernelProcessManager(@Named("kernel.id") String theId,
												 CancellationManager theCancellationManager, NativeStorageKernel theNativeStorageKernel) {
		// The process manager is keyed by the kernel id and combines the cancellation manager with
		// the storage kernel's native process manager.
		return KernelProcessManagerImpl.builder(theId)
						   .cancellationManager(theCancellationManager)
						   .nativeProcesses(theNativeStorageKernel.getNativeProcessManager())
						   .build();
	}

	/**
	 * Registers native statistics gauges for the system index; any index that is not a NativeIndex
	 * gets none.
	 */
	private static void attachMetrics(Index theSysIndex, DrasatorConfiguration theConfig, MetricRegistry theMetricRegistry) {
		if (!(theSysIndex instanceof NativeIndex)) {
			return;
		}

		// Each reload reads the index data in a new read-uncommitted transaction and returns the
		// native database statistics, or null when no data is present; IndexException is rethrown
		// as the unchecked DrasatorException.
		Supplier<NativeDatabaseStatistics> reloader = () -> {
			final Txn t = new TxnImpl(1, -1, IsolationLevel.READ_UNCOMMITTED, Txn.State.ACTIVE, false);
			try {
				Optional<MvccIndexData> idxData = ((NativeIndex) theSysIndex).indexData(t);
				return idxData.map(theMvccIndexData -> ((NativeIndexData) theMvccIndexData).getNativeDatabase().statistics()).orElse(null);
			}
			catch (IndexException the) {
				throw new DrasatorException(the);
			}
		};

		// Gauges reload through the supplier, with a timeout taken from
		// NATIVE_METRICS_REPORTING_INTERVAL in milliseconds, e.g. an interval of 10 seconds gives
		// 10000.
		BackUpdatingGaugeSet.Builder<NativeDatabaseStatistics> nativeStatsBuilder = new BackUpdatingGaugeSet.Builder<NativeDatabaseStatistics>()
		                                                                                                                            .reloadWith(reloader)
		                                                                                                                            .setTimeout(theConfig.get(
				                                                                                                                                    DatabaseOptions.NATIVE_METRICS_REPORTING_INTERVAL.asOption())
		                                                                                                                                                 .getMillis(),
		                                                                                                                                        TimeUnit.MILLISECONDS);
		// The native totals are added under the name system.
		nativeStatsBuilder = NativeMetrics.totalNativeMetrics("system", nativeStatsBuilder);

		// MetricRegistry rejects duplicate names, so registering the same gauges a second time on
		// this registry throws.
		theMetricRegistry.registerAll(nativeStatsBuilder.build());
	}
	
	/**
	 * Splits the comma-separated REALMS option and adjusts the api-token realm. Example:
	 * "api-token-realm" with tokens enabled becomes [drasator] after the first step, then [drasator,
	 * api-token-realm].
	 */
	private List<String> getOrderedRealmList(DrasatorConfiguration theDrasatorConfiguration) {
		// Entries are trimmed and empty ones dropped, so "ldap, ,drasator" gives [ldap, drasator].
		List<String> aRealmNames = Splitter.on(",").trimResults().omitEmptyStrings().splitToStream(theDrasatorConfiguration.get(SecurityOptions.REALMS)).collect(Collectors.toList());
		// Only a leading api-token-realm is removed; if nothing remains, drasator is used.
		if (aRealmNames.get(0).equals("api-token-realm")) {
			LOGGER.warn("{} does not need to be explicitly listed as a realm.  It is enabled by default and can be disabled with the option {}.", "api-token-realm", ApiTokenOptions.JWT_DISABLE);
			aRealmNames.remove(0);
			if (aRealmNames.size() == 0) {
				aRealmNames.add("drasator");
			}
		}
		// Unless JWT_DISABLE is set, api-token-realm is appended last when it is absent, after
		// copying into a new ArrayList; for example [ldap, drasator] becomes [ldap, drasator,
		// api-token-realm].
		if (! theDrasatorConfiguration.get(ApiTokenOptions.JWT_DISABLE)) {
			if (!aRealmNames.contains("api-token-realm")) {
				aRealmNames = new ArrayList<String>(aRealmNames);
				aRealmNames.add("api-token-realm");
			}
		} 
		else if (aRealmNames.contains("api-token-realm")) {
				// With tokens disabled, an entry that survived the leading-entry removal is an
				// error: api-token-realm,drasator gives [drasator] and passes, while
				// drasator,api-token-realm throws.
				String aErrorMsg = String.format("%s security realm is configured but will not be used because %s is set to true and thus disables it.  Do not explicitly add %s to the %s list",
					   "api-token-realm", ApiTokenOptions.JWT_DISABLE.getName(), "api-token-realm", SecurityOptions.REALMS);
			throw new DrasatorException(aErrorMsg);
		}
		LOGGER.debug("Using the security realms {}", aRealmNames);
		
		return aRealmNames;
	}
}

package com.selrobex.drasator;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.inject.Injectors;
import com.selrobex.common.protocols.server.Server;
import com.selrobex.common.protocols.server.ServerBuilder;
import com.selrobex.common.protocols.server.ServerFactory;
import com.selrobex.common.protocols.server.ServerOptions;
import com.selrobex.drasator.locks.InterProcessLocks;
import com.selrobex.drasator.locks.KernelLock;
import com.selrobex.drasator.locks.DrasatorLockObtainException;
import com.selrobex.drasator.metadata.InfoProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.drasator.common.metrics.Metrics;
import com.drasator.starrocks.StarrocksUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.base.MoreObjects;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Sets;
import shadow.com.google.inject.google.inject.AbstractModule;
import shadow.com.google.inject.google.inject.CreationException;
import shadow.com.google.inject.google.inject.Guice;
import shadow.com.google.inject.google.inject.Inject;
import shadow.com.google.inject.google.inject.Injector;
import shadow.com.google.inject.google.inject.ProvisionException;
import shadow.com.google.inject.google.inject.name.Named;
import shadow.com.google.inject.google.inject.spi.Message;
import shadow.com.google.inject.google.inject.util.Modules;

/**
 * Drasator is a simple means of starting up a connection to a Drasator kernel and bootstrapping the available components.
 */
public final class Drasator {

	private static final Logger LOGGER = LoggerFactory.getLogger(Drasator.class);

	private static enum InitializationMode {
		DELAY_INIT,
		EAGER_INIT
	}

	/**
	 * Temporary info property read from the license data under "disabled.modules". Its text is
	 * parsed into a collection of regular expressions that are matched against module simple class
	 * names.
	 */
	private static final InfoProperty<Collection<String>> INVALID_MODULES = (InfoProperty) MetaProperty
            .info("disabled.modules", String.class, Sets.<String>newHashSet())
            .temporary().build();

	/**
	 * Fallback exclusion patterns, used only for a community license whose data has no usable
	 * "disabled.modules" entry. String.matches must match the whole simple name, so "Pack.*"
	 * excludes "PackModule" but not "MyPackModule", while ".*Cache.*" excludes both.
	 */
	private static final Collection<String> DEFAULT_INVALID = ImmutableSet.of("Pack.*",    // Ability to have a cluster
                                                                             ".*Watchdog.*", // Disconnection/failure monitoring
                                                                             "Geospatial.*",
                                                                             "Virtual.*",
                                                                             ".*Cache.*"); // No caching

	private static final Option<File> MIGRATE_FROM = Option.create("migrate.from");

	/**
	 * The injector we create via guice
	 */
	private final Injector injector;

	/**
	 * The home directory
	 */
	private final File mHome;

	/**
	 * The configuration
	 */
	private final DrasatorConfiguration mConfiguration;

	/**
	 * A default Drasator if you only want a single one
	 */
	private static Drasator DRASATOR;

	/**
	 * Return a {@code Predicate} that returns {@code true} only for the {@link DrasatorModule}s which are
	 * enabled.
	 *
	 * @param theLicense a Drasator license
	 * @param theConfiguration a Drasator configuration
	 * @return a predicate which returns {@code true} for Drasator modules which are enabled
	 */

	static Predicate<DrasatorModule> onlyEnabled(final DrasatorLicense theLicense, final DrasatorConfiguration theConfiguration) {
		return new Predicate<DrasatorModule>() {
			// A missing key yields empty. A value that can't be parsed is logged and also yields
			// empty, so for a community license a malformed entry falls back to DEFAULT_INVALID.
			private <T> Optional<T> getData(final DrasatorLicense theLicense, final InfoProperty<T> theKey) {
				final String aValue = theLicense.getInfo().getData().get(theKey.getName());
				try {
					if (aValue != null) {
						return Optional.of(theKey.getTextIO().read(aValue));
					}
				}
				catch (Exception e) {
					LOGGER.error("License contains invalid value for {}: '{}'.", theKey, aValue, e);
				}

				return Optional.empty();
			}

			/*
			 * Return {@code true} only for the modules which are enabled.
			 */
			@Override
			public boolean test(final DrasatorModule theModule) {

				// The configuration check comes first, so a module disabled by configuration is
				// rejected whatever the license says.
				if (!theModule.isEnabled(theConfiguration)) {
					return false;
				}

				Optional<Collection<String>> aInvalid = getData(theLicense, INVALID_MODULES);
				// A license entry that is present, even an empty collection, replaces the
				// defaults. A non-community license without the entry excludes nothing.
				if (!aInvalid.isPresent()) {
					if (theLicense.isCommunity()) {
						aInvalid = Optional.of(DEFAULT_INVALID);
					}
				}

				for (final String aPattern: aInvalid.orElse(Collections.<String>emptySet())) {
					if (theModule.getClass().getSimpleName().matches(aPattern)) {
						return false;
					}
				}
				return true;
			}
		};
	}

	/**
	 * Create the Drasator connection with the given drasator location
	 *
	 * @param theHome the drasator location
	 */
	private Drasator(final File theHome, final Options theOptions) {
        // Ensure Starrocks native library is present
        StarrocksUtils.loadLibrary();
        // Starrocks requires a compatibility with a particular release to work
        StarrocksUtils.checkLibraryVersion("11.1.0");
        // Check the integrity of the Drasator home as early as possible
        Environment.checkHome(theHome);

        DrasatorConfiguration aConfig = new DrasatorConfiguration(theHome, theOptions);
        // The license is looked up in the home directory unless LICENSE_LOCATION gives an explicit
        // path.
        File aLicenseFile = theHome;
		String aLicensePath = aConfig.get(DrasatorConfiguration.LICENSE_LOCATION);
		if (aLicensePath != null) {
			aLicenseFile = new File(aLicensePath);
		}

		DrasatorLicense aLicense = new DrasatorLicense(aLicenseFile);

		this.mHome = theHome;
		this.mConfiguration = aConfig;

		Injector aInjector;

        // Acquire kernel lock
        KernelLock aSystemLock = InterProcessLocks.forKernel(mHome);
        try {
            // If the lock can't be obtained, construction stops here with a RuntimeException
            // wrapping DrasatorLockObtainException, before any injector is built.
            aSystemLock.tryLock();
        }
        catch (DrasatorLockObtainException e) {
           throw new RuntimeException(e);
        }

            try {

                // Binding the lock instance means injected components receive the very lock taken
                // above.
                ImmutableList.Builder<shadow.com.google.inject.google.inject.Module> overrides = ImmutableList.<shadow.com.google.inject.google.inject.Module>builder()
                        .add(DrasatorModules.homeModule(theHome))
                        .add(new LicenseAndConfigModule(aLicense, aConfig))
                        .add(binder -> binder.bind(KernelLock.class).toInstance(aSystemLock));

                // A registry is bound only when the caller supplies one. Otherwise any binding
                // from BaseDrasatorModule stays in effect.
                if (theOptions.get(Metrics.METRICS) != null) {
                    overrides.add(binder -> binder.bind(MetricRegistry.class).toInstance(theOptions.get(Metrics.METRICS)));
                }

                // In safe mode a module must pass the license and configuration predicate and also
                // have a simple name exactly equal to one allowed name. This is case-sensitive
                // equality, not a regex. A null or empty configured list falls back to the
                // option's default list.
                if (mConfiguration.get(DrasatorConfiguration.DRASATOR_SAFE_MODE)) {
                    List<String> defaultAllowedModules = DrasatorConfiguration.DRASATOR_SAFE_MODE_MODULES.getDefaultValue();
                    List<String> configuredModules = mConfiguration.get(DrasatorConfiguration.DRASATOR_SAFE_MODE_MODULES);
                    final List<String> allowedModules = configuredModules == null || configuredModules.size() == 0 ?
                                                        defaultAllowedModules : configuredModules;
                    final Predicate<DrasatorModule> licensed = onlyEnabled(aLicense, aConfig);
                    overrides.addAll(DrasatorModules.all(module -> {
                        String name = module.getClass().getSimpleName();
                        return licensed.test(module) && allowedModules.stream().anyMatch(allowedName -> allowedName.equals(name));
                    }));

                    LOGGER.warn("Drasator is starting in safe mode, some functionality might not work.");
                }
                else {
                    overrides.addAll(DrasatorModules.all(onlyEnabled(aLicense, aConfig)));
                }

                // Modules.override makes every binding in the overrides replace any binding for
                // the same key in BaseDrasatorModule.
                aInjector = Guice.createInjector(Modules.override(new BaseDrasatorModule()).with(overrides.build()));
            }
            catch (KernelException | UpgradeRequired e) {
                System.err.println("Drasator could not be initialized: " + e.getMessage());
                aSystemLock.unlock();
                throw e;
            }
            catch (Exception e) {
                Iterable<Message> aErrors = Collections.emptyList();

                // Guice failures arrive wrapped. The first CreationException or ProvisionException
                // in the causal chain carries the per-binding messages that are printed below.
                for (final Throwable aThrowable : Throwables.getCausalChain(e)) {
                    if (aThrowable instanceof CreationException) {
                        aErrors = ((CreationException) aThrowable).getErrorMessages();
                        break;
                    }
                    else if (aThrowable instanceof ProvisionException) {
                        aErrors = ((ProvisionException) aThrowable).getErrorMessages();
                        break;
                    }
                }

                if (!Iterables.isEmpty(aErrors)) {
                    System.err.println("There was an error initializing Drasator; one or more dependencies could not be satisfied. Please verify your classpath is correct.");
                    System.err.println("The initialization errors were: ");
                    Injectors.prettyPrintErrors(aErrors);
                }
                else {
                    LOGGER.error("There was an error while creating the injector", e);
                }

                aSystemLock.unlock();

                // Runtime exceptions and errors are rethrown as they are; checked exceptions are
                // wrapped in a RuntimeException.
                Throwables.propagate(e);

                // propagate always throws; this only satisfies the compiler
                throw new RuntimeException(e);
            }

		// if we have a pack but a single node license, warn about it
		if (aConfig.get(Option.create("pack.enabled", false)) && aLicense.getInfo().getQuantity() < 2) {
			LOGGER.warn("The configuration has pack.enabled=true but the license only supports a " +
					    "single node. Please contact us if you need a cluster license for additional nodes.");
		}

		// Assigned only after the injector was created successfully, because
		// initializeBasedOnConfig reads it.
		injector = aInjector;

		try {
			initializeBasedOnConfig();
		}
		catch (RuntimeException e) {
			// A kernel that failed to build leaves the lock held; unlock does nothing once a kernel's shutdown released it.
			aSystemLock.unlock();
			throw e;
		}
	}

	private void initializeBasedOnConfig() {
		// With AUTO_KERNEL_INIT false the Kernel is created but not initialized, and callers must
		// invoke initialize() themselves.
		InitializationMode mode = mConfiguration.get(DrasatorConfiguration.AUTO_KERNEL_INIT) ?
								  InitializationMode.EAGER_INIT :
								  InitializationMode.DELAY_INIT;
		initialize(mode);
	}

	/**
	 * Do any initialization necessary for the Drasator instance. Failure to call this method when {@code
	 * auto.kernel.init} is set to {@code false} will result in failures when invoking methods on the
	 * {@link Kernel} or when starting servers created with this {@link Drasator} instance.
	 */
	public void initialize() {
		initialize(InitializationMode.EAGER_INIT);
	}

	private void initialize(InitializationMode mode) {
		Kernel aKernel = null;
		try {
			// This builds the Kernel in both modes. Only the initialize call below depends on the
			// mode.
			aKernel = injector.getInstance(Kernel.class);

			// the kernel is initialized before any migration takes place
			final File aOldHome = mConfiguration.get(MIGRATE_FROM);
			// A migration source forces initialization even in DELAY_INIT.
			if (mode == InitializationMode.EAGER_INIT || aOldHome != null) {
				aKernel.initialize();
			}

			if (aOldHome != null) {
				aKernel.migrate(aOldHome);
			}
		}
		catch (DrasatorException e) {
			LOGGER.error("There was an error during kernel init", e);
			System.err.format("Drasator could not be initialized%s%n", e.getMessage() != null ? ": "
																							 + e.getMessage() : "");
			// aKernel is still null when getInstance itself failed, so there is nothing to shut
			// down.
			if (aKernel != null) {
				Kernels.shutdownQuietly(aKernel);
			}
			throw e;
		}
		catch (KernelException | UpgradeRequired e) {
			if (aKernel != null) {
				Kernels.shutdownQuietly(aKernel);
			}
			throw e;
		}
		catch (Exception e) {
			LOGGER.debug("There was an error during kernel init", e);
			Iterable<Message> aErrors = Collections.emptyList();

			// Only the first ProvisionException in the causal chain is examined.
			Optional<Throwable> aOpt = Throwables.getCausalChain(e).stream()
					.filter(ex -> { return ex instanceof ProvisionException; })
					.findFirst();

			if (aOpt.isPresent()) {
					Throwable root = Throwables.getRootCause(aOpt.get());
					// An UpgradeRequired hidden under a ProvisionException is thrown unwrapped,
					// matching how a direct UpgradeRequired surfaces.
					if (root instanceof UpgradeRequired) {
						throw (UpgradeRequired) root;
					}

				aErrors = ((ProvisionException) aOpt.get()).getErrorMessages();
			}

			if (!Iterables.isEmpty(aErrors)) {
				System.err.println("There was an error initializing Drasator; one or more dependencies could not be satisfied. Please verify your classpath is correct.");
				System.err.println("The initialization errors were: ");

				Injectors.prettyPrintErrors(aErrors);
			}
			else {
				System.err.println("Drasator could not be initialized: " + e.getMessage());
				e.printStackTrace();
			}

			if (aKernel != null) {
				Kernels.shutdownQuietly(aKernel);
			}

			// Runtime exceptions keep their type; checked ones are wrapped.
			Throwables.throwIfInstanceOf(e, RuntimeException.class);

			throw new RuntimeException(e);
		}
	}

	/**
	 * Injector-driven constructor. The home comes from the "drasator.home" binding and the
	 * configuration from the same injector, so both match what the injected components see.
	 */
	@Inject
	@VisibleForTesting
	Drasator(final Injector theInjector, @Named("drasator.home") final File theHome) {
		this.mHome = theHome;
		this.mConfiguration = theInjector.getInstance(DrasatorConfiguration.class);
		this.injector = theInjector;

		initializeBasedOnConfig();
	}

	/**
	 * Create the Drasator connection with the given drasator location and an Options object
	 *
	 * @param theHome the drasator location
	 * @param theOptions the options
	 */
	@VisibleForTesting
	Drasator(final Injector theInjector, final File theHome, final Options theOptions) {
		this.mHome = theHome;
		// This configuration is built fresh from home and options, so it is a separate instance
		// from any DrasatorConfiguration bound in the injector.
		this.mConfiguration = new DrasatorConfiguration(theHome, theOptions);
		this.injector = theInjector;

		initializeBasedOnConfig();
	}

    /**
     * Create a Drasator server with default settings. Still requires {@link ServerBuilder#bind(SocketAddress)}
     * to be called.
     *
     * @return a new server builder with default settings
     */
	public static ServerBuilder buildServer() {
		// The shared default instance is built on first use with the default home and no options,
		// and reused by later calls.
		if (DRASATOR == null) {
			DRASATOR = new Drasator(defaultHome(), Options.empty());
		}
		return DRASATOR.newServer();
	}

	/**
	 * Create a new builder with the default options: home directory determined by {@link Environment} and no options
	 * set.
	 *
	 * @return a drasator builder
	 */
	public static DrasatorBuilder builder() {
		return new DrasatorBuilder();
	}

	/**
	 * Return the default Drasator home directory. This will be determinable any way that {@link Environment#getHome()}
	 * determines the home directory.
	 *
	 * @return a file representing the default home directory
	 */
	private static File defaultHome() {
		return new File(Environment.getHome());
	}

	public void shutdown() {
		Kernels.shutdownQuietly(injector.getInstance(Kernel.class));
	}

	public ServerBuilder newServer() {
		// The builder gets its server factory, home, configuration, metrics and extra server
		// options from this instance's injector.
		return injector.getInstance(DrasatorServerBuilder.class);
	}

	@VisibleForTesting
	Injector getInjector() {
		return injector;
	}

	public DrasatorConfiguration getConfiguration() {
		return mConfiguration;
	}

	public File getHome() {
		return mHome;
	}

    private static final class ServerOptionsParam {
        /**
         * Optional injection: without a "server.options" binding the field stays null and value()
         * returns an empty set.
         */
        @Inject(optional = true)
        @Named("server.options")
        Set<Option> mOptions = null;

        public Set<Option> value() {
            return MoreObjects.firstNonNull(mOptions, Collections.<Option>emptySet());
        }
    }

	/**
	 * Builds a new server for consumption
	 */
	private static class DrasatorServerBuilder implements ServerBuilder {

		private final ServerFactory mServerFactory;

		/**
		 * Starts from the server defaults and is changed by set, setAll and the keystore defaults
		 * in bind.
		 */
		private final Options mMetadata = ServerOptions.defaults();

		private final File mHome;

		private final DrasatorConfiguration mConfiguration;

        private final Set<Option> mServerOptions;

        private final MetricRegistry mMetrics;

		@Inject
		private DrasatorServerBuilder(ServerFactory theServerFactory, @Named("drasator.home") File theHome,
		                             ServerOptionsParam theOptionsParam, DrasatorConfiguration theConfiguration, MetricRegistry theMetrics) {
			mServerFactory = theServerFactory;
			mHome = theHome;
			mConfiguration = theConfiguration;
			mServerOptions = theOptionsParam.value();
			mMetrics = theMetrics;
		}

		@Override
		public ServerBuilder setAll(final Options theOptions) {
			mMetadata.setAll(theOptions);
			return this;
		}

		@Override
		public <V> ServerBuilder set(final Option<V> theOption, final V theValue) {
			mMetadata.set(theOption, theValue);
			return this;
		}

		@Override
		public Server bind(final SocketAddress theAddress) {
			Preconditions.checkNotNull(theAddress, "Address to bind to cannot be null");

			// Keystore precedence: an option set on the builder, then the "javax.net.ssl.keyStore"
			// configuration property, then a file named "keystore" in the home directory, given as
			// a file: URL. These values are written into mMetadata itself, so they persist across
			// later bind calls on the same builder.
			if (!mMetadata.contains(ServerOptions.KEY_STORE)) {
				if (mConfiguration.containsProperty("javax.net.ssl.keyStore")) {
					mMetadata.set(ServerOptions.KEY_STORE, mConfiguration.getProperty("javax.net.ssl.keyStore"));
				}
				else {
					File aFile = new File(mHome, "keystore");
					if (aFile.exists()) {
						try {
							mMetadata.set(ServerOptions.KEY_STORE, aFile.toURI().toURL().toString());
						}
						catch (MalformedURLException e) {
							// this should never happen
						}
					}
				}
			}

			if (!mMetadata.contains(ServerOptions.KEY_STORE_TYPE) && mConfiguration.containsProperty("javax.net.ssl.keyStoreType")) {
				mMetadata.set(ServerOptions.KEY_STORE_TYPE, mConfiguration.getProperty("javax.net.ssl.keyStoreType"));
			}

			if (!mMetadata.contains(ServerOptions.KEY_STORE_PASSWD) && mConfiguration.containsProperty("javax.net.ssl.keyStorePassword")) {
				mMetadata.set(ServerOptions.KEY_STORE_PASSWD, mConfiguration.getProperty("javax.net.ssl.keyStorePassword").toCharArray());
			}

			// create a copy we can use
			Options aOpts = mMetadata.copy();

			// From here on, defaults go only into the copy. Any option already set on the builder
			// wins over the configuration.
			if (!aOpts.contains(ServerOptions.CORS_ALLOWED_ORIGINS)) {
				aOpts.set(ServerOptions.CORS_ALLOWED_ORIGINS, mConfiguration.get(DrasatorConfiguration.CORS_ALLOWED_ORIGINS));
			}

			if (!aOpts.contains(ServerOptions.CORS_ALLOW_CREDENTIALS)) {
				aOpts.set(ServerOptions.CORS_ALLOW_CREDENTIALS, mConfiguration.get(DrasatorConfiguration.CORS_ALLOW_CREDENTIALS));
			}

			if (!aOpts.contains(ServerOptions.USER_THREAD_POOL_SIZE)) {
				aOpts.set(ServerOptions.USER_THREAD_POOL_SIZE, mConfiguration.get(DrasatorConfiguration.THREAD_POOL_USER_SIZE));
			}

			if (!aOpts.contains(ServerOptions.ADMIN_THREAD_POOL_SIZE)) {
				aOpts.set(ServerOptions.ADMIN_THREAD_POOL_SIZE, mConfiguration.get(DrasatorConfiguration.THREAD_POOL_ADMIN_SIZE));
			}

			// The Kerberos keytab, username translation and admin principal are set only when the
			// configuration has a non-null value. Otherwise they stay unset.
			if (!aOpts.contains(ServerOptions.KRB5_KEYTAB) && mConfiguration.get(DrasatorConfiguration.KRB5_KEYTAB) != null) {
				aOpts.set(ServerOptions.KRB5_KEYTAB, mConfiguration.get(DrasatorConfiguration.KRB5_KEYTAB));
			}

			if (!aOpts.contains(ServerOptions.KRB5_DEBUG_MODE)) {
				aOpts.set(ServerOptions.KRB5_DEBUG_MODE, mConfiguration.get(DrasatorConfiguration.KRB5_DEBUG_MODE));
			}

			if (!aOpts.contains(ServerOptions.KRB5_USERNAME_TRANSLATION) && mConfiguration.get(DrasatorConfiguration.KRB5_USERNAME_TRANSLATION) != null) {
				aOpts.set(ServerOptions.KRB5_USERNAME_TRANSLATION, mConfiguration.get(DrasatorConfiguration.KRB5_USERNAME_TRANSLATION));
			}

			if (!aOpts.contains(ServerOptions.KRB5_ADMIN_PRINCIPAL) && mConfiguration.get(DrasatorConfiguration.KRB5_ADMIN_PRINCIPAL) != null) {
				aOpts.set(ServerOptions.KRB5_ADMIN_PRINCIPAL, mConfiguration.get(DrasatorConfiguration.KRB5_ADMIN_PRINCIPAL));
			}

			// if enabling kerberos and the drasator.properties doesn't set the security.disable.password property
			// then properly warn the user that we're disabling password authentication now
			if (!aOpts.contains(ServerOptions.SECURITY_DISABLE_PASSWORD)) {
				if (aOpts.get(ServerOptions.KRB5_KEYTAB) != null && !mConfiguration.containsProperty(ServerOptions.SECURITY_DISABLE_PASSWORD
																																													.getName())) {
					LOGGER.info("Enabling Kerberos will disable username+password authentication. Set 'security.disable.password=false' to change.");
					aOpts.set(ServerOptions.SECURITY_DISABLE_PASSWORD, true);
				}
				else {
					// This branch covers no keytab, or a keytab with security.disable.password
					// present in the configuration; in both cases the configured value is used.
					aOpts.set(ServerOptions.SECURITY_DISABLE_PASSWORD, mConfiguration.get(DrasatorConfiguration.SECURITY_DISABLE_PASSWORD));
				}
			}

			// Only a warning is logged here; the property is not passed to the server.
			if (mConfiguration.containsProperty("http.max.line.length")) {
				LOGGER.warn("The option http.max.line.length has been removed");
			}

			if (!aOpts.contains(ServerOptions.REMOTE_SHUTDOWN)) {
				aOpts.set(ServerOptions.REMOTE_SHUTDOWN, mConfiguration.get(DrasatorConfiguration.REMOTE_SHUTDOWN));
			}

			if (!aOpts.contains(ServerOptions.SOCKET_WRITE_TIMEOUT)) {
				aOpts.set(ServerOptions.SOCKET_WRITE_TIMEOUT, mConfiguration.get(DrasatorConfiguration.SOCKET_WRITE_TIMEOUT));
			}

			// if there are extra server opts we take them from the drasator configuration where they have defaults
			// or whatever the default options say
			for (Option aServerOpt : mServerOptions) {
				// Each extra option takes the configuration's value, which falls back to the
				// option's default.
				if (!aOpts.contains(aServerOpt)) {
					aOpts.set(aServerOpt, mConfiguration.get(aServerOpt));
				}
			}

			return mServerFactory.createServer(theAddress, aOpts, mMetrics);
		}
	}

    /**
     * Binds the exact license and configuration instances the constructor built, so injected code
     * and the constructor agree.
     */
    private static final class LicenseAndConfigModule extends AbstractModule {
        private final DrasatorLicense mLicense;
        private final DrasatorConfiguration mConfiguration;

        private LicenseAndConfigModule(DrasatorLicense theLicense,
                                       DrasatorConfiguration theConfiguration) {
            mLicense = theLicense;
            mConfiguration = theConfiguration;
        }

        @Override
        protected void configure() {
            bind(DrasatorLicense.class).toInstance(mLicense);
            bind(DrasatorConfiguration.class).toInstance(mConfiguration);
        }
    }


	/**
	 * Builder that can be used to create a Drasator instance from a provided home and options or those retrieved from
	 * the system environment. The default home is retrieved from the system via {@link Environment#getHome()} and no
	 * options are set by default.
	 */
	public static final class DrasatorBuilder {

		/**
		 * The default home is resolved when the builder is created. Unlike home(), it is not
		 * checked here; the constructor's Environment.checkHome validates it.
		 */
		private File mHome = defaultHome();

		private final Options mOptions = Options.create();

		private DrasatorBuilder() {
		}

		/**
		 * Set the home directory for the instance being created
		 *
		 * @param theHome the home directory
		 * @return this
		 * @throws NullPointerException if {@code theHome} is {@code null}
		 * @throws IllegalArgumentException if {@code theHome} is not a directory or doesn't exist
		 */
		public DrasatorBuilder home(final File theHome) {

			Preconditions.checkNotNull(theHome, "Drasator home cannot be null");
			Preconditions.checkArgument(theHome.exists(), "Drasator home must exist");
			Preconditions.checkArgument(theHome.isDirectory(), "Drasator home must be a directory");

			mHome = theHome;
			return this;
		}

		/**
		 * Set the Drasator home from which any configuration and data directories should be migrated.
		 *
		 * @param theHome the existing Drasator Home
		 * @return this
		 * @throws NullPointerException if {@code theHome} is {@code null}
		 * @throws IllegalArgumentException if {@code theHome} is not a directory or doesn't exist
		 */
		public DrasatorBuilder migrateFrom(final File theHome) {
			Preconditions.checkNotNull(theHome, "Drasator home cannot be null");
			Preconditions.checkArgument(theHome.exists(), "Drasator home must exist");
			Preconditions.checkArgument(theHome.isDirectory(), "Drasator home must be a directory");

			// Stored as an option; initialize reads it back through MIGRATE_FROM and then
			// initializes and migrates the kernel.
			mOptions.set(MIGRATE_FROM, theHome);
			return this;
		}

		/**
		 * Set an option to the given value
		 *
		 * @param theOption an option
		 * @param <V> the option type
		 * @param theValue the value for the option
		 * @return this
		 * @see Options#set(com.selrobex.common.base.Option, Object)
		 */
		public <V> DrasatorBuilder set(final Option<V> theOption,final V theValue) {
			mOptions.set(theOption, theValue);
			return this;
		}

		/**
		 * Set all of the options from the provided options
		 *
		 * @param theOptions options to set
		 * @return this
		 */
		public DrasatorBuilder setAll(final Options theOptions) {
			mOptions.setAll(theOptions);

			return this;
		}

		/**
		 * Create the instance, initializing it in the process
		 *
		 * @see com.selrobex.drasator.Drasator#Drasator(java.io.File, Options)
		 * @return a started Drasator instance
		 */
		public Drasator create() {
			// Every call builds a new instance, and with it loads the native library, checks the
			// home and takes the kernel lock again.
			return new Drasator(mHome, mOptions);
		}
	}
}

/*
 * Guice module that installs the shared reasoning bindings and supplies a singleton factory for
 * Blackout reasoners. The factory receives its storage, metrics, transaction and process
 * collaborators once by injection. Each create call then derives a per-database directory under
 * the home directory and reads the reasoning limit from its provider.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.mvcc.api.oracle.TransactionOracle;
import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.disk.rocks.RocksIndexReader;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.process.KernelProcessManager;
import com.selrobex.drasator.reasoning.Reasoner;
import com.selrobex.drasator.reasoning.ReasonerFactory;
import com.selrobex.drasator.reasoning.ReasoningLimit;
import com.selrobex.drasator.reasoning.ReasoningModule;
import com.drasator.starrocks.NativeStorageKernel;

import java.io.File;
import java.util.function.Supplier;

import shadow.com.google.inject.google.inject.Inject;
import shadow.com.google.inject.google.inject.Provider;
import shadow.com.google.inject.google.inject.Singleton;
import shadow.com.google.inject.google.inject.name.Named;

public final class BlackoutModule extends AbstractDrasatorModule implements DrasatorModule {

	@Override
	protected void configure() {
		// Installs the general reasoning bindings alongside the factory binding below.
		install(new ReasoningModule());

		// Singleton scope means one factory instance, and therefore one set of injected
		// collaborators, is shared by every reasoner it creates.
		bind(ReasonerFactory.class).to(ReasonerFactoryImpl.class).in(Singleton.class);
	}

	private static final class ReasonerFactoryImpl implements ReasonerFactory {

		private final File mHome;

		private final MetricRegistry mMetricRegistry;

		private final RocksIndexReader mRocksIndexReader;

		private final NativeStorageKernel mNativeStorageKernel;

		/**
		 * Kept as a provider because the limit is read again on each create call rather than once
		 * at injection.
		 */
		private final Provider<ReasoningLimit> mReasoningLimit;

		/**
		 * Passed to each reasoner still as a provider, so the reasoner itself decides when an
		 * oracle is obtained.
		 */
		private final Provider<TransactionOracle> mTxnOracleProvider;
		private final KernelProcessManager mProcessManager;

		@Inject
		public ReasonerFactoryImpl(Provider<ReasoningLimit> theReasoningLimit,
		                           @Named("drasator.home") File theSystemDir,
                                   NativeStorageKernel theNativeStorageKernel,
		                           MetricRegistry theMetricRegistry,
		                           Provider<TransactionOracle> theTxnOracleProvider,
		                           RocksIndexReader theRocksIndexReader,
								   KernelProcessManager theProcessManager) {
			mHome = theSystemDir;
			mReasoningLimit = theReasoningLimit;
			mMetricRegistry = theMetricRegistry;
			mTxnOracleProvider = theTxnOracleProvider;
            mNativeStorageKernel = theNativeStorageKernel;
            mRocksIndexReader = theRocksIndexReader;
            mProcessManager = theProcessManager;
	    }

		@Override
		public Reasoner create(Supplier<Metadata> theOptions, String theSchema) {
			// For example, home "/data" and database name "db1" give "/data/db1". With no home
			// directory the reasoner gets a null directory and the options supplier is not
			// evaluated here.
			final File aDir = mHome == null ? null : new File(mHome, theOptions.get().get(DatabaseOptions.NAME));
			// The options supplier is handed on unevaluated, so the reasoner can read the options
			// at a later time.
			return new BlackoutReasoner(aDir, theOptions, mReasoningLimit.get(), theSchema, mMetricRegistry, mNativeStorageKernel, mTxnOracleProvider, mRocksIndexReader, mProcessManager);
		}
	}
}

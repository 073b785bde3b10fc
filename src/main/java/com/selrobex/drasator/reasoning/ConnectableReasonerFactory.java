/*
 * Builds the reasoning connectable for a database once its options pass validation. Both create
 * and restore run validateOptions first and then construct a ConnectableReasoner that shares the
 * injected process manager and the optional reasoner factory. restore never reads the backup or
 * the stream, and because it delegates to create, options are checked twice on that path.
 * Validation rejects DL reasoning. It also rejects wildcard or reserved schema names when schema
 * versioning or Voicebox is on, and non-empty-term precomputation combined with schema versioning.
 */
package com.selrobex.drasator.reasoning;

import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.db.ConnectableFactory;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.process.KernelProcessManager;
import com.selrobex.drasator.reasoning.api.ReasoningType;
import com.selrobex.drasator.server.InvalidConfigurationException;
import com.selrobex.drasator.spi.annotations.Nullable;
import com.selrobex.drasator.util.backup.Backup;
import com.drasator.stark.IRI;

import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Multimap;
import shadow.com.google.inject.google.inject.Inject;
import shadow.com.google.inject.google.inject.Singleton;

/**
 * Creates the connectable in charge of reasoning.
 */
@Singleton
public final class ConnectableReasonerFactory implements ConnectableFactory<ConnectableReasoner> {
	
	/**
	 * Injected only when a binding exists, so it may stay null; it is handed unchanged to every
	 * reasoner this factory builds.
	 */
	@Inject(optional=true)
	@Nullable
	private ReasonerFactory mReasonerFactory;

	private final KernelProcessManager mProcessManager;
	
	@Inject
	public ConnectableReasonerFactory(KernelProcessManager theProcessManager) {
		mProcessManager = theProcessManager;
	}
	
	/**
	 * @see ConnectableFactory#create(ConnectableMetadata, Index)
	 */
	@Override
	public Optional<ConnectableReasoner> create(ConnectableMetadata theMetadata, final Index theIndex) {
		// Validation throws before anything is constructed, so invalid options never yield a
		// reasoner; on success the result is never an empty Optional.
		validateOptions(theMetadata.get(), theIndex);

		return Optional.of(new ConnectableReasoner(mReasonerFactory, mProcessManager, theIndex, theMetadata));
	}

	@Override
	public Optional<ConnectableReasoner> restore(ConnectableMetadata theMetadata, Index theIndex, Backup theBackup, PrintStream theStream) throws Exception {
		validateOptions(theMetadata.get(), theIndex);

		// The backup contents are not replayed here; the reasoner is rebuilt from the metadata
		// alone, exactly as for a new database.
		return create(theMetadata, theIndex);
	}

	/**
	 * @see ConnectableFactory#validateOptions(Metadata, Index)
	 */
	@Override
	public void validateOptions(final Metadata theOptions, final Index theIndex) throws IllegalArgumentException {
		ReasoningType aReasoningType = theOptions.get(ReasoningOptions.REASONING_TYPE);
		// Preconditions.checkArgument throws IllegalArgumentException with this message when the
		// check fails.
		Preconditions.checkArgument(aReasoningType != ReasoningType.DL,
			"Support for DL reasoning has been discontinued. Please select a different reasoning type.");

		boolean versioningEnabled = theOptions.get(ReasoningOptions.ENABLE_SCHEMA_VERSIONING);
		boolean voiceboxEnabled = theOptions.get(DatabaseOptions.VOICEBOX_ENABLED);

		// The schema checks below apply only when at least one of the two features is on; with
		// both off, wildcard schemas are accepted.
		if (versioningEnabled || voiceboxEnabled) {
			Multimap<String, IRI> schemaGraphs = ReasonerUtils.getSchemaGraphs(theOptions);
			List<Map.Entry<String, IRI>> invalidSchemas = schemaGraphs.entries().stream()
			                                                          .filter(e -> Contexts.isWildcard(e.getValue()))
			                                                          .collect(Collectors.toList());
			if (!invalidSchemas.isEmpty()) {
				// When both features are enabled, the message names schema versioning, e.g.
				// "Schema versioning cannot be enabled when schemas use wildcards: [...]".
				String option = versioningEnabled ? "Schema versioning" : "Voicebox";
				throw new InvalidConfigurationException(String.format(option + " cannot be enabled when schemas use wildcards: %s", invalidSchemas));
			}
			// check that schema name is not reserved
			if (schemaGraphs.containsKey("_voicebox_schema_")) {
				// Runs only after the wildcard check has passed, so a configuration failing both
				// reports the wildcard error.
				throw new InvalidConfigurationException("Schema name _voicebox_schema_ is reserved and cannot be added");
			}
		}

		// This conflict concerns versioning alone; Voicebox with precomputed non-empty terms
		// passes.
		if (versioningEnabled) {
			boolean precomputeNonEmptyTerms = theOptions.get(ReasoningOptions.PRECOMPUTE_NON_EMPTY_TERMS);
			if (precomputeNonEmptyTerms)
				throw new InvalidConfigurationException(String.format("Schema versioning cannot be enabled when %s is enabled",
						ReasoningOptions.PRECOMPUTE_NON_EMPTY_TERMS));

		}
	}
}

/*
 * Builds a stratified rulebase from rules stored in the schema graphs and gives it to each new
 * connection. The rulebase is built lazily, and is rebuilt only after the reasoner has been marked
 * dirty. openConnection calls getRules, which takes a double-checked lock on mDirty. Under that
 * lock it extracts SPARQL, OWL and SWRL rules in one read transaction under a timeout-bound cancel
 * check, preprocesses them into mRules, and only then clears the flag. Runtime failures while
 * building come back as an invalid-state connection instead of being thrown. The reasoner reports
 * itself consistent and exposes an empty schema knowledge base.
 */
package com.selrobex.drasator.reasoning.stride;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.impl.DefaultKnowledgeBase;
import com.selrobex.common.base.Duration;
import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.cancellation.TimeoutCancelCheck;
import com.selrobex.common.timer.Timer;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.eval.QueryDatasetTranslators;
import com.selrobex.drasator.process.KernelProcessManager;
import com.selrobex.drasator.process.ProcessMonitor;
import com.selrobex.drasator.process.ProcessType;
import com.selrobex.drasator.reasoning.AbstractReasoner;
import com.selrobex.drasator.reasoning.ReasonerConnection;
import com.selrobex.drasator.reasoning.ReasoningException;
import com.selrobex.drasator.reasoning.ReasoningOptions;
import com.selrobex.drasator.security.ShiroUtils;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;

import java.util.Collection;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * <p>
 * Reasoner over a database with a set of rules, extracted from a database.
 * </p>
 */
public class StrideReasoner extends AbstractReasoner {

	private static final Logger LOGGER = LoggerFactory.getLogger(StrideReasoner.class);
	/**
	 * A single empty knowledge base is shared by all instances and is what getSchema returns,
	 * since this reasoner keeps its rules in mRules.
	 */
	private static final KnowledgeBase EMPTY_KB = new DefaultKnowledgeBase(Options.empty());

    /**
     * Rules extracted from the schema graphs
     */
    private StratifiedRulebase mRules = null;

	/**
	 * Registers a monitor for each schema-reasoning run, so that the run is tracked under the
	 * database and user that triggered it.
	 */
	private final KernelProcessManager mProcessManager;

	public StrideReasoner(final KernelProcessManager theProcessManager,
	                      final Supplier<Metadata> theOptions,
	                      final String theSchema) {
		super(theOptions, theSchema);
		this.mProcessManager = theProcessManager;
	}

	@Override
	public boolean isConsistent() {
		// Always true, because this reasoner performs no consistency check.
		return true;
	}

	@Override
	public ReasonerConnection openConnection(IndexConnection mConnection) throws ReasoningException {
		try {
			// The first connection after markDirty pays for rule extraction, which reads through
			// this connection's index.
			StratifiedRulebase rules = getRules(mConnection);

			return new StrideConnection(rules, mOptions.get());
		}
		catch (RuntimeException e) {
			// Runtime exceptions from extraction or rulebase building are turned into a connection
			// that holds the error, so opening a connection does not throw. DrasatorException is
			// among them, since getRules declares no checked exception.
			return new InvalidStateReasonerConnection(e);
		}
	}

	private StratifiedRulebase getRules(IndexConnection mConnection) {
		// The unsynchronized check skips the lock once the rules are built. The second check
		// inside the lock stops a thread that was waiting from rebuilding what another thread just
		// built.
		if (mDirty) {
			synchronized (this) {
				if (mDirty) {
					Metadata options = mOptions.get();

					final String db = options.get(DatabaseOptions.NAME);

					Duration timeout = options.get(ReasoningOptions.SCHEMA_REASONING_TIMEOUT);

					// Try-with-resources closes the monitor even when extraction fails. In that
					// case mDirty stays true, so the next openConnection tries again.
					try(ProcessMonitor monitor = mProcessManager.createMonitor(ProcessType.SchemaReasoning, null, db, ShiroUtils.getAuthenticatedUsername())) {

						Timer timer = new Timer(ProcessType.SchemaReasoning + " for db " + db + " (schema " + getSchemaName() + ")");

						timer.setTimeout(timeout.getMillis());

						timer.start();

						// One cancel check is shared by rule extraction and rulebase building, so
						// both steps draw on the single SCHEMA_REASONING_TIMEOUT budget started
						// above.
						CancelCheck cancelCheck = new TimeoutCancelCheck(monitor, timer);

						Collection<Rule> rules = extractRules(mConnection, options, cancelCheck);

						LOGGER.info("Extracted {} rules for db {} (schema {}) in {}", rules.size(), db, getSchemaName(), timer.format());

						// The rulebase is built against the connection's mappings, and the same
						// cancel check is passed in as an option.
						mRules = Rulebase.stratified(mConnection.getMappings())
								.rules(rules)
								.option(RulebaseOptions.INTRODUCE_IDBS, true)
								.option(RulebaseOptions.ENFORCE_LINEAR, true)
								.option(RulebaseOptions.CANCEL_CHECK, cancelCheck)
								.build();

						LOGGER.info("Preprocessed {} rules for db {} (schema {}) in {}", rules.size(), db, getSchemaName(), timer.format());

						// The flag is cleared only after mRules has been assigned, so an exception
						// thrown earlier leaves the rebuild pending.
						mDirty = false;
					}
				}
			}
		}

		return mRules;
	}

	private Collection<Rule> extractRules(final IndexConnection mConnection,
	                                      final Metadata theOptions,
	                                      final CancelCheck theCancelCheck) throws DrasatorException {
		try {
			// The database's configured namespaces are handed to the rule parser.
			Collection<Namespace> ns = theOptions.get(DatabaseOptions.NAMESPACES);

			RuleParser parser = new RuleParser(ns);

			return IndexUtils.readInTx(mConnection, reader -> {

				// Schema graph IRIs are mapped to internal ids, and graphs that the mappings do
				// not include drop out. An empty array therefore means that none of the schema
				// graphs exist.
				final long[] graphs = translate(mSchemaGraphs, reader);

				if (graphs.length == 0) {
					LOGGER.info("Schema graphs don't exist in the database: {}", mSchemaGraphs);
					// Returns no rules instead of failing, so the rulebase is built from an empty
					// collection.
					return ImmutableList.of();
				}

				ImmutableList.Builder<Rule> rules = ImmutableList.builder();

				// SPARQL RULES
				rules.addAll(RuleExtractor.getSparqlRules(reader, parser, theCancelCheck, graphs));

				// OWL
				rules.addAll(RuleExtractor.getOwlRules(reader, theCancelCheck, graphs));

				// SWRL rules are read through the connection using the graph IRIs, not the reader
				// and ids, and without the cancel check.
				rules.addAll(RuleExtractor.getSwrlRules(mConnection, mSchemaGraphs));

				return rules.build();

			});
		}
		catch (IndexException e) {
			LOGGER.warn("Rule extraction failed", e);
			// Wraps index failures so that callers only see DrasatorException.
			throw new DrasatorException(e);
		}
	}


	/**
	 * Resolves the graph IRIs in the default scope against the reader's mappings and keeps only
	 * the included ids.
	 */
	private long[] translate(Collection<IRI> theGraphs, IndexReader theReader) {
		return QueryDatasetTranslators
			   .basic()
			   .translate(QueryDataset.of(theGraphs), QueryDataset.Scope.Default, theReader.getMappings())
			   .included;
	}

	@Override
	public KnowledgeBase getSchema() {
		return EMPTY_KB;
	}

	@Override
	public void close() {

	}

	@Override
	public synchronized void markDirty() {
		// Synchronized on the same monitor as getRules' rebuild, so marking dirty cannot
		// interleave with a rebuild's check-and-clear of mDirty.
		super.markDirty();
	}
}

/*
 * Routes recovery work for a resource id to the first held RecoveryContext that reports having
 * that id, searching the contexts in iteration order. The varargs constructors place the required
 * first context ahead of the rest in a concatenated view, and every constructor ends in the
 * two-argument one. Each lookup scans the contexts again. join, redo and undo throw
 * RecoveryContextException when no context claims the id, while the policy lookup falls back to a
 * default policy.
 */
package com.selrobex.tx.api.logging.recovery;

import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionData;

import java.util.Collections;
import java.util.Optional;

import shadow.com.google.common.google.common.base.Charsets;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;

/**
 * <p>Aggregates multiple instances of {@link RecoveryContext} and delegates the redo/undo operations
 * to the appropriate instances.</p>
 *
 */
public final class CompositeRecoveryContext implements RecoveryContext {
	/**
	 * Iterated afresh on every call; the Iterable constructors keep the given object, so later
	 * changes to that collection change which contexts are searched.
	 */
	private final Iterable<RecoveryContext> mRecoveryContexts;
	/**
	 * Returned only for ids no context claims; the constructors without a policy use MustRollback.
	 */
	private final RollbackFailurePolicy mDefaultFailurePolicy;

	/**
	 * theContext must not be null, and it is always searched first; an empty varargs array leaves
	 * it as the only context.
	 */
	public CompositeRecoveryContext(RecoveryContext theContext, RecoveryContext... theRecoveryContexts) {
		this(RollbackFailurePolicy.MustRollback, Iterables.concat(Collections.singleton(Preconditions.checkNotNull(theContext)),
		                                                          theRecoveryContexts.length == 0
		                                                                    ? Collections.emptyList()
		                                                                    : Lists.newArrayList(theRecoveryContexts)));
	}

	public CompositeRecoveryContext(RollbackFailurePolicy theDefaultFailurePolicy, RecoveryContext theContext, RecoveryContext... theRecoveryContexts) {
		this(theDefaultFailurePolicy, Iterables.concat(Collections.singleton(Preconditions.checkNotNull(theContext)),
		              theRecoveryContexts.length == 0 ? Collections.emptyList() : Lists.newArrayList(theRecoveryContexts)));
	}

	public CompositeRecoveryContext(Iterable<RecoveryContext> theRecoveryContexts) {
		this(RollbackFailurePolicy.MustRollback, theRecoveryContexts);
	}

	public CompositeRecoveryContext(RollbackFailurePolicy theDefaultFailurePolicy, Iterable<RecoveryContext> theRecoveryContexts) {
		mRecoveryContexts = theRecoveryContexts;
		mDefaultFailurePolicy = theDefaultFailurePolicy;
	}

	/**
	 * Returns the first match, so if two contexts hold the same id the earlier one always wins;
	 * null means no context holds it.
	 */
	private RecoveryContext get(byte[] theId) {
		for (RecoveryContext aContext : mRecoveryContexts) {
			if (aContext.hasResource(theId)) {
				return aContext;
			}
		}

		return null;
	}

	@Override
	public boolean hasResource(byte[] theId) {
		for (RecoveryContext aContext : mRecoveryContexts) {
			if (aContext.hasResource(theId)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public void join(byte[] theId, Transaction theTransaction) throws RecoveryContextException, IllegalTransactionStateException, FatalException, HeuristicRollbackException {
		Preconditions.checkNotNull(theId, "Cannot have a null id");
		Preconditions.checkNotNull(theTransaction, "Transaction cannot be null");
		RecoveryContext aContext = get(theId);

		if (aContext == null) {
			// The id bytes are decoded as UTF-8 only to build the message.
			throw new RecoveryContextException("Unknown resource with id: " + new String(theId, Charsets.UTF_8));
		}

		aContext.join(theId, theTransaction);
	}

	@Override
	public Optional<RollbackFailurePolicy> getRollbackPolicyForResource(byte[] theId) {
		Preconditions.checkNotNull(theId, "Cannot have a null id");
		RecoveryContext aContext = get(theId);

		// An unknown id yields the default policy instead of empty, but a matched context may
		// still return empty for it.
		return aContext == null ? Optional.of(mDefaultFailurePolicy) : aContext.getRollbackPolicyForResource(theId);
	}

	@Override
	public void redo(byte[] theId, Iterable<TransactionData> theChanges) throws RecoveryContextException {
		Preconditions.checkNotNull(theId, "Cannot have a null id");
		Preconditions.checkNotNull(theChanges, "Cannot have null changes");
		RecoveryContext aContext = get(theId);

		if (aContext == null) {
			throw new RecoveryContextException("Unknown resource with id: " + new String(theId, Charsets.UTF_8));
		}

		// The same id bytes are passed on, so the chosen context receives exactly the key it
		// matched in hasResource.
		aContext.redo(theId, theChanges);
	}

	@Override
	public void undo(byte[] theId, Iterable<TransactionData> theChanges) throws RecoveryContextException {
		Preconditions.checkNotNull(theId, "Cannot have a null id");
		Preconditions.checkNotNull(theChanges, "Cannot have null changes");
		RecoveryContext aContext = get(theId);

		if (aContext == null) {
			throw new RecoveryContextException("Unknown resource with id: " + new String(theId, Charsets.UTF_8));
		}

		aContext.undo(theId, theChanges);
	}
}

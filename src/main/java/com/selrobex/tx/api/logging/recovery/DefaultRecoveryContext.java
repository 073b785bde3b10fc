package com.selrobex.tx.api.logging.recovery;

import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.Transactional;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import shadow.com.google.common.google.common.base.Charsets;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;

/**
 * <p>A simple recovery context which can redo/undo changes using a provided {@link RecoveryAction} on
 * the enclosed resources.</p>
 * 
 * <p>If the first, redo, step is unable to determine the correct object mapping to perform the action, if
 * a {@link Transactional} instance has been registered previously under the id then it will be provided.</p>
 * 
 *
 */
public final class DefaultRecoveryContext implements RecoveryContext {
	/** The default policy **/
	private final RollbackFailurePolicy mDefaultPolicy;
	/** Any known resources **/
	private final ImmutableMap<ByteArray, Supplier<? extends Transactional>> mResources;
	/** Any custom rollback failure policies **/
	private final ImmutableMap<ByteArray, RollbackFailurePolicy> mRollbackPolicies;
	/** The redo actions **/
	private final ImmutableMap<ByteArray, RecoveryAction> mRedoActions;
	/** The undo actions **/
	private final ImmutableMap<ByteArray, RecoveryAction> mUndoActions;

	/**
	 * The maps are copied into immutable maps, so later calls on the builder do not change a built
	 * context.
	 */
	private DefaultRecoveryContext(RollbackFailurePolicy theDefaultPolicy,
	                               Map<ByteArray, Supplier<? extends Transactional>> theResources,
	                               Map<ByteArray, RollbackFailurePolicy> theRollbackPolicies,
	                               Map<ByteArray, RecoveryAction> theRedoActions,
	                               Map<ByteArray, RecoveryAction> theUndoActions) {
		mDefaultPolicy = theDefaultPolicy;
		mResources = ImmutableMap.copyOf(theResources);
		mRollbackPolicies = ImmutableMap.copyOf(theRollbackPolicies);
		mRedoActions = ImmutableMap.copyOf(theRedoActions);
		mUndoActions = ImmutableMap.copyOf(theUndoActions);
	}

	/**
	 * The supplier runs on every call, so join, redo and undo each get whatever it returns at that
	 * moment.
	 */
	private Transactional get(byte[] theId) throws RecoveryContextException {
		Supplier<? extends Transactional> aSupplier = mResources.get(new ByteArray(theId));

		if (aSupplier == null) {
			throw new RecoveryContextException("Unknown resource with id: " + new String(theId, Charsets.UTF_8));
		}

		return aSupplier.get();
	}

	@Override
	public boolean hasResource(byte[] theId) {
		return mResources.containsKey(new ByteArray(theId));
	}

	@Override
	public void join(byte[] theId, Transaction theTransaction) throws RecoveryContextException, IllegalTransactionStateException, FatalException, HeuristicRollbackException {
		Preconditions.checkNotNull(theId, "Cannot have a null id");
		Preconditions.checkNotNull(theTransaction, "Transaction cannot be null");

		try {
			get(theId).join(theTransaction);
		} catch (ResourceTransactionException e) {
			// Only ResourceTransactionException is wrapped. The other declared exceptions from
			// join pass through unchanged.
			throw new RecoveryContextException("There was a resource specific error while joining the transaction", e);
		}
	}

	@Override
	public Optional<RollbackFailurePolicy> getRollbackPolicyForResource(byte[] theId) {
		Preconditions.checkNotNull(theId, "Cannot have a null id");
		// The lookup is done only to test whether the id is registered, but it still invokes the
		// resource's supplier.
		try {
			get(theId);
		} catch (RecoveryContextException e) {
			return Optional.empty();
		}

		// A resource added without its own policy falls back to the policy set on the builder.
		RollbackFailurePolicy aPolicy = mRollbackPolicies.get(new ByteArray(theId));

		return Optional.of(aPolicy == null ? mDefaultPolicy : aPolicy);
	}

	@Override
	public void redo(byte[] theId, Iterable<TransactionData> theChanges) throws RecoveryContextException {
		Preconditions.checkNotNull(theId, "Cannot have a null id");
		Preconditions.checkNotNull(theChanges, "Cannot have null changes");
		Transactional aObj = get(theId);

		RecoveryAction aRedoAction = mRedoActions.get(new ByteArray(theId));

		if (aRedoAction == null) {
			throw new RecoveryContextException("Cannot undo changes, there is no known way to perform the action for the given resource");
		}

		// Changes are applied in the order given. The first failure, including any Error, stops
		// the loop, and changes already applied stay applied.
		for (TransactionData aData : theChanges) {
			try {
				aRedoAction.execute(aObj, aData);
			} catch (Throwable e) {
				throw new RecoveryContextException("Failed to redo action", e);
			}
		}
	}

	@Override
	public void undo(byte[] theId, Iterable<TransactionData> theChanges) throws RecoveryContextException {
		Preconditions.checkNotNull(theId, "Cannot have a null id");
		Preconditions.checkNotNull(theChanges, "Cannot have null changes");
		Transactional aObj = get(theId);

		RecoveryAction anUndoAction = mUndoActions.get(new ByteArray(theId));

		if (anUndoAction == null) {
			throw new RecoveryContextException("Cannot undo changes, there is no known way to perform the undo for the given resource");
		}

		// The changes are copied into a list and reversed, so they are undone newest first:
		// changes A, B, C are undone as C, B, A. The whole iterable is read before any action
		// runs.
		for (TransactionData aData : Lists.reverse(Lists.newArrayList(theChanges))) {
			try {
				anUndoAction.execute(aObj, aData);
			} catch (Throwable e) {
				throw new RecoveryContextException("Failed to redo action", e);
			}
		}
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * A single shared instance that accepts any resource and data and does nothing.
	 */
	private final static RecoveryAction NoOpAction = (theResource, theData) -> {};

	/**
	 * Get a no-op recovery action
	 * @return the recovery action
	 */
	public static RecoveryAction noOp() {
		return NoOpAction;
	}

	/**
	 * <p>Used to actually apply recovery actions to an instance of a {@link Transactional} object.</p>
	 * 
	 *
	 */
	public interface RecoveryAction {

		/**
		 * Applies the changes represented in the {@link TransactionData} to an instance of {@code theResource}. It is
		 * assumed that the resource is currently associated with the transaction represented in the data.
		 * @param theResource the resource
		 * @param theData the data to apply
		 */
		void execute(Transactional theResource, TransactionData theData) throws ResourceTransactionException;
	}

	/**
	 * Adding the same id again replaces its resource and actions. A custom policy from the earlier
	 * call stays unless a new non-null policy replaces it.
	 */
	public static class Builder {
		/** The default policy **/
		private RollbackFailurePolicy mPolicy = RollbackFailurePolicy.MustRollback;
		/** Any known resources **/
		private final Map<ByteArray, Supplier<? extends Transactional>> mResources = Maps.newHashMap();
		/** Any custom rollback failure policies **/
		private final Map<ByteArray, RollbackFailurePolicy> mRollbackPolicies = Maps.newHashMap();
		/** The redo actions **/
		private final Map<ByteArray, RecoveryAction> mRedoActions = Maps.newHashMap();
		/** The undo actions **/
		private final Map<ByteArray, RecoveryAction> mUndoActions = Maps.newHashMap();

		/**
		 * If this is never called, the default is MustRollback.
		 */
		public Builder rollbackFailurePolicy(RollbackFailurePolicy theRollbackFailurePolicy) {
		    Preconditions.checkNotNull(theRollbackFailurePolicy);
		    mPolicy = theRollbackFailurePolicy;
		    return this;
		}

		/**
		 * Add a resource, providing the redo and undo actions
		 * @param theId the name
		 * @param theResource the resource supplier
		 * @param theRedo the redo step
		 * @param theUndo the undo step
		 * @return this builder
		 */
		public Builder addResource(byte[] theId,
		                           Supplier<? extends Transactional> theResource,
		                           RecoveryAction theRedo,
		                           RecoveryAction theUndo) {
			// A null policy means the resource uses the builder's default policy.
			return addResource(theId, theResource, theRedo, theUndo, null);
		}

		/**
		 * Add a resource, providing the redo and undo actions and a custom failure policy, i.e. how to deal with actions
		 * failing to rollback to the expected state.
		 * @param theId the name
		 * @param theResource the resource supplier
		 * @param theRedo the redo step
		 * @param theUndo the undo step
		 * @param thePolicy the rollback policy
		 * @return this builder
		 */
		public Builder addResource(byte[] theId,
		                           Supplier<? extends Transactional> theResource,
		                           RecoveryAction theRedo,
		                           RecoveryAction theUndo,
		                           RollbackFailurePolicy thePolicy) {
			Preconditions.checkNotNull(theId);
			Preconditions.checkNotNull(theResource);
			Preconditions.checkNotNull(theRedo);
			Preconditions.checkNotNull(theUndo);

			// Keys compare by content, so two separate arrays holding the same bytes name the same
			// resource.
			ByteArray aId = new ByteArray(theId);

			mResources.put(aId, theResource);
			mUndoActions.put(aId, theUndo);
			mRedoActions.put(aId, theRedo);

			if (thePolicy != null) {
				mRollbackPolicies.put(aId, thePolicy);
			}

			return this;
		}

		/**
		 * Build a new recovery context instance
		 * @return the context
		 */
		public RecoveryContext build() {
			// Each call takes a snapshot, so the builder can keep being used afterwards without
			// affecting contexts already built.
			return new DefaultRecoveryContext(mPolicy, mResources, mRollbackPolicies, mRedoActions, mUndoActions);
		}
	}

	/**
	 * Gives byte arrays value equality so they can serve as map keys. The array is held, not
	 * copied, so its contents must not change while it is a key. Otherwise its hash changes and
	 * lookups by equal bytes stop finding it.
	 */
	private static final class ByteArray {
		private final byte[] mArray;

		ByteArray(byte[] theArray) {
			mArray = theArray;
		}

		/**
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return String.format("Context(%s)", new String(mArray));
		}

		@Override
		public boolean equals(Object theObj) {
			if (theObj == null) {
				return false;
			}
			else if (theObj == this) {
				return true;
			}
			else if (theObj instanceof ByteArray) {
				return Arrays.equals(mArray, ((ByteArray) theObj).mArray);
			}
			else {
				return false;
			}
		}

		@Override
		public int hashCode() {
			// Content-based hash, consistent with equals.
			return Arrays.hashCode(mArray);
		}
	}
}

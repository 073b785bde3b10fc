/*
 * Drives recovery of the master transactions recorded in a Log against the resources held by a
 * RecoveryContext. A RecoveryBuilder holds the two failure policies and creates a new Recovery for
 * each call. That Recovery runs either recover(), which visits only the transactions Logs reports
 * as recoverable, or replay(), which acts on every complete transaction. Each transaction gets its
 * own recovery transaction from a new DefaultTransactionManager. Resources join it through the
 * context, which applies redo or undo with the changes logged on each branch. Errors are collected
 * per transaction rather than thrown, so one failure never stops the loop, and both maps end up in
 * a RecoveryResult.
 */
package com.selrobex.tx.api.logging.recovery;

import com.selrobex.common.base.Streams;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicMixedException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.impl.DefaultTransactionManager;
import com.selrobex.tx.api.impl.DefaultTransactionStatus;
import com.selrobex.tx.api.logging.Log;
import com.selrobex.tx.api.logging.Logs;
import com.selrobex.tx.api.logging.impl.TxLogs;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;

/**
 * <p>A convenience class intended to be used to enable easy recovery from a failed transaction</p>
 *
 * <p>There are two possible recovery modes, 'recover' and 'replay'</p>
 *
 * <ul>
 *     <li>Recover - Recovery attempts to ensure the resources are in a valid state according to the knowledge that can be garnered
 *     from the log.  Attempt invoking commit or rollback as needed using the information supplied in the Log to recover the
 *     state of the resources.</li>
 *     <li>Replay - Recovery simply replays all known complete transactions in the Log.</li>
 * </ul>
 */
public final class Recovery {


    private static final Logger LOGGER = LoggerFactory.getLogger(Recovery.class);

    /**
     * The Log used as the input to recovery.  If using Recover semantics it should be full log from which you wish
     * to recover, in the case of Replay semantics the log should at least contain all the messages you wish to replay
     */
    private final Log mLog;

    /**
     * The context holding the Transactional resources affected by any Transactions in the Log during the recovery process
     */
    private final RecoveryContext mContext;

    /**
     * The commit failure policy used to determine if the recovery process should attempt to roll changes forward where possible
     * or not.
     */
    private final CommitFailurePolicy mCommitFailurePolicy;

    /**
     * A rollback failure policy to use in the case of resources not having an explicitly defined rollback failure policy
     */
    private final RollbackFailurePolicy mRollbackFailurePolicy;

    /**
     * The policies are not null-checked. A null commit policy behaves like any policy other than
     * RetryCommit. A null rollback default means branches whose resource has no policy of its own
     * never count as dirty.
     */
    private Recovery(Log theLog, RecoveryContext theContext, CommitFailurePolicy theCommitFailurePolicy, RollbackFailurePolicy theRollbackFailurePolicy) {
        Preconditions.checkNotNull(theLog, "Cannot recover from a null transaction log");
        Preconditions.checkNotNull(theContext, "Cannot recover without a RecoveryContext");

        mLog = theLog;
        mContext = theContext;
        mCommitFailurePolicy = theCommitFailurePolicy;
        mRollbackFailurePolicy = theRollbackFailurePolicy;
    }

    /**
     * In recover mode, a transaction whose commit was initiated goes to recoverFailedCommit. Any
     * other goes to recoverFailedRollback and is reported as Rolledback when that returns. A
     * RecoveryException supplies its own error. Any other exception, such as a branch id missing
     * from the log, becomes a fatal error for that transaction, and the loop continues with the
     * next one.
     */
    private RecoveryResult recover() {

        final LinkedHashMap<Log.MasterTx, RecoveryError> aUnrecovered = Maps.newLinkedHashMap();
        final LinkedHashMap<Log.MasterTx, RecoverySuccess> aRecovered = Maps.newLinkedHashMap();
        // Holds the last recoverable transaction visited, whether it failed or not; it stays null
        // when nothing is recoverable.
        Log.MasterTx lastLog = null;
        for (final Log.MasterTx aTx : Logs.getRecoverableTransactions(mLog)) {
            lastLog = aTx;
            try {
                final RecoverySuccess aSuccess;
                if (aTx.isCommitInitiated()) {
                    aSuccess = recoverFailedCommit(aTx);
                }
                else {
                    recoverFailedRollback(aTx);

                    aSuccess = RecoverySuccess.Rolledback;
                }

                aRecovered.put(aTx, aSuccess);
            } catch (RecoveryException e) {
                LOGGER.error("There was an error while recovering a transaction requiring that the transaction be manually recovered.", e);
                aUnrecovered.put(aTx, e.getError());
            } catch (Exception e) {
                LOGGER.error("There was an unchecked exception while recovering a transaction.", e);
                aUnrecovered.put(aTx, RecoveryError.fatal("There was an unexpected exception thrown during recovery, could require manual recovery of the resources involved"));
            }
        }

        // A single failure is enough to return a failure result, which still carries the successes
        // recorded so far in log order.
        if (aUnrecovered.isEmpty()) {
            return RecoveryResult.recoverySuccessful(aRecovered, lastLog);
        }
        else {
            return RecoveryResult.recoveryFailure(aRecovered, aUnrecovered, mLog);
        }
    }

    /**
     * Replay mode walks every transaction in the log but acts only on complete ones. Incomplete
     * transactions are recorded neither as recovered nor as failed. Error handling is the same as
     * in recover().
     */
    private RecoveryResult replay() {
        final LinkedHashMap<Log.MasterTx, RecoveryError> aUnrecovered = Maps.newLinkedHashMap();
        final LinkedHashMap<Log.MasterTx, RecoverySuccess> aRecovered = Maps.newLinkedHashMap();
        // Unlike recover(), this ends as the last transaction in the whole log, even an incomplete
        // one, so it marks how far the log was read.
        Log.MasterTx lastLog = null;

        for (final Log.MasterTx aTx : mLog) {
            lastLog = aTx;
            try {
                if (aTx.isComplete()) {

                    final RecoverySuccess aSuccess;

                    aSuccess = recoverCompleteCommit(aTx);

                    aRecovered.put(aTx, aSuccess);
                }
            } catch (RecoveryException e) {
                LOGGER.error("There was an error while recovering a transaction requiring that the transaction be manually recovered.", e);
                aUnrecovered.put(aTx, e.getError());
            } catch (Exception e) {
                LOGGER.error("There was an unchecked exception while recovering a transaction.", e);
                aUnrecovered.put(aTx, RecoveryError.fatal("There was an unexpected exception thrown during recovery, could require manual recovery of the resources involved"));
            }
        }

        LOGGER.trace("Last replayed log message: {}", lastLog);

        if (aUnrecovered.isEmpty()) {
            return RecoveryResult.recoverySuccessful(aRecovered, lastLog);
        }
        else {
            return RecoveryResult.recoveryFailure(aRecovered, aUnrecovered, mLog);
        }
    }

    /**
     * Re-applies a completed transaction. Each branch whose resource the context holds is joined
     * to one new transaction and given its logged changes through redo, then everything is
     * committed. Branches for resources missing from the context are skipped silently. If the
     * context holds none of them, the commit is empty and Committed is still reported.
     */
    private RecoverySuccess recoverCompleteCommit(Log.MasterTx theTx) throws RecoveryException {

        final DefaultTransactionManager aTxMgr = new DefaultTransactionManager(TxLogs.noOp(), DefaultTransactionStatus.FACTORY);
        // A logged id is reused for the replayed transaction; without one, the manager supplies a
        // new transaction.
        final Transaction aTx = theTx.getId() == null ? aTxMgr.getTransaction(CancelCheck.DUMMY) : aTxMgr.create(theTx.getId(), true, CancelCheck.DUMMY);

        try {
            aTx.begin();

            Streams.forEachChecked(branches(theTx), aBranchTx -> {
                if (mContext.hasResource(aBranchTx.getResourceId())) {
                    mContext.join(aBranchTx.getResourceId(), aTx);
                    mContext.redo(aBranchTx.getResourceId(), aBranchTx.getChanges());
                }
            });

            aTx.commit();

            return RecoverySuccess.Committed;
        } catch (FatalException e) {
            forceRollback(aTx);
            throw new RecoveryException(RecoveryError.context(String.format("There was a fatal error while attempting the recovery transaction.  Recovery cannot be re-attempted and must be resolved manually.  The error message was: %s", e.getMessage())), e);
        } catch (HeuristicRollbackException e) {
            throw new RecoveryException(RecoveryError.noRecovery(String.format("There was an error while attempting the recovery transaction and the entire recovery transaction was rolled back.  Recovery can safely be re-attempted. The error message was: %s", e.getMessage())), e);
        } catch (IllegalTransactionStateException e) {
            forceRollback(aTx);
            throw new RecoveryException(RecoveryError.illegal(String.format("The recovery transaction fell into an invalid state and was not attempted. The Transaction was rolled back and can safely be re-attempted. The error message was: %s", e.getMessage())), e);
        } catch (HeuristicMixedException e) {
            throw new RecoveryException(RecoveryError.mixed(String.format("The recovery transaction produced mixed results leaving the state of the Transactional resources still in-doubt requiring manual resolution for recovery. The error message was: %s", e.getMessage())), e);
        } catch (Throwable e) {
            forceRollback(aTx);
            throw new RecoveryException(RecoveryError.context(String.format("The recovery transaction potentially produced mixed results leaving the state of the Transactional resources still in-doubt requiring manual resolution for recovery. The error message was: %s", e.getMessage())), e);
        }
    }

    /**
     * Handles a transaction whose commit was never initiated. Only branches that the rollback
     * policy marks MustRollback need action. If there are none, the method returns without opening
     * a transaction, and the caller reports Rolledback. Otherwise each such branch is joined to
     * one new transaction, its logged changes are undone, and the transaction is committed.
     */
    private void recoverFailedRollback(Log.MasterTx theTx) throws RecoveryException {
        final boolean isDirtyWithoutRollback;
        try {
            // Evaluating the predicate asks the context for each resource's policy and resolves
            // each branch entry from the log. Any failure here aborts before anything is joined.
            isDirtyWithoutRollback = branches(theTx).anyMatch(BRANCH_DIRTY_WITHOUT_ROLLBACK);
        } catch (Exception e) {
            throw new RecoveryException(RecoveryError.fatal("Could not determine the rollback status of one or more branch transactions, could not recover.  No action was taken and the state of participating resources remains unchanged.  Please examine the recovery context and re-try."));
        }

        if (!isDirtyWithoutRollback) {
            return;
        }

        final DefaultTransactionManager aTxMgr = new DefaultTransactionManager(TxLogs.noOp(), DefaultTransactionStatus.FACTORY);
        final Transaction aTx = aTxMgr.getTransaction(CancelCheck.DUMMY);

        try {
            aTx.begin();

            for (final Log.BranchTx aBranchTx : (Iterable<Log.BranchTx>) branches(theTx).filter(BRANCH_DIRTY_WITHOUT_ROLLBACK)::iterator) {
                mContext.join(aBranchTx.getResourceId(), aTx);
                // A dirty branch without logged changes cannot be undone, so the recovery
                // transaction is rolled back before the fatal error is raised.
                if (Iterables.isEmpty(aBranchTx.getChanges())) {
                    forceRollback(aTx);
                    throw new RecoveryException(RecoveryError.fatal("Resource required full rollback to recover the rollback failure, but the changes were not logged, and the resource is marked as dirty without a rollback.  Manual recovery is required"));
                }

                mContext.undo(aBranchTx.getResourceId(), aBranchTx.getChanges());
            }

            aTx.commit();
        } catch (FatalException e) {
            throw new RecoveryException(RecoveryError.fatal(String.format("There was a fatal error while attempting the recovery transaction.  Recovery cannot be re-attempted and must be resolved manually.  The error message was: %s", e.getMessage())), e);
        } catch (HeuristicRollbackException e) {
            throw new RecoveryException(RecoveryError.noRecovery(String.format("There was an error while attempting the recovery transaction and the entire recovery transaction was rolled back.  Recovery can safely be re-attempted. The error message was: %s", e.getMessage())), e);
        } catch (IllegalTransactionStateException e) {
            forceRollback(aTx);
            throw new RecoveryException(RecoveryError.illegal(String.format("The recovery transaction fell into an invalid state and was not attempted. The Transaction was rolled back and can safely be re-attempted. The error message was: %s", e.getMessage())), e);
        } catch (HeuristicMixedException e) {
            throw new RecoveryException(RecoveryError.mixed(String.format("The recovery transaction produced mixed results leaving the state of the Transactional resources still in-doubt requiring manual resolution for recovery. The error message was: %s", e.getMessage())), e);
        } catch (RecoveryContextException e) {
            forceRollback(aTx);
            throw new RecoveryException(RecoveryError.context(String.format("The recovery transaction produced mixed results leaving the state of the Transactional resources still in-doubt requiring manual resolution for recovery. The error message was: %s", e.getMessage())), e);
        }

    }

    /**
     * Handles a transaction whose commit was initiated. When the master was prepared, or every
     * branch logged all its changes, there is enough to act on. RetryCommit redoes each
     * uncommitted branch and commits. Other policies undo committed branches and dirty uncommitted
     * ones. Without full information, a rolled-back master needs nothing, and any other case fails
     * if some branch is still dirty.
     */
    private RecoverySuccess recoverFailedCommit(Log.MasterTx theTx) throws RecoveryException {

        final DefaultTransactionManager aTxMgr = new DefaultTransactionManager(TxLogs.noOp(), DefaultTransactionStatus.FACTORY);

        if (theTx.isPrepared() || branches(theTx).allMatch(HAS_ALL_CHANGES)) {
            // Both flags are computed before begin() and outside the try. A failure here therefore
            // reaches recover() as an unchecked exception and becomes a fatal error.
            final boolean isAnyCommitted = branches(theTx).anyMatch(BRANCH_COMMITTED);
            final boolean isDirtyWithoutRollback = branches(theTx).anyMatch(BRANCH_DIRTY_WITHOUT_ROLLBACK);


            final Transaction aTx = aTxMgr.getTransaction(CancelCheck.DUMMY);

            try {
                aTx.begin();

                // RetryCommit ignores the dirty flag. Branches already committed are left alone,
                // and the rest are rolled forward with redo.
                if (mCommitFailurePolicy == CommitFailurePolicy.RetryCommit) {

                    for (final Log.BranchTx aBranchTx : (Iterable<Log.BranchTx>) branches(theTx).filter(BRANCH_COMMITTED.negate())::iterator) {
                        mContext.join(aBranchTx.getResourceId(), aTx);
                        mContext.redo(aBranchTx.getResourceId(), aBranchTx.getChanges());
                    }

                    aTx.commit();

                    return RecoverySuccess.Committed;
                }
                else if (isAnyCommitted || isDirtyWithoutRollback) {

                    for (final Log.BranchTx aBranchTx : (Iterable<Log.BranchTx>) branches(theTx).filter(BRANCH_COMMITTED)::iterator) {
                        mContext.join(aBranchTx.getResourceId(), aTx);
                        mContext.undo(aBranchTx.getResourceId(), aBranchTx.getChanges());
                    }

                    // Excluding committed branches stops a branch that is both committed and dirty
                    // from being undone a second time.
                    for (final Log.BranchTx aBranchTx : (Iterable<Log.BranchTx>) branches(theTx).filter(BRANCH_DIRTY_WITHOUT_ROLLBACK.and(BRANCH_COMMITTED.negate()))::iterator) {
                        mContext.join(aBranchTx.getResourceId(), aTx);
                        mContext.undo(aBranchTx.getResourceId(), aBranchTx.getChanges());
                    }

                    aTx.commit();
                    return RecoverySuccess.Rolledback;
                }

                // Nothing was committed and nothing is dirty, so there is nothing to undo
                return RecoverySuccess.Rolledback;
            } catch (FatalException e) {
                forceRollback(aTx);
                throw new RecoveryException(RecoveryError.context(String.format("There was a fatal error while attempting the recovery transaction.  Recovery cannot be re-attempted and must be resolved manually.  The error message was: %s", e.getMessage())), e);
            } catch (HeuristicRollbackException e) {
                throw new RecoveryException(RecoveryError.noRecovery(String.format("There was an error while attempting the recovery transaction and the entire recovery transaction was rolled back.  Recovery can safely be re-attempted. The error message was: %s", e.getMessage())), e);
            } catch (IllegalTransactionStateException e) {
                forceRollback(aTx);
                throw new RecoveryException(RecoveryError.illegal(String.format("The recovery transaction fell into an invalid state and was not attempted. The Transaction was rolled back and can safely be re-attempted. The error message was: %s", e.getMessage())), e);
            } catch (HeuristicMixedException e) {
                throw new RecoveryException(RecoveryError.mixed(String.format("The recovery transaction produced mixed results leaving the state of the Transactional resources still in-doubt requiring manual resolution for recovery. The error message was: %s", e.getMessage())), e);
            } catch (Throwable e) {
                forceRollback(aTx);
                throw new RecoveryException(RecoveryError.context(String.format("The recovery transaction potentially produced mixed results leaving the state of the Transactional resources still in-doubt requiring manual resolution for recovery. The error message was: %s", e.getMessage())), e);
            }
        }
        else if (theTx.isRolledBack()) {

            return RecoverySuccess.Rolledback;
        }
        else {
            // Collects one message for each branch that is not rolled back but must be. A branch
            // whose policy lookup throws also gets a message. Clean or already rolled-back
            // branches add nothing, and if there are no messages the transaction is reported as
            // Rolledback.
            final List<String> aErrors = Lists.newArrayList();

            branches(theTx).forEach(aBranchTx -> {
                try {
                    if (!aBranchTx.isRolledBack() && BRANCH_DIRTY_WITHOUT_ROLLBACK.test(aBranchTx)) {
                        aErrors.add(String.format("The branch transaction <%s> was not rolled back, and the transaction policy identifies it as dirty without rollback.  Sufficient information does not exist in the transaction log to recover the state of the resource, manual resolution is required.", aBranchTx.getTxId()));
                    }
                } catch (Throwable e) {
                    aErrors.add(String.format("The branch transaction <%s> was not rolled back, and the transaction policy could not be determined.  Sufficient information does not exist in the transaction log to recover the state of the resource, manual resolution is required.", aBranchTx.getTxId()));
                }
            });

            if (!aErrors.isEmpty()) {
                throw new RecoveryException(RecoveryError.fatal(String.format("The transaction <%s> was found to be in need of recovery.  A commit was initiated but neither prepare or rollback was successful.  The following errors were found in the branch transactions:\n%s", theTx.getTxId(), Joiner.on("\n").join(aErrors))));
            }
            else {

                return RecoverySuccess.Rolledback;
            }
        }

    }

    private boolean allPrepared(Log.MasterTx theTx) {
        return branches(theTx).allMatch(Log.Tx::isPrepared);
    }


    /**
     * Resolves the branch ids of a master into their BranchTx entries in the same log. A branch id
     * absent from the log makes Optional.get throw NoSuchElementException. A stream can be
     * consumed only once, so callers ask for a new one for each check.
     */
    private Stream<Log.BranchTx> branches(Log.MasterTx theTx) {
        return theTx.getBranches().stream()
                .map(theId -> (Log.BranchTx)mLog.get(theId.longValue()).get());
    }

    /**
     * If the rollback itself fails, the fatal RecoveryException from here propagates in place of
     * the error the caller was about to throw.
     */
    private void forceRollback(Transaction theTx) throws RecoveryException {
        try {
            theTx.rollback();
        } catch (IllegalTransactionStateException | FatalException e1) {
            throw new RecoveryException(RecoveryError.fatal(String.format("There was a fatal error while attempting the recovery transaction.  Recovery cannot be re-attempted and must be resolved manually.  The error message was: %s", e1.getMessage())), e1);
        }
    }

    private static final Predicate<Log.BranchTx> BRANCH_COMMITTED = Log.Tx::isCommitted;
    private static final Predicate<Log.BranchTx> BRANCH_ROLLEDBACK = Log.Tx::isRolledBack;
    private static final Predicate<Log.BranchTx> BRANCH_PREPARED = Log.Tx::isPrepared;
    /**
     * An instance field rather than a static one, because it reads mContext and
     * mRollbackFailurePolicy each time it is tested. A resource's own rollback policy takes
     * precedence, and the default applies only when the context has none for that resource.
     */
    private final Predicate<Log.BranchTx> BRANCH_DIRTY_WITHOUT_ROLLBACK = new Predicate<Log.BranchTx>() {
        @Override
        public boolean test(Log.BranchTx theBranchTx) {
            return mContext.getRollbackPolicyForResource(theBranchTx.getResourceId()).orElse(mRollbackFailurePolicy) == RollbackFailurePolicy.MustRollback;
        }
    };

    private final Predicate<Log.BranchTx> HAS_ALL_CHANGES = Log.BranchTx::hasAllChanges;



    /**
     * Starts a builder whose defaults are RollbackCommit and MustRollback.
     */
    public static RecoveryBuilder initiate() {
        return new RecoveryBuilder();
    }

    /**
     * The builder can be reused. Each recover or replay call builds a separate Recovery from the
     * current policies, so changing a policy affects only later calls.
     */
    public static final class RecoveryBuilder {
        private CommitFailurePolicy mCommitFailurePolicy = CommitFailurePolicy.RollbackCommit;
        private RollbackFailurePolicy mRollbackFailurePolicy = RollbackFailurePolicy.MustRollback;

        public RecoveryBuilder withCommitFailurePolicy(CommitFailurePolicy thePolicy) {
            mCommitFailurePolicy = thePolicy;
            return this;
        }

        public RecoveryBuilder withRollbackFailurePoliciy(RollbackFailurePolicy thePolicy) {
            mRollbackFailurePolicy = thePolicy;
            return this;
        }

        public RecoveryResult recover(Log theLog, RecoveryContext theContext) {
            return new Recovery(theLog, theContext, mCommitFailurePolicy, mRollbackFailurePolicy).recover();
        }

        public RecoveryResult replay(Log theLog, RecoveryContext theContext) {
            return new Recovery(theLog, theContext, mCommitFailurePolicy, mRollbackFailurePolicy).replay();
        }
    }
}

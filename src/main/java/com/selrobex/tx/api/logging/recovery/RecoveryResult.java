/*
 * Holds the outcome of one recover or replay run: successes and errors keyed by master
 * transaction, the last transaction visited, and a log of what is left to recover. Only the two
 * factory methods create it. A successful result therefore always has no errors and an empty log.
 * A failed one has the input log filtered down to the failed transactions and no last-seen
 * transaction.
 */
package com.selrobex.tx.api.logging.recovery;

import com.selrobex.tx.api.logging.Log;
import com.selrobex.tx.api.logging.Logs;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Maps;

public final class RecoveryResult {

    private final Map<Log.MasterTx, RecoveryError> mFailures;
    private final Map<Log.MasterTx, RecoverySuccess> mSuccess;
    private final Log.MasterTx mLastSeenTxn;

    /**
     * Empty on success; on failure, the input log filtered to the transactions that failed.
     */
    private final Log mUnrecovered;

    private RecoveryResult(final Map<Log.MasterTx, RecoverySuccess> theSuccess, final Map<Log.MasterTx, RecoveryError> theErrors, final Log theUnrecoveredLog, final Log.MasterTx lastSeenTxn) {

        mLastSeenTxn = lastSeenTxn;
        Preconditions.checkNotNull(theSuccess);
        Preconditions.checkNotNull(theErrors);
        Preconditions.checkNotNull(theUnrecoveredLog);
        mSuccess = theSuccess;
        mFailures = theErrors;
        mUnrecovered = theUnrecoveredLog;
    }

    public Optional<Log.MasterTx> getLastSeenTx() {
        return Optional.ofNullable(mLastSeenTxn);
    }

    /**
     * A linear scan comparing each key's id with theId. The first match in map iteration order
     * wins, and an id with no recorded success gives empty.
     */
    public Optional<RecoverySuccess> getSuccess(UUID theId) {
        for (Map.Entry<Log.MasterTx, RecoverySuccess> aEntry : mSuccess.entrySet()) {
            if (aEntry.getKey().getId().equals(theId)) {
                return Optional.of(aEntry.getValue());
            }
        }

        return Optional.empty();
    }

    public boolean isSuccess() {
        return mFailures.isEmpty();
    }

    public Log getLog() {
        return mUnrecovered;
    }

    /**
     * Same scan as getSuccess, but over the failures.
     */
    public Optional<RecoveryError> getCause(final UUID theId) {
        for (Map.Entry<Log.MasterTx, RecoveryError> aEntry : mFailures.entrySet()) {
            if (aEntry.getKey().getId().equals(theId)) {
                return Optional.of(aEntry.getValue());
            }
        }

        return Optional.empty();
    }

    static RecoveryResult recoverySuccessful(final Map<Log.MasterTx, RecoverySuccess> theSuccess, Log.MasterTx lastObservedTxn) {
        return new RecoveryResult(theSuccess, Maps.<Log.MasterTx, RecoveryError>newHashMap(), Logs.empty(), lastObservedTxn);
    }

    /**
     * lastSeenTxn is passed as null here, so getLastSeenTx is empty for every failed run.
     */
    static RecoveryResult recoveryFailure(final Map<Log.MasterTx, RecoverySuccess> theSuccess, final Map<Log.MasterTx, RecoveryError> theFailures, final Log theLog) {

        return new RecoveryResult(theSuccess, theFailures, theLog.filter(theMasterTx -> {
            return theFailures.keySet().contains(theMasterTx);
        }), null);
    }

}

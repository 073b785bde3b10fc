/*
 * Writes to one of two navigable disk logs at a time and switches to the other whenever the log
 * being written reports a rotation. The most recent records therefore span at most the current log
 * and the one written before it. The first log is wrapped by the parent class, which initializes
 * it, while the second is only initialized when it first becomes current. Append and flush both
 * detect rotation, then call switchLoggers and init on the new current log. Range reads put a
 * single header in front of data from the previous log followed by data from the current log.
 */
package com.selrobex.tx.api.logging.impl.navigable;

import com.selrobex.tx.api.logging.TxLogRecord;

import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;

/**
 * <p>Combines two instances of the {@link NavigableDiskTxLog}. Always starts writing in the first log file.
 * When its threshold is reached, it opens the second log file and flip-flops
 * between the two as the append threshold reached, ensuring only one is being written to.
 * </p>
 */
public final class CombinedNavigableDiskTxLog extends SingleNavigableDiskTxLog {

    private static final Logger LOGGER = LoggerFactory.getLogger(CombinedNavigableDiskTxLog.class);

    /**
     * The log receiving appends; it starts as the first log and alternates with each switch.
     */
    private NavigableDiskTxLog mCurrentLog;

    /**
     * The log not being written, i.e. the one written before the last switch; it starts as the
     * second log, and range reads consult it for transactions missing from the current log.
     */
    private NavigableDiskTxLog mNextLog;

    private final NavigableDiskTxLog mSecondTransactionLog;

    /**
     * Number of switches; the current log is the second one exactly when this count is odd.
     */
    private final AtomicInteger mRotatedCount = new AtomicInteger(0);

    public CombinedNavigableDiskTxLog(NavigableDiskTxLog theFirstTxLog, NavigableDiskTxLog theSecondTxLog) throws IOException {
        super(theFirstTxLog, true);
        mCurrentLog = theFirstTxLog;
        mSecondTransactionLog = mNextLog = theSecondTxLog;
    }

    /**
     * Appends the record to the current {@link NavigableDiskTxLog}. Also, switches to the other {@link NavigableDiskTxLog}
     * if the append threshold is reached.
     *
     * @param theRecord the log record to append.
     * @throws IOException
     */
    @Override
    public synchronized boolean append(TxLogRecord theRecord) throws IOException {
        mCurrentLog.append(theRecord);

        // Rotation is noticed only after the write, so the new current log is reinitialized,
        // clearing its offset index, before the same record is written into it.
        if (mCurrentLog.checkAndResetIfRotated()) {
            switchLoggers();
            mCurrentLog.init();

            // you have to re-try the record here
            return mCurrentLog.append(theRecord);
        }
        return true;
    }

    @Override
    public synchronized void prohibitRotationTemporarily() {
        super.prohibitRotationTemporarily();
        // Both logs are updated because either one may be current when a read happens.
        mSecondTransactionLog.prohibitRotationTemporarily();
    }

    @Override
    public synchronized void allowRotation() {
        super.allowRotation();
        mSecondTransactionLog.allowRotation();
    }

    @Override
    public synchronized long getLastRecordEndOffsetInFile() {
        return mCurrentLog.getLastRecordEndOffsetInFile();
    }

    @Override
    public Long getRecordBeginOffsetInFile(UUID theTxId) {
        return mCurrentLog.getRecordBeginOffsetInFile(theTxId);
    }

    @Nullable
    @Override
    public Long getRecordEndOffsetInFile(UUID theTxId) {
        return mCurrentLog.getRecordEndOffsetInFile(theTxId);
    }

    @Override
    public synchronized void init() throws IOException {
        mCurrentLog.init();
    }

    @Override
    public synchronized boolean checkAndResetIfRotated() {
        return mCurrentLog.checkAndResetIfRotated();
    }

    @Override
    public synchronized void flush() throws IOException {
        mCurrentLog.flush();

        // A flush can also report rotation, so the switch is done here as well and the next append
        // goes to the other log.
        if (mCurrentLog.checkAndResetIfRotated()) {
            switchLoggers();
            mCurrentLog.init();
        }
    }

    @Override
    public synchronized void close() throws IOException {
        super.close();
        mSecondTransactionLog.close();
    }

    @Override
    public InputStream getInputStream(Long theRecordBeginOffsetInFile, UUID theEndTxId) throws IOException {
        return mCurrentLog.getInputStream(theRecordBeginOffsetInFile, theEndTxId);
    }

    @Override
    public InputStream asInputStream(long theBeginOffsetInFile, long theEndOffsetInFile) throws IOException {
        return mCurrentLog.asInputStream(theBeginOffsetInFile, theEndOffsetInFile);
    }

    @Override
    public InputStream getInputStream(final UUID theStartTxId, final UUID theEndTxId) throws IOException {
        final InputStream aRotatedInputStream;
        final Long aBeginOffset;

        // When the current log holds Started records for both ids, the whole range is read from
        // the current log, beginning at the start transaction.
        if (mCurrentLog.hasStartedTxEvent(theStartTxId) && mCurrentLog.hasStartedTxEvent(theEndTxId)) {
            aRotatedInputStream = null;
            aBeginOffset = mCurrentLog.getRecordBeginOffsetInFile(theStartTxId);
        } else {
            LOGGER.trace("currentLog.hasStartTx={}; currentLog.hasEndTx={}; rotatedLog.hasStartTx={}; rotatedLog.hasEndTx={}",
                    mCurrentLog.hasStartedTxEvent(theStartTxId),
                    mCurrentLog.hasStartedTxEvent(theEndTxId),
                    mNextLog.hasStartedTxEvent(theStartTxId),
                    mNextLog.hasStartedTxEvent(theEndTxId));

            // Each id must have a Started record in at least one of the two logs, otherwise the
            // read fails with IOException.
            if ((!mCurrentLog.hasStartedTxEvent(theStartTxId) && !mNextLog.hasStartedTxEvent(theStartTxId))
                    || (!mCurrentLog.hasStartedTxEvent(theEndTxId) && !mNextLog.hasStartedTxEvent(theEndTxId))) {
                final String msg = String.format("Start (%s) and end (%s) transactions not found in tx logs",
                        theStartTxId, theEndTxId);
                throw new IOException(msg);
            }

            // In the split case the range is read from the previous log starting at the start
            // transaction. The current log is read from just after its header up to the end
            // transaction, or up to its last record when the end transaction is not Done there.
            aRotatedInputStream = mNextLog.getInputStream(theStartTxId, theEndTxId);
            aBeginOffset = mCurrentLog.getHeaderEndOffsetInFile();
        }
        final InputStream aInputStream = mCurrentLog.getInputStream(aBeginOffset, theEndTxId);

        // Either part may be null when its log has no offset for the requested start, and only
        // when both are null is the result null.
        if (aRotatedInputStream == null && aInputStream == null) {
            return null;
        }
        // One header is emitted, read through the current log from offset 0 to the header end
        // reported by the first log, so the data parts carry no repeated header.
        final InputStream aHeader = asInputStream(0, getHeaderEndOffsetInFile());
        if (aRotatedInputStream == null) {
            return new SequenceInputStream(aHeader, aInputStream);
        } else if (aInputStream == null) {
            return new SequenceInputStream(aHeader, aRotatedInputStream);
        }
        final InputStream aLogFiles = new SequenceInputStream(aRotatedInputStream, aInputStream);
        return new SequenceInputStream(aHeader, aLogFiles);
    }

    private void switchLoggers() {
        // Both fields toggle between the parent's first log and the second log, so they always
        // refer to different logs.
        mCurrentLog = (mCurrentLog == mNavigableDiskTxLog) ? mSecondTransactionLog : mNavigableDiskTxLog;
        mNextLog = (mNextLog == mNavigableDiskTxLog) ? mSecondTransactionLog : mNavigableDiskTxLog;
        mRotatedCount.incrementAndGet();
    }

    @VisibleForTesting
    public int getRotatedCount() {
        return mRotatedCount.intValue();
    }
}

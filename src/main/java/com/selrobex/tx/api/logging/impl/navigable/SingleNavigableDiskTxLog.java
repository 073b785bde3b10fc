/*
 * Delegates every navigable log operation to one wrapped log, which it initializes on
 * construction, and adds two behaviours. After each append it checks whether the wrapped log
 * rotated, and if so it reinitializes the log and writes the record again. Range reads by
 * transaction id get the file header, bytes 0 up to the header end, placed in front of the record
 * data.
 */
package com.selrobex.tx.api.logging.impl.navigable;

import com.selrobex.tx.api.logging.TxLogRecord;

import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.UUID;

import javax.annotation.Nullable;

public class SingleNavigableDiskTxLog implements NavigableDiskTxLog {

    /**
     * Package-visible so that the combining subclass can compare against it when switching logs.
     */
    final NavigableDiskTxLog mNavigableDiskTxLog;

    private boolean mPreserveOldLogOnRotation;

    public SingleNavigableDiskTxLog(final NavigableDiskTxLog theTxLog, final boolean thePreserveOldLogOnRotation) throws IOException {
        mNavigableDiskTxLog = theTxLog;
        mPreserveOldLogOnRotation = thePreserveOldLogOnRotation;
        mNavigableDiskTxLog.init();
    }

    @Override
    public synchronized boolean append(final TxLogRecord theRecord) throws IOException {
        mNavigableDiskTxLog.append(theRecord);

        // Rotation is noticed only after the write, so the record is appended again into the
        // reinitialized log and the result of that second write is returned.
        if (mNavigableDiskTxLog.checkAndResetIfRotated()) {
            mNavigableDiskTxLog.init();
            // you have to re-try the record here, in the freshly initialised log
            return mNavigableDiskTxLog.append(theRecord);
        }

        return true;
    }

    @Override
    public synchronized void prohibitRotationTemporarily() {
        mNavigableDiskTxLog.prohibitRotationTemporarily();
    }

    @Override
    public synchronized void allowRotation() {
        mNavigableDiskTxLog.allowRotation();
    }

    @Override
    public synchronized long getHeaderEndOffsetInFile() {
        return mNavigableDiskTxLog.getHeaderEndOffsetInFile();
    }

    @Override
    public synchronized long getLastRecordEndOffsetInFile() {
        return mNavigableDiskTxLog.getLastRecordEndOffsetInFile();
    }

    @Override
    public synchronized void flush() throws IOException {
        mNavigableDiskTxLog.flush();
    }

    @Override
    public synchronized void close() throws IOException {
        mNavigableDiskTxLog.close();
    }

    @Nullable
    @Override
    public Long getRecordBeginOffsetInFile(UUID theTxId) {
        return mNavigableDiskTxLog.getRecordBeginOffsetInFile(theTxId);
    }

    @Nullable
    @Override
    public Long getRecordEndOffsetInFile(UUID theTxId) {
        return mNavigableDiskTxLog.getRecordEndOffsetInFile(theTxId);
    }

    @Override
    public InputStream getInputStream(UUID theStartTxId, UUID theEndTxId) throws IOException {
        // The header stream is opened first and closed on each path where it is not handed to the
        // caller: when the range lookup throws or returns null.
        InputStream aHeader = mNavigableDiskTxLog.asInputStream(0, getHeaderEndOffsetInFile());
        InputStream aInputStream;
        try {
            aInputStream = mNavigableDiskTxLog.getInputStream(theStartTxId, theEndTxId);
        } catch (IOException | RuntimeException e) {
            aHeader.close();
            throw e;
        }
        // Null means the start transaction has no offsets in the wrapped log.
        if (aInputStream == null) {
            aHeader.close();
            return null;
        }

        // The combined stream yields all header bytes before the record bytes.
        return new SequenceInputStream(aHeader, aInputStream);
    }

    @Override
    public InputStream getInputStream(Long theRecordBeginOffsetInFile, UUID theEndTxId) throws IOException {
        return mNavigableDiskTxLog.getInputStream(theRecordBeginOffsetInFile, theEndTxId);
    }

    @Override
    public InputStream asInputStream(long theBeginOffsetInFile, long theEndOffsetInFile) throws IOException {
        return mNavigableDiskTxLog.asInputStream(theBeginOffsetInFile, theEndOffsetInFile);
    }

    @Override
    public synchronized void init() throws IOException {
        mNavigableDiskTxLog.init();
    }

    @Override
    public synchronized boolean checkAndResetIfRotated() {
        return mNavigableDiskTxLog.checkAndResetIfRotated();
    }

    @Override
    public boolean hasStartedTxEvent(UUID txId) {
        return mNavigableDiskTxLog.hasStartedTxEvent(txId);
    }
}

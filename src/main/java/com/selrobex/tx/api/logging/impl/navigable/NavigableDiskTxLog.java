package com.selrobex.tx.api.logging.impl.navigable;

import com.selrobex.tx.api.logging.impl.disk.DiskTxLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import javax.annotation.Nullable;

public interface NavigableDiskTxLog extends DiskTxLog {

    /**
     * Null when the transaction has no record in this log's current file.
     */
    @Nullable
    Long getRecordBeginOffsetInFile(UUID theTxId);

    /**
     * Null when the transaction's end is not known in this file.
     */
    @Nullable
    Long getRecordEndOffsetInFile(UUID theTxId);

    /**
     * Get the input stream from the given {@code theStartTxId} to the end of {@code theEndTxId} record.
     *
     * @param theStartTxId the start transaction id
     * @param theEndTxId   the end transaction id
     * @return the input stream
     * @throws IOException
     */
    InputStream getInputStream(UUID theStartTxId, UUID theEndTxId) throws IOException;

    InputStream getInputStream(@Nullable Long theRecordBeginOffsetInFile, UUID theEndTxId) throws IOException;

    void init() throws IOException;

    /**
     * True when the file rotated since the last call. Callers then call init and write the record
     * again.
     */
    boolean checkAndResetIfRotated();

    /**
     * Whether the transaction's first record seen in this log was Started.
     */
    boolean hasStartedTxEvent(final UUID txId);

}

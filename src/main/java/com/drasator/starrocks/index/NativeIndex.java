/*
 * Common contract for native-backed indices: membership checks, range readers and bulk SST writers
 * at a transaction's snapshot, plus size, compaction and flush. The default reader methods fill in
 * a cache-enabled NativeReaderOptions and, where omitted, null bounds. The extended SST writer
 * overload rejects transactional writes before delegating.
 */
package com.drasator.starrocks.index;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.mvcc.api.Txn;
import com.drasator.starrocks.NativeProgressListener;

import java.io.IOException;

public interface NativeIndex<T> extends Disposable {

	boolean CACHE_BY_DEFAULT = true;

	boolean contains(T theKey, Txn theTxn, CancelCheck check);

	default NativeReader<T> newReader(Txn theTxn, CancelCheck check) throws IOException {
		// Null start and end mean an unbounded scan; a fresh options object is created per call.
		return newReader(null, null, theTxn, new NativeReaderOptions().setUseCache(true), check);
	}

	default NativeReader<T> newReader(T start, T end, Txn theTxn, CancelCheck check) throws IOException {
		return newReader(start, end, theTxn, new NativeReaderOptions().setUseCache(true), check);
	}

	NativeReader<T> newReader(T start, T end, Txn theTxn, NativeReaderOptions nro, CancelCheck check) throws IOException;

	SstIndexWriter<T> newSstIndexWriter(Txn theTxn, String sstLocation, long theSstChunkSize) throws IOException;

	default SstIndexWriter<T> newSstIndexWriter(Txn theTxn, String tmpSSTDir, long theSstChunkSize,
	                                                                   boolean isTransactional, boolean isDelete) throws IOException {
		// Transactional requests fail with IOException; otherwise the basic writer is returned.
		if (isTransactional) {
			throw new IOException("Transactional SST writing is not supported");
		}
		return newSstIndexWriter(theTxn, tmpSSTDir, theSstChunkSize);
	}

	long estimatedSize() throws IOException;

	long size(Txn theTxn) throws IOException;

	void compact(NativeProgressListener theListener);

	void flush();

}

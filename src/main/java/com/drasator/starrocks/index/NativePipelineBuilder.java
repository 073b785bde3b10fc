/*
 * Wraps a native pipe buffer as a native-ordered ByteBuffer that callers fill with longs and then
 * submit as a count of entries. It is created from a pointer obtained by the pipeline writer and
 * tracked with Disposables from creation until its first dispose. It is reused across batches by
 * clearing the buffer after each submit.
 */
package com.drasator.starrocks.index;

import com.selrobex.common.base.Disposables;
import com.drasator.starrocks.ThreadUnsafeNativeObject;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NativePipelineBuilder extends ThreadUnsafeNativeObject implements AutoCloseable {

	/**
	 * Buffer returned by native code; its position advances with each putLong.
	 */
	private final ByteBuffer mByteBuffer;

	private boolean isDisposed;

	private NativePipelineBuilder(long theNativeAddress, ByteBuffer theByteBuffer) {
		super(theNativeAddress);
		mByteBuffer = theByteBuffer;
		isDisposed = false;
		Disposables.markCreated(this);
	}

	static NativePipelineBuilder direct(long pipeBufferPtr) {
		// Native byte order so longs are laid out as native code reads them.
		ByteBuffer quadBuffer = getQuadBuffer(pipeBufferPtr).order(ByteOrder.nativeOrder());
		return new NativePipelineBuilder(pipeBufferPtr, quadBuffer);
	}


	public void putLong(long toSink) throws IllegalStateException {
		// Throws BufferOverflowException when fewer than 8 bytes remain.
		mByteBuffer.putLong(toSink);
	}

	public int remaining() {
		return mByteBuffer.remaining();
	}

	@Override
	public void dispose() {
		// Repeat calls return early, so native release happens once.
		if (isDisposed) {
			return;
		}
		Disposables.markReleased(this);
		isDisposed = true;
		disposeInternal(nativeAddress);
	}

	void submit(int numEntries) throws IOException {
		// numEntries counts entries, not longs or bytes; the buffer position is untouched, so
		// clear must follow before reuse.
		submitInternal(nativeAddress, numEntries);
	}

	void clear() {
		mByteBuffer.clear();
	}

	@Override
	protected native void disposeInternal(long nativeAddress);

	private native void submitInternal(long nativeAddress, int numEntries) throws IOException;

	@Override
	public void close() {
		dispose();
	}

	private static native ByteBuffer getQuadBuffer(long pipeBufferPtr);
}

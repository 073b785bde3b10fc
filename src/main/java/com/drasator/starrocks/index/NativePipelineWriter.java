/*
 * Streams quads into a native pipeline. Each write opens a fresh NativePipelineBuilder, packs
 * every quad as four native-order longs, submits a batch whenever the buffer is full and once more
 * for any remainder, then disposes the builder. An optional listener sees each quad before it is
 * buffered, and the cancel check runs before every submit. terminate returns the native count of
 * unique entries, readable through getTotalUniqueWritten.
 */
package com.drasator.starrocks.index;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.index.Quad;
import com.drasator.starrocks.ThreadUnsafeNativeObject;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.Consumer;

public class NativePipelineWriter extends ThreadUnsafeNativeObject implements Closeable {

	/**
	 * Zero until terminate succeeds.
	 */
	private long uniqueWrites;

	private final Consumer<Quad> listener;

	private final CancelCheck mCheck;

	private NativePipelineWriter(long theNativeAddress, Consumer<Quad> theListener, CancelCheck theCheck) {
		super(theNativeAddress);
		this.listener = theListener;
		mCheck = theCheck;
	}

	public static NativePipelineWriter direct(long pipelinePtr, Consumer<Quad> theListener, CancelCheck theCancellationPoint) {
		return new NativePipelineWriter(pipelinePtr, theListener, theCancellationPoint);
	}

	public final void write(Quad... q) throws IOException {
		write(Arrays.asList(q));
	}

	public final void terminate() throws IOException {
		uniqueWrites = terminate(nativeAddress);
	}

	public final void write(Collection<Quad> quads) throws IOException {
		// Empty input opens no builder at all.
		if (quads.isEmpty()) {
			return;
		}
		writeInternal(quads);
	}

	public long getTotalUniqueWritten() {
		return uniqueWrites;
	}

	@Override
	public void close() throws IOException {
		dispose();
	}

	private NativePipelineBuilder acquirePointer() {
		return NativePipelineBuilder.direct(openPipeBuilder(nativeAddress));
	}

	private void writeInternal(Collection<Quad> buffer) throws IOException {
		if (buffer.isEmpty()) {
			return;
		}
		//Write quads to the native pipeline in batches that fit the buffer
		NativePipelineBuilder ptr = acquirePointer();
		try {


			// Quads per batch: four 8-byte longs each, so a 4096-byte buffer holds 128 quads.
			int numEntries = ptr.remaining() / Long.BYTES / 4;
			int numWritten = 0;
			for (Quad quad : buffer) {
				if (listener != null) {
					 listener.accept(quad);
				}
				writeQuad(ptr, quad);
				// On a full batch: submit, then clear so the next quad starts at position 0; e.g.
				// with 128 per batch, 300 quads go as 128, 128 and a final 44.
				if (++numWritten == numEntries) {
					submit(ptr, numWritten);
					ptr.clear();
					numWritten = 0;

				}
			}
			// Sends the partial last batch; skipped when the count divided evenly.
			if (numWritten > 0) {
				submit(ptr, numWritten);
			}
		} finally {
			if (ptr != null) {
				// The builder is disposed on every path, including a cancellation thrown from
				// submit.
				ptr.dispose();
			}
		}
	}

	private void submit(NativePipelineBuilder ptr, int size) throws IOException {
		// Cancellation throws before this batch reaches native code, while earlier batches stay
		// submitted.
		mCheck.check();
		ptr.submit(size);
	}

	private void writeQuad(NativePipelineBuilder ptr, Quad q) {
		// Each entry is laid out as x, y, z, context.
		ptr.putLong(q.getX());
		ptr.putLong(q.getY());
		ptr.putLong(q.getZ());
		ptr.putLong(q.getContext());
	}

	@Override
	protected native void disposeInternal(long nativeAddress);

	private native long terminate(long nativeAddress) throws IOException;

	private native long openPipeBuilder(long nativeAddress);
}

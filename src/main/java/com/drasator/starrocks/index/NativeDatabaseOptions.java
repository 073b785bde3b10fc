/*
 * Builds a native options object for creating a database, mirroring some settings in Java fields
 * so they can be read back or copied. Setters write through to native code at once. Write-conflict
 * checking and counting indices constrain each other: disabling checking fails if a counting index
 * is already declared, and declaring binary, unary or context indices fails while checking is off,
 * so either order of calls is guarded. close disposes the native object.
 */
package com.drasator.starrocks.index;

import com.drasator.starrocks.ThreadUnsafeNativeObject;

import shadow.com.google.common.google.common.base.Preconditions;

public class NativeDatabaseOptions extends ThreadUnsafeNativeObject implements AutoCloseable {

	/**
	 * Cached result of the native count-index check; once true it is not queried again.
	 */
	private boolean hasCountingIndex = false;

	/**
	 * Defaults to true, so counting indices can be declared without first enabling checking.
	 */
	private boolean forceConflictChecking = true;

	/**
	 * Java copy of the native compression setting; stays 0 until withCompression is called.
	 */
	private byte mCompression;

	NativeDatabaseOptions(long theNativeAddress) {
		super(theNativeAddress);
	}

	public static NativeDatabaseOptions create() {
		long na = createOptionsInternal();
		return new NativeDatabaseOptions(na);
	}

	/**
	 * The native options are copied natively; on the Java side only compression and the conflict
	 * flag are carried over.
	 */
	public static NativeDatabaseOptions copy(NativeDatabaseOptions src) {
		long cpy = copyOptionsInternal(src.nativeAddress);
		NativeDatabaseOptions copy = new NativeDatabaseOptions(cpy);
		copy.mCompression = src.mCompression;
		copy.forceConflictChecking = src.forceConflictChecking;
		return copy;
	}

	@Override
	public void close() {
		dispose();
	}

	public byte getCompression() {
		return mCompression;
	}

	/**
	 * The native setting is written first; if that throws, the Java copy keeps its old value.
	 */
	public void withCompression(byte theCompression) {
		setCompression(nativeAddress, theCompression);
		mCompression = theCompression;

	}

	public NativeDatabaseOptions setForceWriteConflictChecking(boolean theForceWriteConflictChecking) {
		//Only allow disabling conflict checking if we don't have a counting index
		if (!theForceWriteConflictChecking) {
			// checkState throws IllegalStateException when the native options already report a
			// counting index.
			Preconditions.checkState(!hasCountingIndex(), "Must check for conflicts to use a counting index");
		}
		forceConflictChecking = theForceWriteConflictChecking;

		// Native state is updated only after the check passes, so a rejected call changes nothing.
		setForceWriteConflictChecking(nativeAddress, forceConflictChecking);
		return this;
	}

	public void withWALEnabled(boolean theWalEnabled) {
		setWalEnabled(nativeAddress, theWalEnabled);
	}

	/**
	 * Define an index on the native database
	 *
	 * @param tOrder   ordering on a statement
	 * @param bOrder   optional ordering on a pair of each constant in a statement
	 * @param uOrder   optional ordering along each column in a statement
	 * @param hasCtx   if true, there will be a context index
	 * @return         this
	 */
	public NativeDatabaseOptions withIndexDependency(final TernaryOrder tOrder, final BinaryOrder bOrder,
	                                                 final UnaryOrder uOrder, final boolean hasCtx) {
		// With checking off, only a ternary index may be declared; any other index throws
		// IllegalArgumentException.
		if (!forceConflictChecking) {
			Preconditions.checkArgument(bOrder == null, "Cannot use a binary index without forcing conflict checking");
			Preconditions.checkArgument(uOrder == null, "Cannot use a unary index without forcing conflict checking");
			Preconditions.checkArgument(hasCtx == false, "Cannot use a context index without forcing conflict checking");
		}
		// tOrder is required; null here throws NullPointerException.
		final int nativeTOrdinal = tOrder.nativeOrdinal();
		// -1 is passed for an absent order; e.g. bOrder=null and uOrder=null send -1 and -1.
		final int nativeBOrdinal = bOrder != null ? bOrder.nativeOrdinal() : -1;
		final int nativeUOrdinal = uOrder != null ? uOrder.nativeOrdinal() : -1;
		addDependency(nativeAddress, nativeTOrdinal, nativeBOrdinal, nativeUOrdinal, hasCtx);
		return this;
	}

	public NativeDatabaseOptions withDictionaryBlockSize(final long blockSize) {
		// Zero and negatives throw before native code sees them; e.g. 0 fails while 4096 is passed
		// on.
		Preconditions.checkArgument(blockSize > 0, "Cannot specify a negative or zero block size(specificed " + blockSize + ")!");
		setDictionaryBlockSize(nativeAddress, blockSize);
		return this;
	}

	/**
	 * Queries native code lazily; a false answer is re-queried on each call, so an index added
	 * later is still noticed.
	 */
	private boolean hasCountingIndex() {
		if (!hasCountingIndex) {
			hasCountingIndex = checkForCountIndicesInternal(nativeAddress);
		}
		return hasCountingIndex;
	}


	private static native long createOptionsInternal();
	private static native long copyOptionsInternal(long optionsAddress);


	@Override
	protected native void disposeInternal(long nativeAddress);

	private native void setForceWriteConflictChecking(long nativeAddress, boolean enabled);

	private native void setWalEnabled(long nativeAddress, boolean enabled);

	private native void setCompression(long nativeAddress, byte compression);

	private native void setDictionaryBlockSize(long nativeAddress, long blockSize);

	private native void addDependency(long nativeAddress, int tOrdinal, int bOrdinal, int uOrdinal, boolean hasCtx);


	private native boolean checkForCountIndicesInternal(long nativeAddress);

}

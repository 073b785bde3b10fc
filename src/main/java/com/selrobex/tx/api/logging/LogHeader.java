/*
 * Pairs a log format with a non-negative version number as an immutable, serializable value whose
 * equality and hash use both parts. Headers come only from the factory or from deserialization,
 * and both paths go through the one constructor, so its checks hold for every header.
 */
package com.selrobex.tx.api.logging;

import com.google.errorprone.annotations.Immutable;

import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.base.Preconditions;

/**
 * <p>
 * Wrapper around a {@link LogFormat format} and its version.
 * </p>
 *
 *
 */
@Immutable
public final class LogHeader<T extends LogFormat> implements Serializable {

	private final int mVersion;

	private final T mFormat;

	private LogHeader(final int theVersion, final T theFormat) {
		Preconditions.checkArgument(theVersion >= 0, "No negative version numbers");
		Preconditions.checkNotNull(theFormat, "Must provide a log format");

		mVersion = theVersion;
		mFormat = theFormat;
	}

	/**
	 * This bound requires the format to be an enum constant that also implements LogFormat, which
	 * is stricter than the bound on the class itself.
	 */
	public static <T extends Enum&LogFormat> LogHeader<T> create(final int theVersion, final T theFormat) {
		return new LogHeader<T>(theVersion, theFormat);
	}

	@Override
	public boolean equals(final Object theObj) {
		if (theObj == null) {
			return false;
		}
		else if (theObj == this) {
			return true;
		}
		else if (theObj instanceof LogHeader) {
			LogHeader aHeader = (LogHeader) theObj;
			return mVersion == aHeader.mVersion && mFormat.equals(aHeader.getFormat());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(mVersion, mFormat);
	}

	public T getFormat() {
		return mFormat;
	}

	public int getVersion() {
		return mVersion;
	}

	/**
	 * Preserving serialization
	 */
	private Object writeReplace() {
		// Serialization writes a proxy that holds just the version and format instead of this
		// object.
		return new LogHeaderSerializationProxy<T>(this);
	}

	private void readObject(final ObjectInputStream theInput) throws InvalidObjectException {
		// Rejecting direct deserialization means a header can only come back through the proxy.
		throw new InvalidObjectException("Proxy required");
	}

	private static class LogHeaderSerializationProxy<T extends LogFormat> implements Serializable {
		private static final long serialVersionUID = 458202242101180L;

		private final int mVersion;

		private final T mFormat;

		private LogHeaderSerializationProxy(final LogHeader<T> theHeader) {
			mVersion = theHeader.mVersion;
			mFormat = theHeader.mFormat;
		}

		private Object readResolve() {
			// Rebuilding through the constructor checks the version and format again, so a stream
			// with a negative version or a null format fails instead of giving an invalid header.
			return new LogHeader<T>(mVersion, mFormat);
		}

	}
}

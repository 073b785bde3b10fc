/*
 * Static helpers that write a log header as Java-serialized bytes behind an int length, and read
 * it back. readHeader checks the length and reads exactly that many bytes. It then deserializes
 * them through a filter that admits only Enum, LogFormat types and classes whose names start with
 * the LogHeader class name.
 */
package com.selrobex.tx.api.logging;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * <p>
 * Reads and writes the {@link LogHeader header} which starts every log file and names the {@link LogFormat format}
 * of the records that follow it. The header is written as its serialized form, preceded by its length.
 * </p>
 */
public final class LogFormats {

	private LogFormats() {
		throw new AssertionError();
	}

	public static void writeHeader(final LogHeader<?> theHeader, final DataOutput theOutput) throws IOException {
		ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
		try (ObjectOutputStream aOut = new ObjectOutputStream(aBytes)) {
			aOut.writeObject(theHeader);
		}

		byte[] aHeader = aBytes.toByteArray();
		// The length prefix lets the reader take the header bytes off the stream without knowing
		// where serialization ends. This leaves the stream positioned at the first record.
		theOutput.writeInt(aHeader.length);
		theOutput.write(aHeader);
	}

	public static <T extends InputStream & DataInput> LogHeader<?> readHeader(final T theInput) throws IOException {
		int aLength = theInput.readInt();
		// A zero or negative length means the file is damaged or is not a log. Failing here also
		// avoids allocating a negative-sized array.
		if (aLength <= 0) {
			throw new IOException("Invalid log header length: " + aLength);
		}

		byte[] aHeader = new byte[aLength];
		theInput.readFully(aHeader);

		try (ObjectInputStream aIn = new ObjectInputStream(new ByteArrayInputStream(aHeader))) {
			// only the header and its format may be read back from the file
			aIn.setObjectInputFilter(theInfo -> {
				Class<?> aClass = theInfo.serialClass();
				// Filter calls that name no class, such as depth or reference checks, are left
				// undecided so the default handling applies.
				if (aClass == null) {
					return ObjectInputFilter.Status.UNDECIDED;
				}
				// The prefix match on the LogHeader class name also admits its nested classes,
				// whose names start with it.
				return aClass == Enum.class || LogFormat.class.isAssignableFrom(aClass) || aClass.getName().startsWith(LogHeader.class.getName())
				       ? ObjectInputFilter.Status.ALLOWED
				       : ObjectInputFilter.Status.REJECTED;
			});
			Object aObj = aIn.readObject();
			if (!(aObj instanceof LogHeader)) {
				throw new IOException("Not a log header: " + aObj);
			}
			return (LogHeader<?>) aObj;
		}
		catch (ClassNotFoundException e) {
			// A class that passes the filter but cannot be loaded is reported as an IOException,
			// so callers handle a single exception type.
			throw new IOException("Unknown log format", e);
		}
	}
}

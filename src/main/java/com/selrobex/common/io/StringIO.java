/*
 * Reads and writes length-prefixed strings. Each writer emits a big-endian byte count followed by
 * the encoded bytes: 2 bytes for write and 4 bytes for writeLongString. The default read methods
 * consume that prefix and pass the count to read(ByteBuffer, int). StandardUTF uses plain UTF-8,
 * while ModifiedUTF and LegacyModifiedUTF use the DataOutput-style encoding with one to three
 * bytes per char. ModifiedUTF tries plain UTF-8 for strings of up to 1024 units and otherwise
 * falls back to the static utfLength, encodeUtf and decodeUtf helpers of LegacyModifiedUTF.
 * INSTANCE is a ModifiedUTF.
 */
package com.selrobex.common.io;

import java.io.DataOutput;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * A definition for reading and writing strings
 */
public interface StringIO {

	/**
	 * Default instance of the StringIO singleton. Used for reading and writing strings
	 * with a predefined character encoding
	 */
	public static final StringIO INSTANCE = new ModifiedUTF();

	/**
	 * Maximum size of a short, which is the maximum string length.
	 */
	public static final int MAX_UNSIGNED_SHORT = 0xFFFF;

	void write(String s, DataOutput out) throws IOException;

	void writeLongString(String theString, DataOutput theOut) throws IOException;

	default String read(final ByteBuffer theIn) throws IOException {
		// The short prefix is read as unsigned, so a stored 0xFFFF yields 65535 rather than -1.
		int aUTFLength = Short.toUnsignedInt(theIn.getShort());

		return read(theIn, aUTFLength);
	}

	default String readLongString(final ByteBuffer theIn) throws IOException {
		// The int prefix is signed; a negative value is passed on and rejected by the length check
		// that each read implementation here performs.
		int aUTFLength = theIn.getInt();

		return read(theIn, aUTFLength);
	}

	/**
	 * Read a UTF encoded string of a specific length.
	 *
	 * @param theIn the buffer to read from
	 * @param utfLength the length of the encoded string
	 * @return the decoded string
	 * @throws IOException if an I/O error occurs
	 */
	String read(ByteBuffer theIn, int utfLength) throws IOException;

	/**
	 * Writes and reads strings using the standard UTF-8 character set.
	 */
	final class StandardUTF implements StringIO {

		@Override
		public void write(final String theString, final DataOutput theOut) throws IOException {
			byte[] bytes = theString.getBytes(StandardCharsets.UTF_8);

			// The limit matches the unsigned 2-byte prefix that read(ByteBuffer) reads back.
			if (bytes.length > MAX_UNSIGNED_SHORT) {
				throw new UTFDataFormatException("UTF encoding exceeds 65535 bytes: " + bytes.length);
			}

			// writeShort keeps the low 16 bits, so a length of 65535 is stored as 0xFFFF and
			// restored by the unsigned read.
			theOut.writeShort(bytes.length);
			theOut.write(bytes, 0, bytes.length);
		}

		@Override
		public void writeLongString(final String theString, final DataOutput theOut) throws IOException {
			byte[] bytes = theString.getBytes(StandardCharsets.UTF_8);

			theOut.writeInt(bytes.length);
			theOut.write(bytes, 0, bytes.length);
		}

		@Override
		public String read(final ByteBuffer theIn, final int theUTFLength) throws IOException {
			// Negative lengths and lengths past the buffer's remaining bytes are rejected before
			// allocating, so the array is never larger than the data left.
			if (theUTFLength < 0 || theUTFLength > theIn.remaining()) {
				throw new UTFDataFormatException("Invalid string length: " + theUTFLength);
			}

			byte[] buf = new byte[theUTFLength];

			theIn.get(buf);

			return new String(buf, StandardCharsets.UTF_8);
		}
	}

	/**
	 * Encoding and decoding strings using the original DataInput/DataOutput encoding methods.
	 */
	final class ModifiedUTF implements StringIO {

		@Override
		public void write(final String theString, final DataOutput theOut) throws IOException {
			write(theString, theOut, false);
		}

		@Override
		public void writeLongString(final String theString, final DataOutput theOut) throws IOException {
			write(theString, theOut, true);
		}

		/**
		 * Upper bound for the plain UTF-8 shortcut: write compares it with the char count, read
		 * compares it with the byte count.
		 */
		final int FAST_PATH_LIMIT = 1024;

		void write(final String s, final DataOutput theOut, final boolean theLongEncoding) throws IOException {
			final int strLength = s.length();
			byte[] strAsAscii = null;
			// If the UTF-8 byte count equals the char count, every char took one byte, so those
			// bytes are written as they are and the prefix is the char count. For example, "abc"
			// gives 3 bytes and prefix 3, while "é" gives 2 bytes for 1 char and takes the legacy
			// path.
			if (strLength <= FAST_PATH_LIMIT) {
				strAsAscii = s.getBytes(StandardCharsets.UTF_8);
				if (strLength != strAsAscii.length) {
					strAsAscii = null;
				}
			}

			final boolean ascii = strAsAscii != null;
			final int utflen = ascii ? strLength : LegacyModifiedUTF.utfLength(s);

			// Prefix size plus body, used only to reserve capacity: 2 bytes of prefix for write
			// and 4 for writeLongString.
			final int encodedLength = utflen + (theLongEncoding ? 4 : 2);

			assert !ascii || LegacyModifiedUTF.utfLength(s) == strLength : "invalid assumption about ASCII string length";

			// Only the short form is bounded here; the long form is bounded by utfLength, which
			// throws above Integer.MAX_VALUE.
			if (!theLongEncoding && utflen > 65535) {
				throw new java.io.UTFDataFormatException("UTF encoding exceeds 65535 bytes: " + utflen);
			}

			// Reserves room for the prefix and body in one step before any bytes are written.
			if (theOut instanceof ByteOutput) {
				ByteOutput aOut = (ByteOutput) theOut;
				aOut.ensureCapacity(aOut.length + encodedLength);
			}

			if (theLongEncoding) {
				theOut.writeInt(utflen);
			}
			else {
				theOut.writeShort(utflen);
			}

			if (strAsAscii != null) {
				theOut.write(strAsAscii, 0, strAsAscii.length);
			}
			else {
				LegacyModifiedUTF.encodeUtf(s, theOut, strLength);
			}
		}

		@Override
		public String read(final ByteBuffer theIn, final int theUTFLength) throws IOException {
			if (theUTFLength < 0 || theUTFLength > theIn.remaining()) {
				throw new UTFDataFormatException("Invalid string length: " + theUTFLength);
			}

			int pos = theIn.position();

			// fast path as ascii
			if (theUTFLength <= FAST_PATH_LIMIT) {
				String r;

				// With a backing array, the String is decoded straight from it at position plus
				// arrayOffset and the position is advanced by hand; otherwise get copies the bytes
				// out and advances the position itself.
				if (theIn.hasArray()) {
					r = new String(theIn.array(), theIn.position() + theIn.arrayOffset(), theUTFLength, StandardCharsets.UTF_8);
					theIn.position(pos + theUTFLength);
				}
				else {
					byte[] buf = new byte[theUTFLength];
					theIn.get(buf);
					r = new String(buf, StandardCharsets.UTF_8);
				}

				// A U+FFFD in the result means standard UTF-8 decoding met bytes it rejects, such
				// as the two-byte null form 0xC0 0x80, or that the data held U+FFFD itself. In
				// either case the same bytes are decoded again by the legacy decoder.
				if (r.indexOf('\ufffd') < 0) {
					return r;
				}
			}

			// Restores the position saved before the fast path, since both fast branches advance
			// it.
			theIn.position(pos);

			return LegacyModifiedUTF.decodeUtf(theIn, theUTFLength);
		}

		/**
		 * Narrows the limit to exactly utflen bytes and decodes them strictly, returning null on
		 * malformed input. The finally block restores the original limit; the position stays
		 * wherever the decoder stopped.
		 */
		private String decodeCharsetDecoder(ByteBuffer in, int utflen) {
			int limit = in.limit();
			int pos = in.position();
			try {
				in.limit(pos + utflen);

				CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT);

				CharBuffer charBuf = decoder.decode(in);
				return charBuf.toString();
			}
			catch (CharacterCodingException e) {
				return null;
			}
			finally {
				in.limit(limit);
			}
		}

		private static final char repl = '\ufffd';
	}

	/**
	 * Encoding and decoding strings using the original DataInput/DataOutput encoding methods.
	 */
	final class LegacyModifiedUTF implements StringIO {

		@Override
		public void write(final String theString, final DataOutput theOut) throws IOException {
			write(theString, theOut, false);
		}

		@Override
		public void writeLongString(final String theString, final DataOutput theOut) throws IOException {
			write(theString, theOut, true);
		}

		@Override
		public String read(final ByteBuffer theIn, final int theUTFLength) throws IOException {
			return decodeUtf(theIn, theUTFLength);
		}

		/**
		 * Scans the string once to get the modified UTF-8 length, checks the short-form limit,
		 * writes the prefix and then encodes each char.
		 */
		void write(final String s, final DataOutput dataOutput, final boolean writeLong) throws IOException {
			final int strLen = s.length();
			final int utflen = utfLength(s);

			final int encodedLength = utflen + (writeLong ? 4 : 2);

			if (!writeLong && utflen > 65535) {
				throw new java.io.UTFDataFormatException("UTF encoding exceeds 65535 bytes: " + utflen);
			}

			if (dataOutput instanceof ByteOutput) {
				ByteOutput aOut = (ByteOutput) dataOutput;
				aOut.ensureCapacity(aOut.length + encodedLength);
			}

			if (writeLong) {
				dataOutput.writeInt(utflen);
			}
			else {
				dataOutput.writeShort(utflen);
			}
			encodeUtf(s, dataOutput, strLen);
		}

		/**
		 * Counts 1 byte for chars 0x01 to 0x7F, 2 for 0x00 and 0x80 to 0x7FF, and 3 above that;
		 * for example, "aé€" gives 1 + 2 + 3 = 6. The sum is kept in a long so that the int
		 * overflow check can see it.
		 */
		private static int utfLength(final String s) throws java.io.UTFDataFormatException {
			long utfLength = 0; // optimized for ASCII.
			final int len = s.length();
			for (int i = 0; i < len; i++) {
				final char c = s.charAt(i);
				if (c > 0 && c <= 0x7f) { // ASCII. Optimize for ASCII input.
					utfLength += 1;
				}
				else {
					if (c > 0x07ff) { // 3 byte encoding
						utfLength += 3;
					}
					else { // 2 byte encoding
						utfLength += 2;
					}
				}
			}
			if (utfLength > Integer.MAX_VALUE) {
				throw new UTFDataFormatException("UTF encoding exceeds integer limit: " + utfLength + " bytes");
			}
			return (int) utfLength;
		}

		/**
		 * Writes exactly the byte counts that utfLength predicts, so the prefix written earlier
		 * matches the body. For example, '€' (U+20AC) becomes 0xE2 0x82 0xAC, and char 0 becomes
		 * 0xC0 0x80.
		 */
		private static void encodeUtf(final String s, final DataOutput o, final int length) throws IOException {
			// optimized for ASCII.
			for (int i = 0; i < length; i++) {
				final char c = s.charAt(i);
				if (c > 0 && c <= 0x7f) { // ASCII. Optimize for ASCII input.
					o.writeByte((byte) c);
				}
				else if (c > 0x07ff) { // 3 byte encoding
					o.writeByte((byte) (0xe0 | ((c >> 12) & 0x0f)));
					o.writeByte((byte) (0x80 | ((c >> 6) & 0x3f)));
					o.writeByte((byte) (0x80 | ((c >> 0) & 0x3f)));
				}
				else { // 2 byte encoding
					o.writeByte((byte) (0xc0 | ((c >> 6) & 0x1f)));
					o.writeByte((byte) (0x80 | ((c >> 0) & 0x3f)));
				}
			}
		}

		private static String decodeUtf(final ByteBuffer in, final int utfLength) throws UTFDataFormatException {
			if (utfLength < 0 || utfLength > in.remaining()) {
				throw new UTFDataFormatException("Invalid string length: " + utfLength);
			}

			// Each char consumes at least one byte, so utfLength slots are always enough; s counts
			// the chars actually produced.
			char[] out = new char[utfLength]; // same size as utfLength is for ascii.

			int c, char2, char3;
			int count = 0;
			int s = 0;

			byte[] buf;
			// With a backing array, the bytes are read in place, count starts at the absolute
			// array index, and the buffer position is moved past the string up front. Otherwise
			// the bytes are copied out and count starts at 0.
			if (in.hasArray()) {
				buf = in.array();
				count = in.position() + in.arrayOffset();
				in.position(count - in.arrayOffset() + utfLength); // move position ahead
			}
			else {
				buf = new byte[utfLength];
				in.get(buf);
			}

			final int offsetInputLimit = count + utfLength;
			final byte[] input = buf;
			while (count < offsetInputLimit) {
				// The cast sign-extends bytes, so 0xC3 becomes 0xFFC3; this is not below 0x80, and
				// the masks below test only its low bits. For example, 0xC3 0xA9 gives (0x03 << 6)
				// | 0x29 = 0xE9, which is 'é'.
				c = out[s] = (char) buf[count++];

				if (c < 0x80) {
					s++; // fast path of the 1 byte case
				}
				else if (((c = out[s]) & 0xE0) == 0xC0) { // 2 bytes
					// A lead byte at the last position has no continuation, so it throws instead
					// of reading past the string.
					if (count >= offsetInputLimit) {
						throw new UTFDataFormatException("Offset: " + count);
					}

					char2 = input[count++];

					// Continuation bytes must have the form 10xxxxxx.
					if ((char2 & 0xC0) != 0x80) {
						throw new UTFDataFormatException("Offset: " + count);
					}

					out[s++] = (char) (((c & 0x1F) << 6) | ((char2 & 0x3F)));
				}
				else if ((c & 0xF0) == 0xE0) { // 3 bytes
					// A three-byte lead needs two more bytes inside the string's range.
					if (count + 1 >= offsetInputLimit) {
						throw new UTFDataFormatException("Offset: " + count);
					}

					char2 = input[count++];
					char3 = input[count++];

					if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80)) {
						throw new UTFDataFormatException("Offset: " + count);
					}
					else {
						out[s++] = (char) (((c & 0x0F) << 12) | ((char2 & 0x3F) << 6) | ((char3 & 0x3F)));
					}
				}
				else {
					// Lead bytes of the form 10xxxxxx or 1111xxxx start no sequence in this
					// encoding.
					throw new UTFDataFormatException("Offset: " + count);
				}
			}

			return new String(out, 0, s);
		}
	}
}

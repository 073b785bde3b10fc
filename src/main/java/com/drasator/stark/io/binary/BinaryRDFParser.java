/*
 * Reads the binary RDF encoding from a stream and passes namespaces and statements to an
 * RDFHandler. parse reads one-byte record types in a loop until it reaches the end record. The
 * nested context checks the header, calls start, and keeps the table of declared values that later
 * values refer to by integer ID. Values are decoded recursively, so a statement can itself appear
 * as a value. end is called only after the end record has been read.
 */
package com.drasator.stark.io.binary;

import com.selrobex.common.base.Options;
import com.selrobex.common.cache.Caches;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.io.ParserContext;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFHandler;
import com.drasator.stark.io.RDFParser;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.io.ByteStreams;

/**
 * <p>
 * {@link RDFParser} implementation for reading RDF data encoded in the binary RDF format.
 * </p>
 *
 */
public final class BinaryRDFParser implements RDFParser, BinaryRDFConstants {

	@Override
	@Nonnull
	public RDFFormat format() {
		return RDFFormats.BINARY;
	}

	@Override
	public void parse(@Nonnull final InputStream theStream, @Nonnull final RDFHandler theHandler, @Nonnull final Options theOptions) throws IOException {

		// The header is checked in this constructor, outside the try, so a file cut short there
		// ends in a plain EOFException, not a context error.
		final BinaryParserContext aContext = new BinaryParserContext(new DataInputStream(new BufferedInputStream(theStream)),
		                                                             theHandler, theOptions);

		try {
			int recordType;
			do {
				recordType = aContext.mInput.readByte();
				switch (recordType) {
					case 127:
						// end of the document
						break;
					case 0:
						// namespace declaration
						theHandler.namespace(aContext.readString(), aContext.readString());
						break;
					case 2:
						// base IRI, read and ignored
						aContext.readString();
						break;
					case 3:
						// value declaration
						aContext.readValueDecl();
						break;
					case 1:
					case 4:
						// Codes 1 and 4 are both statements: readStatement reads a context only
						// for code 1, and code 4 uses the default graph.
						theHandler.handle(aContext.readStatement(recordType));
						break;
					default:
						throw aContext.error("Invalid record type: " + recordType);
				}
			} while (recordType != 127);
		} catch (final EOFException e) {
			throw aContext.error("Unexpected EOF; file appears to be incomplete.");
		}
		theHandler.end();
	}

	private static final class BinaryParserContext extends ParserContext {

		/**
		 * Maps the IDs from value declarations to their values; readValueRef looks IDs up here.
		 */
		private final Map<Integer, Value> valueIdentifiers;

		private final DataInputStream mInput;

		// a temp buffer.
		private byte buf[] = new byte[16];

		public BinaryParserContext(@Nonnull final DataInputStream theInput, @Nonnull final RDFHandler theHandler, @Nonnull final Options theOptions)
				throws IOException {
			super(theHandler, theOptions);
			mInput = theInput;

			// handshake. check that file is in the right format.
			final byte[] magicNumber = readFully(MAGIC_NUMBER.length);
			for (int i = 0; i < MAGIC_NUMBER.length; i++) {
				if (magicNumber[i] != MAGIC_NUMBER[i]) {
					throw error("File does not contain a binary RDF document");
				}
			}

			// check that the version is going to be handled by this parser.
			final int formatVersion = readInt();
			// Version 2 uses a plain map, and versions above 3 fail. Any other version reads a
			// history size and uses an LRU cache of that size, so an ID evicted from the cache
			// resolves to null.
			if (formatVersion == 2) {
				// version 2 keeps every declared value
				valueIdentifiers = Maps.newHashMap();
			} else if (formatVersion > 3) {
				throw error("Incompatible format version: " + formatVersion);
			} else {
				final int maxHistSize = readInt();
				valueIdentifiers = Caches.<Integer, Value>newLRUCache(16, maxHistSize);
			}

			theHandler.start();
		}

		/**
		 * Reads subject, predicate, object and, for record type 1, a context, and checks the type
		 * of each. A null value, from value type 0 or an unknown ID, fails the check for its
		 * position.
		 */
		private Statement readStatement(final int recordType) throws IOException {
			Value v = readValue();
			if (v instanceof Resource) {
				final Resource subj = (Resource) v;
				v = readValue();
				IRI pred = null;
				if (v instanceof IRI) {
					pred = (IRI) v;
					final Value obj = readValue();
					if (obj == null) {
						throw error("Invalid object type: null");
					}
					Resource context = Values.DEFAULT_GRAPH;
					// statements of record type 1 carry a context
					if (recordType == 1) {
						v = readValue();
						if (!(v instanceof Resource)) {
							throw error("Invalid context type: " + v);
						}
						context = (Resource) v;
					}
					return Values.statement(subj, pred, obj, context);
				} else {
					throw error("Invalid predicate type: " + v);
				}
			} else {
				throw error("Invalid subject type: " + v);
			}
		}

		int readInt() throws IOException {
			return mInput.readInt();
		}

		String readString() throws IOException {
			final int stringLength = readInt();
			// The upper bound keeps the doubling below from overflowing an int; for example, a
			// length of 3 means 6 bytes.
			if (stringLength < 0 || stringLength > (Integer.MAX_VALUE >> 1)) {
				throw error("Invalid string length: " + stringLength);
			}
			final int stringBytes = stringLength << 1;
			readFully(stringBytes);
			return new String(buf, 0, stringBytes, "UTF-16BE");
		}

		/**
		 * Returns the shared buffer, not a copy: only the first theLen bytes are valid, and the
		 * next call overwrites them.
		 */
		byte[] readFully(final int theLen) throws IOException {
			if (theLen < 0) {
				throw error("Invalid length: " + theLen);
			}
			int aOffset = 0;
			// grow the buffer only as the data actually arrives
			while (buf.length < theLen) {
				ByteStreams.readFully(mInput, buf, aOffset, buf.length - aOffset);
				aOffset = buf.length;
				// Doubles the buffer, capped at theLen. For theLen 40 and a 16-byte buffer it
				// reads 16 bytes, grows to 32, reads 16 more, grows to 40, and the final read adds
				// the last 8.
				buf = Arrays.copyOf(buf, (int) Math.min(theLen, (long) buf.length << 1));
			}
			// When the buffer is already large enough, aOffset stays 0 and this single read fills
			// the first theLen bytes.
			ByteStreams.readFully(mInput, buf, aOffset, theLen - aOffset);
			return buf;
		}

		private Value readValueRef() throws IOException {
			return valueIdentifiers.get(readInt());
		}

		private void readValueDecl() throws IOException {
			final int id = readInt();
			final Value v = readValue();
			// Declaring an ID again replaces its earlier value.
			valueIdentifiers.put(id, v);
		}

		private Value readValue() throws IOException {
			final byte valueType = mInput.readByte();
			switch (valueType) {
				case 0:
					return null;
				case 1:
					return Values.iri(readString());
				case 2:
					return createBNode(readString());
				case 3:
					return createLiteral(readString(), null, null);
				case 4:
					return createLiteral(readString(), readString(), null);
				case 5:
					return createLiteral(readString(), null, Values.iri(readString()));
				case 6:
					return readValueRef();
				// Value types 7 and 8 are nested statements, without and with a context, read
				// through readStatement.
				case 7:
					return readStatement(4);
				case 8:
					return readStatement(1);
				default:
					throw error("Unknown value type: " + valueType);
			}
		}
	}
}

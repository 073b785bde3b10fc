/*
 * Converts graph values (IRIs, blank nodes, literals and statements) to a tagged binary form and
 * back. Every encoding starts with one tag byte taken from ValueType, followed by a payload that
 * depends on that tag. On the way out, write picks the tag from the value's kind and this
 * instance's settings. IRIs can be split into a dictionary ID for the namespace plus a local name,
 * long literal labels are deflated, and datatypes are stored as a builtin byte index, a dictionary
 * ID or an IRI string. On the way in, read dispatches on the tag and resolves stored IDs through
 * the mapping dictionary, so those IDs must resolve there when the bytes are read back.
 */
package com.selrobex.drasator.dht.dictionary;

import com.selrobex.common.io.ByteOutput;
import com.selrobex.common.io.StringIO;
import com.selrobex.common.nio.ByteBuffers;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.ValueMapper;
import com.drasator.stark.BNode;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.impl.IRIImpl;
import com.drasator.stark.impl.StatementImpl;
import com.drasator.stark.impl.TypedLiteral;
import com.drasator.stark.io.LanguageHandler;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.ToLongFunction;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import shadow.com.google.common.google.common.base.Preconditions;

public class ValueIO {

	/**
	 * Each constant's id is the tag byte written before its payload; VALUE_TYPES is indexed by
	 * that id, so a new constant also needs an array entry at the same position.
	 */
	public static enum ValueType {
		URI(0x01),
		BNODE(0x02),
		LITERAL(0x03),
		LANG_LITERAL(0x04),
		TYPED_LITERAL(0x05),
		BUILTIN_TYPED_LITERAL(0x06),
		NAMESPACE_COMPRESSED_URI(0x07),
		LITERAL_COMPRESSED(0x08),
		LANG_LITERAL_COMPRESSED(0x09),
		TYPED_LITERAL_COMPRESSED(0x0a),
		LITERAL_DATATYPE_COMPRESSED(0x0b),
		STATEMENT_REF(0x0c);

		private final int id;

		public int getId() {
			return id;
		}

		ValueType(int id) {
			this.id = id;
		}
	}

	/**
	 * Slot 0 is null because no type uses id 0, and read indexes this table directly with the tag
	 * byte it reads.
	 */
	private static final ValueType[] VALUE_TYPES = new ValueType[] { null,
                                                                 ValueType.URI,
                                                                 ValueType.BNODE,
                                                                 ValueType.LITERAL,
                                                                 ValueType.LANG_LITERAL,
                                                                 ValueType.TYPED_LITERAL,
                                                                 ValueType.BUILTIN_TYPED_LITERAL,
                                                                 ValueType.NAMESPACE_COMPRESSED_URI,
                                                                 ValueType.LITERAL_COMPRESSED,
                                                                 ValueType.LANG_LITERAL_COMPRESSED,
                                                                 ValueType.TYPED_LITERAL_COMPRESSED,
                                                                 ValueType.LITERAL_DATATYPE_COMPRESSED,
                                                                 ValueType.STATEMENT_REF };


	static {
		// Runs when the class loads and checks that each slot holds the constant whose id equals
		// its index; any mismatch fails class initialisation with a RuntimeException.
		for (int id = 1; id < VALUE_TYPES.length; id++) {
			if (VALUE_TYPES[id].id != id) {
				throw new RuntimeException("Invalid ID for " + VALUE_TYPES[id] + " Expected: " + VALUE_TYPES[id].id + " Actual: " + id);
			}
		}
	}

	private static final StringIO STRING_IO = StringIO.INSTANCE;

	private final boolean mCompressURIs;
	private final boolean mCompressLiteralTypes;
	/**
	 * Labels whose char length is below this are stored plain and the rest are deflated, so a
	 * value of 0 or less sends every non-empty or empty label through compression.
	 */
	private final int mCompressLiteralThreshold;
	/**
	 * Only used on write, to normalise language tags before storing them.
	 */
	private final LanguageHandler mLanguageHandler;
	/**
	 * Checked only when a statement is written with add set to true.
	 */
	private final boolean mEdgeProps;

	public ValueIO(boolean theCompressURIs, boolean theCompressLiteralTypes,
	               int theCompressLiteralThreshold, LanguageHandler theLanguageHandler, boolean theEdgeProps) {
		mCompressURIs = theCompressURIs;
		mCompressLiteralTypes = theCompressLiteralTypes;
		mCompressLiteralThreshold = theCompressLiteralThreshold;
		mLanguageHandler = theLanguageHandler;
		mEdgeProps = theEdgeProps;
	}

	public boolean isCompressURIs() {
		return mCompressURIs;
	}

	public boolean isCompressLiteralTypes() {
		return mCompressLiteralTypes;
	}

    public boolean isEdgePropertiesEnabled() {
        return mEdgeProps;
    }

	public int getCompressLiteralThreshold() {
		return mCompressLiteralThreshold;
	}

	public boolean getCompressLiteralTypes() {
		return mCompressLiteralTypes;
	}

	LanguageHandler getLanguageHandler() {
		return mLanguageHandler;
	}

	/**
	 * Valid ids run from 1 to VALUE_TYPES.length - 1; id 0 is excluded because its slot is null.
	 */
	public static boolean isValidType(final int id) {
		return id > 0 && id < VALUE_TYPES.length;
	}

	/**
	 * Has no range check, so id 0 gives null and an id past the end throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static ValueType getType(final int id) {
		return VALUE_TYPES[id];
	}

	/**
	 * Read a value from the buffer
	 * 
	 * @param in
	 *            the input buffer
	 * @param dict
	 *            the underlying mapping dictionary that contains mappings for values
	 * @return the value
	 * 
	 * @throws IOException
	 *             any IO or dictionary retrieval error
	 */
	public Value read(final ByteBuffer in, MappingDictionary dict) throws IOException {
		Value aValue = null;
		final byte aTypeID = in.get();

		// Java bytes are signed, so tag bytes from 0x80 upward arrive negative and are rejected
		// here.
		if (aTypeID < 0 || aTypeID >= VALUE_TYPES.length) {
			throw new IOException("Invalid dictionary value");
		}

		final ValueType aType = VALUE_TYPES[aTypeID];

		String label;
		IRI type;
		long nameSpaceID;
		String localName;
		Value nameSpace;

		switch (aType) {
			case URI:
				aValue = Values.iri(STRING_IO.read(in));
				break;
			case NAMESPACE_COMPRESSED_URI:
				// The 8-byte namespace ID comes before the local name, in the same order write
				// emits them.
				nameSpaceID = in.getLong();
				localName = STRING_IO.read(in);
				nameSpace = dict.getValue(nameSpaceID);

				if (nameSpace == null) {
					throw new IOException("Unable to find namespace ID '" + nameSpaceID + "' for '" + localName + "'");
				}

				// The IRI is rebuilt from the dictionary entry's string form and the stored local
				// name.
				aValue = new IRIImpl(nameSpace.toString(), localName);
                break;
			case BNODE:
				aValue = Values.bnode(STRING_IO.read(in));
				break;
			case LITERAL:
				// Literal labels use the long-string form, while IRIs, blank nodes and language
				// tags use the short form.
				aValue = Values.literal(STRING_IO.readLongString(in));
				break;
			case LITERAL_COMPRESSED:
				aValue = Values.literal(readCompressed(in));
				break;
			case LANG_LITERAL:
				// Java evaluates arguments left to right, so the label is read before the language
				// tag, matching the order they were written.
				aValue = Values.literal(STRING_IO.readLongString(in), STRING_IO.read(in));
				break;
			case LANG_LITERAL_COMPRESSED:
				aValue = Values.literal(readCompressed(in), STRING_IO.read(in));
				break;
			case TYPED_LITERAL:
				// Left-to-right argument evaluation again reads the label before the datatype IRI
				// string.
				aValue = Values.literal(STRING_IO.readLongString(in), Values.iri(STRING_IO.read(in)));
				break;
			case TYPED_LITERAL_COMPRESSED:
				aValue = Values.literal(readCompressed(in), Values.iri(STRING_IO.read(in)));
				break;
			case BUILTIN_TYPED_LITERAL: {
				label = STRING_IO.readLongString(in);
				byte datatype = in.get();
				// A boolean whose label is exactly "true" or "false" gets the canonical boolean
				// literal; any other label falls through to a generic TypedLiteral.
				if (datatype == BuiltinDatatypes.BOOLEAN) {
					if (label.equals("true")) {
						return Values.literal(true);
					} else if (label.equals("false")) {
						return Values.literal(false);
					}
				}

				Datatype aDatatype = BuiltinDatatypes.getDatatype(datatype);

				aValue = new TypedLiteral(label, aDatatype.iri(), aDatatype);
				break;
			}
			case LITERAL_DATATYPE_COMPRESSED:
				label = STRING_IO.readLongString(in);
				// The datatype IRI comes back from the dictionary ID that the
				// LITERAL_DATATYPE_COMPRESSED branch of write stored.
				type = (IRI) dict.getValue(in.getLong());
				return Values.literal(label, type);
			case STATEMENT_REF:
				// The four IDs are read in the order subject, predicate, object, context, which is
				// the same order write emits them.
				Value subject = readEncodedValue(in, dict);
				Value predicate = readEncodedValue(in, dict);
				Value object = readEncodedValue(in, dict);
				Value context = readEncodedValue(in, dict);
				return new StatementImpl((Resource) subject, (IRI) predicate, object, (Resource) context);

			default:
				return null;
		}

		return aValue;
	}

	/**
	 * Reads an 8-byte ID and resolves it; an ID missing from the dictionary makes checkNotNull
	 * throw NullPointerException.
	 */
	private Value readEncodedValue(ByteBuffer in, MappingDictionary dict) {
		final long id = in.getLong();
		return Preconditions.checkNotNull(dict.getValue(id));
	}

	public ByteOutput write(Value value, final ValueMapper dict, boolean add) throws IOException {
		final String stringValue = Value.lex(value);
		// The initial capacity is the larger of 128 and twice the lexical length, e.g. 128 for a
		// 10-char value and 200 for a 100-char one.
		final ByteOutput out = new ByteOutput(Math.max(128, 2 * stringValue.length()));
		this.write(out, stringValue, value, dict, add);
		return out;
	}

	/**
	 * stringValue is only written out for plain IRIs and blank nodes. When add is true, unknown
	 * namespaces and statement parts get new IDs through dict.add; otherwise they are only looked
	 * up with getID.
	 */
	public DataOutput write(final DataOutput out, String stringValue, Value value, ValueMapper dict, boolean add) throws IOException {
		if (value instanceof IRI) {
			final IRI uri = (IRI) value;
			final String localName = uri.localName();
			// An IRI with an empty local name has nothing to split off, so it is written whole.
			if (mCompressURIs && !localName.isEmpty()) {
				final IRI nameSpace = new IRIImpl(uri.namespace(), "");
				final long namespaceID = add ? dict.add(nameSpace) : dict.getID(nameSpace);
				// When the namespace ID comes back as -3, nothing has been written yet and the
				// method returns null.
				if (namespaceID == -3L) {
					return null;
				}

				out.writeByte(ValueType.NAMESPACE_COMPRESSED_URI.id);
				out.writeLong(namespaceID);

				STRING_IO.write(localName, out);
			}
			else {
				out.writeByte(ValueType.URI.id);

				STRING_IO.write(stringValue, out);
			}
		}
		else if (value instanceof BNode) {
			out.writeByte(ValueType.BNODE.id);
			STRING_IO.write(stringValue, out);
		}
		else if (value instanceof Literal) {
			final Literal theLiteral = (Literal) value;
			final String label = theLiteral.label();
			final IRI datatype = theLiteral.datatypeIRI();
			final Datatype aBuiltInDt = theLiteral.datatype();

			if (!Literal.isLanguageLiteral(theLiteral)) {
				// With a threshold of 64, a 10-char label takes one of the plain branches below,
				// while a 100-char label takes TYPED_LITERAL_COMPRESSED whatever its datatype is.
				if (label.length() < mCompressLiteralThreshold) {
					// UDF is forced to -1, so any negative index means the datatype is not a
					// builtin and must be stored as an IRI or an ID.
					final byte datatypeIndex = (aBuiltInDt != Datatype.UDF) ? BuiltinDatatypes.getIndex(aBuiltInDt) : (byte) -1;
					if (datatypeIndex < 0) {
						if (mCompressLiteralTypes) {
							out.writeByte(ValueType.LITERAL_DATATYPE_COMPRESSED.id);
							STRING_IO.writeLongString(label, out);
							out.writeLong(dict.add(datatype));
						}
						else {
							out.writeByte(ValueType.TYPED_LITERAL.id);
							STRING_IO.writeLongString(label, out);
							STRING_IO.write(datatype.toString(), out);
						}
					} else {
                        out.writeByte(ValueType.BUILTIN_TYPED_LITERAL.id);
                        STRING_IO.writeLongString(label, out);
                        out.writeByte(datatypeIndex);
                    }
				} else {
                    // The compressed form always stores the datatype as a full IRI string,
                    // builtins included, and read rebuilds it with Values.iri.
                    out.writeByte(ValueType.TYPED_LITERAL_COMPRESSED.id);
                    writeCompressed(label, out);
                    STRING_IO.write(datatype.toString(), out);
                }
			}
			else {
				if (label.length() < mCompressLiteralThreshold) {
					out.writeByte(ValueType.LANG_LITERAL.id);
                    STRING_IO.writeLongString(label, out);
				}
				else {
					out.writeByte(ValueType.LANG_LITERAL_COMPRESSED.id);
                    writeCompressed(label, out);
				}

				// The get() call relies on isLanguageLiteral having confirmed that a tag is
				// present; the normalised tag is always written after the label.
				String lang = theLiteral.lang().get();
				lang = mLanguageHandler.normalizeLanguageTag(lang);
				STRING_IO.write(lang, out);
			}
		}
		else {
			// Every other value is treated as a Statement, so a value of any other kind fails the
			// cast with ClassCastException. When add is true and edge properties are off,
			// checkState throws IllegalStateException before anything is written.
			if (add) {
				Preconditions.checkState(mEdgeProps, "Option edge.properties is not enabled for this database, cannot add an edge property to: %s", value);
			}

			Statement statement = (Statement) value;

			out.writeByte(ValueType.STATEMENT_REF.id);

			// The mapper is chosen once, so all four parts are either added or only looked up.
			ToLongFunction<Value> mapper = add? dict::add: dict::getID;

			// The parts are written as subject, predicate, object, context, which is the order
			// read expects.
			out.writeLong(mapper.applyAsLong(statement.subject()));
			out.writeLong(mapper.applyAsLong(statement.predicate()));
			out.writeLong(mapper.applyAsLong(statement.object()));
			out.writeLong(mapper.applyAsLong(statement.context()));
		}

		return out;
	}

	/**
	 * Payload layout: int uncompressed length, int compressed length, then the deflated bytes. The
	 * label is first serialised with writeLongString, so after inflation readCompressed can parse
	 * it back with readLongString.
	 */
	private void writeCompressed(String theString, DataOutput out) throws IOException {
		ByteOutput uncompressedData = new ByteOutput(mCompressLiteralThreshold);
		STRING_IO.writeLongString(theString, uncompressedData);

		Deflater compressor = new Deflater();

		try {
			compressor.setInput(uncompressedData.data, 0, uncompressedData.length);
			compressor.finish();

			ByteOutput compressedData = new ByteOutput(mCompressLiteralThreshold);
			byte[] buf = new byte[1024];
			// Deflates in 1024-byte chunks until the compressor reports that all of the finished
			// input has been emitted.
			while (!compressor.finished()) {
				final int count = compressor.deflate(buf);
				compressedData.write(buf, 0, count);
			}

			out.writeInt(uncompressedData.length);
			out.writeInt(compressedData.length);
			out.write(compressedData.data, 0, compressedData.length);
		} finally {
			// Frees the deflater's native resources even if a write throws.
			compressor.end();
		}
	}

	private static String readCompressed(ByteBuffer in) throws IOException {
		Inflater decompressor = new Inflater();

		try {
			// The two length ints are read in the order writeCompressed writes them.
			int uncompressedDataLength = in.getInt();
			int compressedDataLength = in.getInt();

			byte[] compressedData = new byte[compressedDataLength];
			in.get(compressedData, 0, compressedDataLength);

			decompressor.setInput(compressedData);

			byte[] uncompressedData = new byte[uncompressedDataLength];
			// Inflates in one call into a buffer of exactly the recorded size; the asserts below
			// run only when JVM assertions are enabled.
			final int count = decompressor.inflate(uncompressedData);

			assert count == uncompressedDataLength;
			assert decompressor.finished();

			// The buffer is wrapped big-endian so that readLongString can parse the label with the
			// same byte order it was serialised in.
			ByteBuffer bytes = ByteBuffers.wrap(uncompressedData, ByteOrder.BIG_ENDIAN);
			return STRING_IO.readLongString(bytes);
		} catch (DataFormatException e) {
			throw new IOException(e);
		} finally {
			decompressor.end();
		}
	}
}

/*
 * Packs one ordered-by value into an eight-byte prefix: a leading byte naming the kind of value,
 * or an IRI's namespace id, followed by a short payload padded with NO_INLINE bytes.
 * inlineArgumentLong evaluates the expression and dispatches by value kind to inlineString,
 * inlineTypedLiteral or dumpNoInline. Subclasses supply the byte order through inlineLong and
 * through the read methods that decode a prefix held as a long. The namespace map and counter
 * persist across calls, so namespace ids depend on the order in which IRIs are first seen by one
 * instance.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections.io.inline;

import com.selrobex.common.io.ByteWriter;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.BNode;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.impl.LongIntegerLiteral;

import java.io.IOException;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

public abstract class LongInliner {

	/**
	 * inlineNoValue writes this as a whole zero long when there are no ordered fields; no type
	 * constant uses the byte 0.
	 */
	public static final long NO_VALUE = 0x00l;
	
	public static final byte INLINED_BNODE = (byte) 0x01; 
	
	public static final byte INLINED_TYPED_BOOLEAN = (byte) 0x02;
	public static final byte INLINED_TYPED_INT = (byte) 0x03;
	public static final byte INLINED_TYPED_LONG = (byte) 0x04;
	public static final byte INLINED_TYPED_FLOAT = (byte) 0x05;
	
	public static final byte INLINED_STRING = (byte) 0x06;
	/**
	 * Marks a value with no usable prefix; inlineDummy also writes it as the padding byte.
	 */
	public static final byte NO_INLINE = (byte) 0x07;
	
	/**
	 * Maps an IRI namespace to the id byte written in place of a type byte; ids are assigned here
	 * in first-seen order.
	 */
	private final Map<String, Byte> mNameSpaces = new HashMap<String, Byte>();
	
	// namespace ids start after the reserved type bytes; ids stay below 127.
	private byte mNameSpaceIndex = 0x08;
	
	
	public final void inlineArgumentLong(final OrderBy theOrderBy, final ValueSolution theValueSolution, final ByteWriter theByteWriter) throws IOException {
		final ValueOrError aValueOrError = theOrderBy.getExpression().evaluate(theValueSolution);
		
		if (aValueOrError.isError()) {
			// errors are not inlined
			dumpNoInline(theByteWriter);
			return;
		}
		
		final Value aValue = aValueOrError.value();
		
		if (aValue instanceof IRI) {
			// separate the namespace in the beginning
			final IRI aUri = (IRI) aValue;
			
			final String aNameSpace =  aUri.namespace();
			final Byte aIndex = mNameSpaces.get(aNameSpace);
			
			if (aIndex != null) {
				theByteWriter.writeByte(aIndex);
				inlineString(aUri.localName(), theByteWriter);
			}
			else {
				// Ids run from 8 through 126, so at most 119 namespaces get an id. After that,
				// IRIs fall back to INLINED_STRING with the leading chars of aValue.toString().
				if (mNameSpaceIndex < 127) {
					final byte aNameSpaceIndex = mNameSpaceIndex;
					
					mNameSpaces.put(aNameSpace, mNameSpaceIndex);
					mNameSpaceIndex++;
					
					theByteWriter.writeByte(aNameSpaceIndex);
					inlineString(aUri.localName(), theByteWriter);
				}
				else {
					// there are too many namespaces in the list, just inline the string.
					theByteWriter.writeByte(INLINED_STRING);
					inlineString(aValue.toString(), theByteWriter);
				}
			}
		}
		else if (aValue instanceof BNode) {
			theByteWriter.writeByte(INLINED_BNODE);
			
			final String aStringValue = aValue.toString();
			inlineString(aStringValue, theByteWriter);
		}
		else if (aValue instanceof Literal) {
			final Literal aLiteral = (Literal) aValue;
			
			if (Literal.isLanguageLiteral(aLiteral)) {
				theByteWriter.writeByte(INLINED_STRING);
				final String aStringValue = aLiteral.label();
				inlineString(aStringValue, theByteWriter);
			}
			else if (aLiteral.datatype() != Datatype.STRING) {
				inlineTypedLiteral(theByteWriter, aLiteral);
			}
			else {
				theByteWriter.writeByte(INLINED_STRING);
				final String aStringValue = aLiteral.label();
				inlineString(aStringValue, theByteWriter);
			}
		}
		else {
			dumpNoInline(theByteWriter);
		}
	}

	public void inlineString(final String theTruncatedString, final ByteWriter theByteWriter) throws IOException {
		// Keeps at most three chars. "abcdef" writes length 3, then a, b, c and no padding; "ab"
		// writes length 2, two chars and two padding bytes; "" writes length 0 and six padding
		// bytes.
		final int aStringLength = Math.min(theTruncatedString.length(), 3);
		
		theByteWriter.writeByte((byte) aStringLength);
		
		for (int aIndex = 0; aIndex < aStringLength; aIndex++) {
			theByteWriter.writeChar(theTruncatedString.charAt(aIndex));
		}
		// pad to 8 bytes: type byte, length byte and up to three chars
		inlineDummy(theByteWriter, 6 - aStringLength * 2);
	}
	
	public void inlineTypedLiteral(final ByteWriter theByteWriter, final Literal theLiteral) throws IOException {
		switch (theLiteral.datatype()) {
			case BOOLEAN:
				theByteWriter.writeByte(INLINED_TYPED_BOOLEAN);
				theByteWriter.writeByte(Literal.booleanValue(theLiteral) ? (byte) 0x1  : (byte) 0x0);
				inlineDummy(theByteWriter, 6);
				break;
			case INT:
			case SHORT:
			case BYTE:
			case GYEAR:
			case UNSIGNED_BYTE:
			case UNSIGNED_SHORT:
				theByteWriter.writeByte(INLINED_TYPED_INT);
				theByteWriter.writeInt(Literal.intValue(theLiteral));
				inlineDummy(theByteWriter, 3);
				break;
			case INTEGER:
				// Only LongIntegerLiteral values go straight to the 48-bit check; other INTEGER
				// literals go through inlineBigInteger, which first checks that the value fits in
				// a long.
				if (theLiteral instanceof LongIntegerLiteral) {
					final long aValue = Literal.longValue(theLiteral);
					
					if (checkLongAndDump(theByteWriter, aValue)) {
						return;
					}
					
					inlineLong(theByteWriter, Literal.longValue(theLiteral));
				}
				else {
					inlineBigInteger(theByteWriter, theLiteral);
				}
				break;
			case LONG:
			case UNSIGNED_INT:
			case UNSIGNED_LONG:
				final long aValue = Literal.longValue(theLiteral);
				
				if (checkLongAndDump(theByteWriter, aValue)) {
					return;
				}
				
				inlineLong(theByteWriter, aValue);
				break;
			case FLOAT:
				theByteWriter.writeByte(INLINED_TYPED_FLOAT);
				theByteWriter.writeFloat(Literal.floatValue(theLiteral));
				inlineDummy(theByteWriter, 3);
				break;
			// A double needs all eight bytes, which leaves no room for the type byte, so it is not
			// inlined.
			case DOUBLE:
				dumpNoInline(theByteWriter);
				break;
			case STRING:
			case LANG_STRING:
				final String aStringValue = theLiteral.label();
				theByteWriter.writeByte(INLINED_STRING);
				inlineString(aStringValue, theByteWriter);
				break;
			default:
				dumpNoInline(theByteWriter);
				break;
		}
	}
	
	/**
	 * Returns true if the value was dumped, otherwise writes the long type byte and returns false.
	 */
	private boolean checkLongAndDump(final ByteWriter theByteWriter, final long aValue) throws IOException {
		// Math.abs(Long.MIN_VALUE) stays negative and the arithmetic shift keeps it negative, so
		// it needs its own test. Otherwise any value with an absolute value of 2^48 or more is
		// dumped: 281474976710655 is inlined, 281474976710656 is not.
		if (aValue == Long.MIN_VALUE || (Math.abs(aValue) >> 48) > 0L) {
			// the minimum long and values needing more than 48 bits can not be inlined.
			dumpNoInline(theByteWriter);
			return true;
		}
		else{
			theByteWriter.writeByte(INLINED_TYPED_LONG);
			return false;
		}
	}
	
	public void dumpNoInline(ByteWriter theByteWriter) throws IOException {
		theByteWriter.writeByte(NO_INLINE);
		// Seven padding bytes follow the type byte, so a dumped value still takes the full
		// eight-byte slot.
		inlineDummy(theByteWriter, Long.BYTES - Byte.BYTES);
	}

	public void inlineDummy(final ByteWriter theByteWriter, final int theBytesNumber) throws IOException {
		for (int i = 0; i < theBytesNumber; i++) {
			theByteWriter.writeByte(NO_INLINE);
		}
	}
	
	public void inlineBigInteger(final ByteWriter theByteWriter, final Literal theLiteral) throws IOException {
		final BigInteger aBigInteger = Literal.integerValue(theLiteral);
		final byte[] aValues = aBigInteger.toByteArray();
		
		// write them as longs
		if (aValues.length <= Long.BYTES) {
			final long aValue = Literal.longValue(theLiteral);
			
			if (checkLongAndDump(theByteWriter, aValue)) {
				return;
			}
			
			inlineLong(theByteWriter, aValue);
		}
		else {
			dumpNoInline(theByteWriter);
		}
	}
	
	/**
	 * Writes the payload after the INLINED_TYPED_LONG byte that checkLongAndDump has already
	 * written; its byte order must match the read methods of the same subclass.
	 */
	protected abstract void inlineLong(ByteWriter theByteWriter, long theValue) throws IOException;

	
	public abstract byte readType(long theInlinedLongValue);
	
	public abstract byte readStringLength(long theInlinedLongValue);
	
	public abstract char readChar(long theInlinedLongValue, int theIndex);
	
	public abstract boolean readBoolean(long theInlinedLongValue);

	public abstract int readInt(long theInlinedLongValue);
	
	public abstract long readLong(long theInlinedLongValue);
	
	public float readFloat(final long theInlinedLongValue) {
		// Decodes the int payload returned by readInt as float bits, matching the four bytes that
		// inlineTypedLiteral writes with writeFloat after INLINED_TYPED_FLOAT.
		return Float.intBitsToFloat(readInt(theInlinedLongValue));
	}

	public void inlineNoValue(ByteWriter theByteWriter) throws IOException {
		// The whole eight bytes are zero, unlike dumpNoInline, which starts with NO_INLINE.
		theByteWriter.writeLong(NO_VALUE);
	}
}

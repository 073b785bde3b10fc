package com.selrobex.drasator.index.dictionary;

import com.selrobex.common.primitives.Bits;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.XMLCalendar;
import com.drasator.stark.impl.BigIntegerLiteral;
import com.drasator.stark.impl.CalendarLiteral;
import com.drasator.stark.util.DateTimeInlineUtils;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * ValueInliner encodes/decodes inlineable Literals (see below) into/from an inlined tagged
 * encoded long.  The 64 bit long is comprised of a 3 bit datatype tag, an inline flag and
 * 59 bits of payload.
 * <p>
 *  Bit 62 is always set to indicate an inlined value.
 *  Bits 59-61 are the datatype of the inlined value.
 *  Bits 0-58 hold the inlined value itself.
 *  <p>
 *  Integral datatypes (int, long, integer, ...) that can be represented within the 59 payload
 *  bits are inlineAbles.  Floats can be inlined by taking the float bits and using them as
 *  an int, so these are inlineAbles as well.  Doubles and decimals are inlined the same
 *  way, as an unscaled value x and a scale s: $x\times10^{-s}$.
 *  <p>
 * The 3 bit tag allows for up to 8 different datatypes to be inlined.  This
 * is an "object" type model, so we explicitly encode the type of the object.  Currently
 * 7 are defined.
 */
public final class ValueInliner {
    // reserved value for cases where the provided value cannot be inlined
    public static final long NOT_INLINABLE = -1;

    /**
     * Number of bits in a long.
     */
    private static final int LONG_LENGTH = 64;

    /**
     * Number of bits used for actual inlined value
     */
    private static final int INLINED_LENGTH = 59;

    /**
     * The bit index of the flag marking a value as inlined
     */
    private static final int INLINE_FLAG_BIT = LONG_LENGTH - 2;

    /**
     * Number of bits (length) of the tag used to designate the type of inlined value
     */
    private static final int TYPE_LENGTH = 3;

    /**
     * INLINED_TYPES represents the values used to designate the type of inlined value
     */
    enum INLINED_TYPES {
        /**
         * Each number is the tag written into bits 59-61 and also the index into the factory's
         * inliner array, which is sized by values().length. The numbers must stay unique, dense
         * from 0 and below 8, and renumbering changes how already encoded longs decode.
         */
        DECIMAL(0),
        INTEGER(1),
        FLOAT(2),
        DOUBLE_AS_DECIMAL(3),
        DATE(4),
        DATETIME(5),
        BOOLEAN(6);

        private final int mDatatype;

        INLINED_TYPES(int theType) {
            mDatatype = theType;
        }

        int getDatatype() {
            return mDatatype;
        }
    }

    private final LiteralInlinerProvider mInlinerProvider;

    interface LiteralInlinerProvider {

        LiteralInliner getInliner(Datatype theDatatype);

        LiteralInliner getInliner(int theInlinedDatatype);
    }

    interface LiteralInliner {
        /**
         * Attempt to inline the provided {@link Literal}
         *
         * @param theLiteral the literal to inline
         * @return the inlined version, or {@link ValueInliner#NOT_INLINABLE} if it cannot be inlined
         */
        long inlineLiteral(Literal theLiteral);

        /**
         * Extracts a literal value from the provided long.  Note that the caller must have already
         * verified with {@link ValueInliner#isInlined(long)} that the long encodes a literal in the
         * first place, otherwise the behavior of this method is undefined
         *
         * @param theValue the inlinable value
         * @return the extracted literal
         */
        Literal extract(long theValue);
    }

    ValueInliner(LiteralInlinerProvider theProvider) {
        mInlinerProvider = theProvider;
    }


    /**
     * Never throws. A null or non-literal value, a UDF-typed literal, a datatype without an
     * inliner, or any exception raised while converting the label all give NOT_INLINABLE.
     */
    public long inline(final Value theValue) {

        try {
            if (!(theValue instanceof Literal)) {
                return NOT_INLINABLE;
            }
            Literal aLiteral = (Literal) theValue;

            Datatype aDatatype = aLiteral.datatype();

            if (aDatatype == Datatype.UDF) {
                return NOT_INLINABLE;
            }

            LiteralInliner aInliner = mInlinerProvider.getInliner(aDatatype);

            if (aInliner == null) {
                return NOT_INLINABLE;
            }

            return aInliner.inlineLiteral(aLiteral);
        }
        catch (Exception e) {
            return NOT_INLINABLE;
        }
    }


    public Literal extract(final long theLong) {
        if (isInlined(theLong)) {

            // Reads the 3-bit tag from bits 59-61.
            long aDatatype = Bits.extractBits(theLong, INLINED_LENGTH, INLINE_FLAG_BIT);
            LiteralInliner aInliner = mInlinerProvider.getInliner((int) aDatatype);

            if (aInliner != null) {
                return aInliner.extract(theLong);
            }
        }

        // Returns null for longs that are not inlined and for tags with no inliner in this
        // version, such as the boolean tag under version 0, or tag 7.
        return null;
    }

    public static boolean isInlined(final long theLong) {
        // NOT_INLINABLE is -1, which has every bit set, including the flag bit 62. It must be
        // excluded explicitly or it would read as an inlined value.
        return theLong != NOT_INLINABLE && Bits.isSet(theLong, INLINE_FLAG_BIT);
    }

    /**
     * Keeps only payload bits 0-58, dropping the tag and the flag.
     */
    static long maskReservedBits(long theLong) {
        return theLong & Bits.bitMask(0, INLINED_LENGTH);
    }


    abstract static class AbstractInliner implements LiteralInliner {
        /**
         * Builds the header shared by every encoding: the tag in bits 59-61 plus the inline flag.
         * Payload bits start out zero.
         */
        long inlineDatatype(long theDatatype) {
            long aBits = Bits.setBits(0L, theDatatype, INLINED_LENGTH, INLINED_LENGTH + TYPE_LENGTH);
            aBits = Bits.setBits(aBits, INLINE_FLAG_BIT, LONG_LENGTH - 1);

            return aBits;
        }
    }

    static class BooleanInliner extends AbstractInliner {

        @Override
        public long inlineLiteral(Literal theLiteral) {

            final String aLabel = theLiteral.label();
            int aIntValue = 0;
            long aInlined = inlineDatatype(INLINED_TYPES.BOOLEAN.getDatatype());

            // Accepts only "1", "0", and "true" or "false" in any case. The payload is 1 or 0, and
            // any other label is not inlined.
            if (aLabel.equals("1") || aLabel.equalsIgnoreCase("true")) {
                aIntValue = 1;
            }
            else if (!aLabel.equals("0") && !aLabel.equalsIgnoreCase("false")) {
                return NOT_INLINABLE;
            }

            aInlined = Bits.setBits(aInlined, aIntValue, 0, INLINED_LENGTH);

            return aInlined;
        }

        @Override
        public Literal extract(long theValue) {
            // Any nonzero payload decodes as true.
            long aExtracted = Bits.extractBits(theValue, 0, INLINED_LENGTH);
            return Values.literal(aExtracted != 0);
        }
    }


    /**
     * An inlinable date
     *
     * Encoded the same way as a dateTime, but tagged with its own
     * datatype so that it is extracted as a date.
     *
     * @see DateTimeInliner
     */
    static class DateInliner extends DateTimeInliner {

        @Override
        public Literal extract(long theLong) {
            return new CalendarLiteral.Inlined(theLong, Datatype.DATE);
        }

        /**
         * Only the tag differs from DateTimeInliner; the payload comes from the same dateTime
         * encoding.
         */
        @Override
        long getDatatype() {
            return INLINED_TYPES.DATE.getDatatype();
        }
    }

    /**
     * An inlinable dateTime
     *
     * For dates and dateTimes we don't really need to differentiate
     * between the two things when inlining dateTimes.  Since all
     * dates only have the implicit time 00:00:00.000, we can always
     * store dates internally as dateTimes.
     */
    public static class DateTimeInliner extends AbstractInliner {

        DateTimeInliner() {}

		@Override
		public long inlineLiteral(Literal theLiteral) {

            XMLCalendar aXMLCal = Literal.xmlCalendarValue(theLiteral);

            // DateInliner overrides getDatatype(), so the tag written here is date or dateTime
            // depending on the subclass.
            long aInlined = inlineDatatype(getDatatype());

            return DateTimeInlineUtils.inline(aXMLCal, aInlined);
		}

        long getDatatype() {
            return INLINED_TYPES.DATETIME.getDatatype();
        }

		@Override
		public Literal extract(long theLong) {
			return new CalendarLiteral.Inlined(theLong, Datatype.DATETIME);
		}
    }

    /**
     * An inlinable integer
     */
    static class IntegerInliner extends AbstractInliner {
        /**
         * This is the 59-bit two's-complement range: MAX is 2^58 - 1 = 288230376151711743 and MIN
         * is -2^58.
         */
        final long MAX_INTEGER = (1L << (INLINED_LENGTH - 1)) - 1;
        final long MIN_INTEGER = -(1L << (INLINED_LENGTH - 1));

        @Override
        public long inlineLiteral(Literal theLiteral) {

            try {
                // inlining of a integer is just bit compaction

                long aLong;

                if (theLiteral instanceof BigIntegerLiteral) {
                    BigInteger val = ((BigIntegerLiteral) theLiteral).integerValue();

                    // bitLength excludes the sign bit, so a limit of 58 bits gives the same range
                    // as MIN_INTEGER..MAX_INTEGER.
                    if (val.bitLength() > INLINED_LENGTH - 1) {
                        return NOT_INLINABLE;
                    }
                    else {
                        aLong = val.longValue();
                    }
                }
                else {
                    aLong = Literal.longValue(theLiteral);

                    if (aLong > MAX_INTEGER || aLong < MIN_INTEGER) {
                        return NOT_INLINABLE;
                    }
                }

                long aInlined = inlineDatatype(INLINED_TYPES.INTEGER.getDatatype());

                return inlineLong(aInlined, aLong);
            }
            catch (IllegalArgumentException e) {
                return NOT_INLINABLE;
            }
        }

        long inlineLong(long theInlined, long theInt) {
            // Only bits 0-58 are the payload. Negative values come back through the sign extension
            // in extractLong.
            theInlined = Bits.setBits(theInlined, theInt, 0, INLINED_LENGTH);

            return theInlined;
        }

        long extractLong(long theValue) {
            long aExtracted = Bits.extractBits(theValue, 0, INLINED_LENGTH);

            // sign-extend the 59 bit value to a full long
            if (Bits.isSet(aExtracted, INLINE_FLAG_BIT - TYPE_LENGTH - 1)) {
                // Bit 58 is the payload sign and the mask sets bits 59-63. Example: -1 is stored
                // as 59 one-bits, 0x07FFFFFFFFFFFFFF, and the OR restores 0xFFFFFFFFFFFFFFFF.
                aExtracted |= 0xF800000000000000L;
            }

            return aExtracted;
        }

        @Override
        public Literal extract(long theValue) {
            return Values.literal(extractLong(theValue), Datatype.INTEGER);
        }
    }


    /**
     * An inlinable float.
     *
     * A float can be represented with 32-bits, which easily fits into
     * the size of the inlinable space.  So, we simply use the raw
     * IEEE 754 32-bit representation of the float, this enables us to
     * do full round-trip from float to inline and back.
     */
    static class FloatInliner extends IntegerInliner {

        @Override
        public long inlineLiteral(Literal theLiteral) {
            float aFloatValue = Literal.floatValue(theLiteral);

            // NaN and infinities are rejected. -0.0f has ordinary bits and is inlined.
            if (!Float.isNaN(aFloatValue) && !Float.isInfinite(aFloatValue)) {

                long aInlined = inlineDatatype(INLINED_TYPES.FLOAT.getDatatype());

                // since a float is represented internally with 32 bits, we can pack it directly in here
                return super.inlineLong(aInlined, Float.floatToIntBits(aFloatValue));
            }
            else {
                return NOT_INLINABLE;
            }
        }

        @Override
        public Literal extract(long theValue) {
            // floatToIntBits was widened to long with sign extension, so a float with its sign bit
            // set comes back as a negative long. The int cast restores the exact 32 raw bits.
            int aExtracted = (int) extractLong(theValue);

            return Values.literal(Float.intBitsToFloat(aExtracted));
        }
    }


    /**
     * Stores a {@link BigDecimal} in the 59 payload bits: the unscaled
     * value in the low 49 bits and the shifted scale in the 10 bits above.
     */
    static class DecimalInliner extends AbstractInliner {
        /**
         * Layout: the unscaled value sits in bits 0-48 (49 bits, with bit 48 as its sign) and the
         * scale in the 10 bits 49-58.
         */
        static final int DECIMAL_SCALE    = 0xa;
        static final int DECIMAL_MANTISSA = 48;

        static final long MAX_UNSCALED = (1L << DECIMAL_MANTISSA);

        static final BigInteger MAX_I = BigInteger.valueOf(MAX_UNSCALED);
        static final BigInteger MIN_I = BigInteger.valueOf(-MAX_UNSCALED);

        static final int MAX_SCALE = (1 << DECIMAL_SCALE);

        static final int MAX_S = (MAX_SCALE/2 - 1);
        /**
         * The scale range -512..511 is stored as scale - MIN_S, which gives 0..1023 and fits 10
         * bits.
         */
        static final int MIN_S = -(MAX_SCALE/2);

        static final int SCALE_LO = DECIMAL_MANTISSA + 1;
        static final int SCALE_HI = INLINED_LENGTH;

        static final int VALUE_LO = 0;
        static final int VALUE_HI = DECIMAL_MANTISSA + 1;

        @Override
        public long inlineLiteral(Literal theLiteral) {
            BigDecimal aBigDec = Literal.decimalValue(theLiteral);

            BigInteger aValue = aBigDec.unscaledValue();
            int aScale = aBigDec.scale();

            if (canInline(aValue, aScale)) {
                long aInlined = inlineDatatype(getDatatype());
                return inlineDecimal(aInlined, aValue, aScale);
            }
            else {
                return NOT_INLINABLE;
            }
        }


        boolean canInline(BigInteger theValue, int theScale) {
           return theValue.compareTo(MAX_I) < 0 && theValue.compareTo(MIN_I) >= 0 &&
               theScale <= MAX_S && theScale >= MIN_S;
        }

        /**
         * Example: 1.25 has unscaled 125 and scale 2, so the scale field holds 514 and the value
         * field holds 125.
         */
        long inlineDecimal(long theLong, BigInteger theValue, int theScale) {
           // shifted scale (no negative ints!)
           long aInlined = Bits.setBits(theLong, theScale - MIN_S, SCALE_LO, SCALE_HI);
           aInlined = Bits.setBits(aInlined, theValue.longValue(), VALUE_LO, VALUE_HI);

           return aInlined;
        }

        long getDatatype() {
            return INLINED_TYPES.DECIMAL.getDatatype();
        }

        @Override
        public Literal extract(long theValue) {
           return Values.literal(extractDecimal(theValue));
        }

        BigDecimal extractDecimal(long theValue) {
           // Reverses the shift, so a stored 514 gives scale 2.
           int aScale = (int) Bits.extractBits(theValue, SCALE_LO, SCALE_HI) + MIN_S;
           long aValue = Bits.extractBits(theValue, VALUE_LO, VALUE_HI);

           if (Bits.isSet(theValue, DECIMAL_MANTISSA)) {
              // sign-extend the 49 bit unscaled value to a full long
              aValue |= 0xFFFE000000000000L;
           }

           return BigDecimal.valueOf(aValue, aScale);
        }
    }

    /**
     * Strips trailing decimal zeros from the unscaled value, lowering the scale for each one, so
     * numerically equal decimals share one encoding. Example: 1.200 (1200, scale 3) and 1.2 (12,
     * scale 1) both end as 12 with scale 1. Zero and single digits are left unchanged. Decoding is
     * inherited.
     */
    static class NormalizedDecimalInliner extends DecimalInliner {

        @Override
        long inlineDecimal(long theLong, BigInteger theValue, int theScale) {
            long aCompactValue = theValue.longValue();
            while (Math.abs(aCompactValue) >= 10 && ((aCompactValue & 1) == 0) && aCompactValue % 10 == 0) {
                aCompactValue /= 10;
                theScale--;
            }
            // shifted scale (no negative ints!)
            long aInlined = Bits.setBits(theLong, theScale - MIN_S, SCALE_LO, SCALE_HI);
            aInlined = Bits.setBits(aInlined, aCompactValue, VALUE_LO, VALUE_HI);

            return aInlined;
        }
    }

    static class DoubleAsDecimalInliner extends DecimalInliner {
        // up to 1e22 values can be represented exactly as doubles.
        // we use this to quickly go back from a decimal to a double
        private static final double[] DOUBLE_10_POW = {
                1.0d, 1.0e1d, 1.0e2d, 1.0e3d, 1.0e4d, 1.0e5d,
                1.0e6d, 1.0e7d, 1.0e8d, 1.0e9d, 1.0e10d, 1.0e11d,
                1.0e12d, 1.0e13d, 1.0e14d, 1.0e15d, 1.0e16d, 1.0e17d,
                1.0e18d, 1.0e19d, 1.0e20d, 1.0e21d, 1.0e22d,
               };

        @Override
        public long inlineLiteral(Literal theLiteral) {
            double aVal = Literal.doubleValue(theLiteral);

            // Here the decimal comes from the literal's label. NormalizedDoubleAsDecimalInliner
            // builds it from the parsed double instead.
            BigDecimal aBigDec = getDecimal(theLiteral, aVal);

            BigInteger aValue = aBigDec.unscaledValue();
            int aScale = aBigDec.scale();

            // NaN is never inlined. In the normalized subclass a NaN or infinite double already
            // throws NumberFormatException in BigDecimal.valueOf, which inline() maps to
            // NOT_INLINABLE.
            if (!Double.isNaN(aVal) && canInline(aValue, aScale)) {
                long aInlined = inlineDatatype(getDatatype());
                return inlineDecimal(aInlined, aValue, aScale);
            }
            else {
                return NOT_INLINABLE;
            }
        }

        BigDecimal getDecimal(Literal theLiteral, double theDoubleVal) {
            return Literal.decimalValue(theLiteral);
        }

        @Override
        public Literal extract(long theValue) {
            int aScale = (int) Bits.extractBits(theValue, SCALE_LO, SCALE_HI) + MIN_S;
            long aValue = Bits.extractBits(theValue, VALUE_LO, VALUE_HI);
            if (Bits.isSet(theValue, DECIMAL_MANTISSA)) {
               // sign-extend the 49 bit unscaled value to a full long
               aValue |= 0xFFFE000000000000L;
            }
            double aDouble;
            // For scales 1 to 22 the unscaled value, at most about 2^48 and so exact as a double,
            // is divided or multiplied by an exact power of ten. That rounds only once, matching
            // the BigDecimal path without its cost. Example: 125 with scale 2 gives 125 / 100.0 =
            // 1.25. Scale 0 and |scale| of 23 or more take the BigDecimal path.
            if (aScale > 0 && aScale < DOUBLE_10_POW.length) {
               aDouble = ((double)aValue) / DOUBLE_10_POW[aScale];
            }
            else if (aScale < 0 && aScale > -(DOUBLE_10_POW.length)) {
               aDouble = ((double)aValue) * DOUBLE_10_POW[-aScale];
            }
            else {
               aDouble = BigDecimal.valueOf(aValue, aScale).doubleValue();
            }
            return Values.literal( aDouble );
        }

        @Override
        long getDatatype() {
            return INLINED_TYPES.DOUBLE_AS_DECIMAL.getDatatype();
        }
    }

    /**
     * An inlinable double which is serialized as a BigDecimal.
     */
    static class NormalizedDoubleAsDecimalInliner extends DoubleAsDecimalInliner{

        @Override
        BigDecimal getDecimal(Literal theLiteral, double theDoubleVal) {
            // BigDecimal.valueOf(double) goes through Double.toString, so the digits are the
            // shortest that identify the double, whatever the label looked like. Example: 0.1
            // becomes unscaled 1 with scale 1.
            return BigDecimal.valueOf(theDoubleVal);
        }
    }
}

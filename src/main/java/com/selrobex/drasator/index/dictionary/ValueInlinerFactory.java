/*
 * Builds ValueInliner instances whose provider resolves inliners two ways: by source datatype when
 * encoding and by the stored 3-bit tag when decoding. Both lookups are driven by one inlining
 * version, which is read from index metadata or defaults to the latest. Version 0 has no boolean
 * inliner, version 1 adds it, and version 2 and above swap the decimal and double inliners for
 * normalizing ones. The inliner objects are static singletons shared by every ValueInliner this
 * class creates.
 */
package com.selrobex.drasator.index.dictionary;

import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.metadata.Metadata;
import com.drasator.stark.Datatype;

/**
 * Provides various flavors of  {@link ValueInliner} objects.
 */
public class ValueInlinerFactory {

    /**
     * Used by the no-argument create; versions above this one select the same inliners as version
     * 2.
     */
    private static final int LATEST_VERSION = 2;

    // integer types: long, int, short, byte, unsigned_long, unsigned_int, unsigned_short, unsigned_byte
    // plus, integer, negative_integer, non_positive_integer, non_negative_integer, positive_integer
    private static final ValueInliner.LiteralInliner INTEGER_INLINER = new ValueInliner.IntegerInliner();
    // float
    private static final ValueInliner.LiteralInliner FLOAT_INLINER = new ValueInliner.FloatInliner();
    // decimal
    private static final ValueInliner.LiteralInliner DECIMAL_INLINER = new ValueInliner.DecimalInliner();
    /**
     * Strips factors of ten from the unscaled value before packing, e.g. unscaled 1500 with scale
     * 2 becomes 150 with scale 1, then 15 with scale 0.
     */
    private static final ValueInliner.LiteralInliner NORMALIZED_DECIMAL_INLINER = new ValueInliner.NormalizedDecimalInliner();
    // double
    private static final ValueInliner.LiteralInliner DOUBLE_AS_DECIMAL_INLINER = new ValueInliner.DoubleAsDecimalInliner();
    /**
     * Takes the decimal from BigDecimal.valueOf of the double rather than from the literal's own
     * decimal value, then normalizes it like the decimal inliner.
     */
    private static final ValueInliner.LiteralInliner NORMALIZED_DOUBLE_AS_DECIMAL_INLINER = new ValueInliner.NormalizedDoubleAsDecimalInliner();
    // date
    private static final ValueInliner.LiteralInliner DATE_INLINER = new ValueInliner.DateInliner();
    // datetime
    private static final ValueInliner.LiteralInliner DATE_TIME_INLINER = new ValueInliner.DateTimeInliner();

    // boolean
    private static final ValueInliner.LiteralInliner BOOLEAN_INLINER = new ValueInliner.BooleanInliner();


    public static ValueInliner create(Metadata theIndexMetadata) {
        // Encoders and decoders chosen for the version the metadata reports, so tags are decoded
        // with the same classes as that version's encoders.
        int aVersion = theIndexMetadata.get(IndexOptions.INLINING_VERSION).intValue();
        return create(aVersion);
    }

    public static ValueInliner create() {
        return create(LATEST_VERSION);
    }

    static ValueInliner create(int theInliningVersion) {
        // One slot per tag, so 7 slots for tags 0 to 6; slots left unset stay null, and extract
        // then returns null for that tag.
        ValueInliner.LiteralInliner[] aAllInliners = new ValueInliner.LiteralInliner[ValueInliner.INLINED_TYPES.values().length];

        aAllInliners[ValueInliner.INLINED_TYPES.DECIMAL.getDatatype()] = DECIMAL_INLINER;
        aAllInliners[ValueInliner.INLINED_TYPES.INTEGER.getDatatype()] = INTEGER_INLINER;
        aAllInliners[ValueInliner.INLINED_TYPES.FLOAT.getDatatype()] = FLOAT_INLINER;
        aAllInliners[ValueInliner.INLINED_TYPES.DOUBLE_AS_DECIMAL.getDatatype()] = DOUBLE_AS_DECIMAL_INLINER;
        aAllInliners[ValueInliner.INLINED_TYPES.DATE.getDatatype()] = DATE_INLINER;
        aAllInliners[ValueInliner.INLINED_TYPES.DATETIME.getDatatype()] = DATE_TIME_INLINER;

        // Below version 1 the BOOLEAN slot stays null, so boolean tags are not decoded.
        if (theInliningVersion > 0) {
            aAllInliners[ValueInliner.INLINED_TYPES.BOOLEAN.getDatatype()] = BOOLEAN_INLINER;
        }

        // Overwrites the plain decimal and double entries so decoding matches the datatype switch
        // below for the same version.
        if (theInliningVersion > 1) {
            aAllInliners[ValueInliner.INLINED_TYPES.DECIMAL.getDatatype()] = NORMALIZED_DECIMAL_INLINER;
            aAllInliners[ValueInliner.INLINED_TYPES.DOUBLE_AS_DECIMAL.getDatatype()] = NORMALIZED_DOUBLE_AS_DECIMAL_INLINER;
        }

        // A fresh array is built on each call and handed to the provider as is.
        return new ValueInliner(of(theInliningVersion, aAllInliners));
    }

    static ValueInliner.LiteralInlinerProvider of(final int theVersion, final ValueInliner.LiteralInliner[] theDatatypeToInliner) {

        return new ValueInliner.LiteralInlinerProvider() {
            @Override
            public ValueInliner.LiteralInliner getInliner(int theInlinedDatatype) {
                // extract passes a 3-bit tag in 0 to 7; tag 7 fails this check because the array
                // has 7 slots, so the lookup yields null.
                if (theInlinedDatatype >= 0 && theInlinedDatatype < theDatatypeToInliner.length) {
                    return theDatatypeToInliner[ theInlinedDatatype ];
                }

                return null;
            }

            @Override
            public ValueInliner.LiteralInliner getInliner(Datatype theDatatype) {
                // A null datatype makes this switch throw a NullPointerException, which
                // ValueInliner.inline catches and turns into NOT_INLINABLE.
                switch (theDatatype) {
                    case DECIMAL:
                        return theVersion > 1 ? NORMALIZED_DECIMAL_INLINER : DECIMAL_INLINER;
                    case INTEGER:
                    case LONG:
                    case INT:
                    case SHORT:
                    case BYTE:
                    case NON_POSITIVE_INTEGER:
                    case NEGATIVE_INTEGER:
                    case NON_NEGATIVE_INTEGER:
                    case POSITIVE_INTEGER:
                    case UNSIGNED_LONG:
                    case UNSIGNED_INT:
                    case UNSIGNED_SHORT:
                    case UNSIGNED_BYTE:
                        return INTEGER_INLINER;
                    case FLOAT:
                        return FLOAT_INLINER;
                    case DOUBLE:
                        return theVersion > 1 ? NORMALIZED_DOUBLE_AS_DECIMAL_INLINER : DOUBLE_AS_DECIMAL_INLINER;
                    case DATE:
                        return DATE_INLINER;
                    case DATETIME:
                        return DATE_TIME_INLINER;
                    case BOOLEAN:
                        if (theVersion > 0) {
                            return BOOLEAN_INLINER;
                        }
                        // Falls through to the null return, as do all datatypes not listed, so
                        // those literals are never inlined.
                        break;
                }

                return null;
            }
        };

    }
}

/*
 * Marks functions as casts and maps each cast implementation class to the datatype it produces.
 * Any code holding a CastFunction can then ask for the IRI of its target datatype.
 */
package com.selrobex.drasator.plan.filter.functions.cast;

import com.selrobex.drasator.plan.filter.functions.Function;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;

import shadow.com.google.common.google.common.collect.ImmutableMap;

public interface CastFunction extends Function {

    /**
     * Keys are exact runtime classes. ImmutableMap's builder rejects duplicate keys when build
     * runs, so each class can appear only once.
     */
    public static final ImmutableMap<Class<?>, Datatype> castFunctionDatatypes = ImmutableMap.<Class<?>, Datatype>builder()
                                              .put(BooleanCast.class, Datatype.BOOLEAN)
                                              .put(DateTimeCast.class, Datatype.DATETIME)
                                              .put(DecimalCast.class, Datatype.DECIMAL)
                                              .put(DoubleCast.class, Datatype.DOUBLE)
                                              .put(FloatCast.class, Datatype.FLOAT)
                                              .put(IntegerCast.class, Datatype.INTEGER)
                                              .put(StringCast.class, Datatype.STRING)
                                              .put(XsdDateCast.class, Datatype.DATE)
                                              .put(DateTimeStampCast.class, Datatype.DATETIMESTAMP)
            .build();


    static IRI getDataTypeForCastFunction(CastFunction theBind) {
        // The lookup uses getClass(), so a class with no entry of its own, including a subclass of
        // a listed class, gets an IllegalArgumentException instead of a null.
        Datatype castTargetType = castFunctionDatatypes.get(theBind.getClass());
        if (castTargetType == null)
            throw new IllegalArgumentException("Unsupported CastFunction type: " + theBind.getClass().getSimpleName());
        return castTargetType.iri();
    }
}

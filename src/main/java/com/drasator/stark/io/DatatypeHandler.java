/*
 * Describes a validator for literal labels: isRecognizedDatatype tells which datatype IRIs it
 * handles, verifyDatatype checks a label, and key names the handler.
 */
package com.drasator.stark.io;

import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;

import javax.annotation.Nonnull;

/**
 * Checks the labels of literals of the datatypes it recognizes.
 */
public interface DatatypeHandler {

    boolean isRecognizedDatatype(@Nonnull IRI theDatatype);

    /**
     * Whether the label is valid for the datatype.
     */
    boolean verifyDatatype(@Nonnull String theValue, @Nonnull Datatype theDatatype);

    /**
     * The name of the handler.
     */
    String key();
}

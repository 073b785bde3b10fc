/*
 * Writes TRIM calls for dialects without the standard syntax, choosing function names from the
 * trim flag and from two settings fixed at construction. The dialect's unparser hands it the call.
 * It reads the flag, the characters and the string from the call's three operands and writes plain
 * function calls through the writer.
 */
package com.selrobex.drasator.virtual.vega.calcite;

import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.fun.SqlTrimFunction;

/**
 * Writes a standard TRIM(BOTH | LEADING | TRAILING chars FROM string) call for databases that
 * trim with functions instead: LTRIM and RTRIM for the ends, and for both ends a TRIM function
 * where there is one (else LTRIM(RTRIM(...))). Where the functions take the characters to trim,
 * they are passed as a second argument; elsewhere only spaces are trimmed.
 */
public class TrimUnparser {

    private final boolean mHasTrimFunction;

    private final boolean mTakesCharacters;

    /**
     * @param theHasTrimFunction whether the database has a TRIM(string) function for both ends
     * @param theTakesCharacters whether its trim functions take the characters to trim as a second
     *                           argument
     */
    public TrimUnparser(final boolean theHasTrimFunction, final boolean theTakesCharacters) {
        mHasTrimFunction = theHasTrimFunction;
        mTakesCharacters = theTakesCharacters;
    }

    public void unparseTrim(final SqlWriter theWriter, final SqlCall theCall, final int theLeftPrec, final int theRightPrec) {
        // Operand 0 is the flag literal, operand 1 the characters and operand 2 the string, in the
        // standard call's order.
        final SqlTrimFunction.Flag aFlag = ((SqlLiteral) theCall.operand(0)).getValueAs(SqlTrimFunction.Flag.class);
        final SqlNode aChars = theCall.operand(1);
        final SqlNode aString = theCall.operand(2);

        switch (aFlag) {
            case LEADING:
                function(theWriter, "LTRIM", aString, aChars);
                break;
            case TRAILING:
                function(theWriter, "RTRIM", aString, aChars);
                break;
            case BOTH:
            // Any flag not named above is written as BOTH.
            default:
                if (mHasTrimFunction) {
                    function(theWriter, "TRIM", aString, aChars);
                }
                else {
                    // Without a both-ends function the calls nest, LTRIM around RTRIM: for ' a ',
                    // the inner call gives ' a' and the outer call gives 'a'.
                    final SqlWriter.Frame aFrame = theWriter.startFunCall("LTRIM");
                    function(theWriter, "RTRIM", aString, aChars);
                    // The characters go to both the inner and the outer call, so each call trims
                    // the same set.
                    if (mTakesCharacters && aChars != null) {
                        theWriter.sep(",");
                        aChars.unparse(theWriter, 0, 0);
                    }
                    theWriter.endFunCall(aFrame);
                }
                break;
        }
    }

    private void function(final SqlWriter theWriter, final String theName, final SqlNode theString, final SqlNode theChars) {
        final SqlWriter.Frame aFrame = theWriter.startFunCall(theName);
        theString.unparse(theWriter, 0, 0);
        // A null characters operand, or a dialect whose functions take no characters, writes the
        // one-argument form, for example RTRIM(x).
        if (mTakesCharacters && theChars != null) {
            theWriter.sep(",");
            theChars.unparse(theWriter, 0, 0);
        }
        theWriter.endFunCall(aFrame);
    }
}

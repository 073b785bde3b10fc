/*
 * Builds a deterministic IRI for a triple or quad. The lexical forms of three or four argument
 * values go in order into an MD5 digest, and the 16-byte hash is written as lowercase hex after a
 * fixed tag prefix. Each instance holds its own digest, created at construction and again for
 * copies, so copies never share digest state. When MD5 cannot be obtained, the digest field stays
 * null and every evaluation returns an error.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.Function;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Range;

public final class IdentifierMD5 extends AbstractFunction implements RDFTermFunction {

    /**
     * MD5 digest for computing the MD5 values
     */
    private final MessageDigest mDigest;

    private NoSuchAlgorithmException mException = null;

    public IdentifierMD5() {
        // Accepts three or four arguments, matching the three fixed updates and the optional
        // fourth in internalEvaluate.
        super(Range.closed(3, 4), "tag:drasator:api:identifier");
        mDigest = getMD5();
    }

    public IdentifierMD5(final Expression theArg) {
        this();
        setArgs(Lists.newArrayList(theArg));
    }

    private IdentifierMD5(final IdentifierMD5 theFunction) {
        super(theFunction);
        mDigest = getMD5();
    }

    @Override
    public String getDescription() {
        return "Computes an identifier for a triple/quad using MD5 hash.";
    }

    private MessageDigest getMD5() {
        MessageDigest aDigest = null;
        try {
            aDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException theE) {
            mException = theE;
        }
        return aDigest;
    }

    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        if (mDigest == null) {
            return ValueOrError.Error;
        }

        // Arguments are hashed in position order, so the same terms in a different order give a
        // different identifier.
        mDigest.update(Value.lex(theArgs[0]).getBytes(StandardCharsets.UTF_8));
        mDigest.update(Value.lex(theArgs[1]).getBytes(StandardCharsets.UTF_8));
        mDigest.update(Value.lex(theArgs[2]).getBytes(StandardCharsets.UTF_8));
        if (theArgs.length == 4) {
            mDigest.update(Value.lex(theArgs[3]).getBytes(StandardCharsets.UTF_8));
        }

        // digest() both returns the hash and resets the digest, so the next evaluation starts from
        // empty input.
        return ValueOrError.General.of(Values.iri(toIri(mDigest.digest())));
    }

    private String toIri(final byte[] theHash) {
        StringBuilder aHexString = new StringBuilder("tag:drasator:api:id:");
        for (int i = 0; i < theHash.length; i++) {
            // Masking with 0xff turns a signed byte into 0..255, and values below 16 get a leading
            // zero so each byte yields exactly two hex digits. For example, byte 0x0a gives "0a"
            // and byte -1 gives "ff", so a 16-byte MD5 hash becomes 32 characters.
            if ((0xff & theHash[i]) < 0x10) {
                aHexString.append('0').append(Integer.toHexString((0xFF & theHash[i])));

            }
            else {
                aHexString.append(Integer.toHexString(0xFF & theHash[i]));
            }
        }
        return aHexString.toString();
    }

    @Override
    public Function copy() {
        // Going through the private constructor gives the copy its own digest instead of sharing
        // this one's.
        return new IdentifierMD5(this);
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }
}

/*
 * Turtle writer that also tracks update operation boundaries: startOperation and endOperation
 * bracket the statements of one addition or removal, and mOperation holds the open operation, or
 * null between them. Subclasses read mOperation while handling statements. Writing a comment or a
 * namespace first closes any open operation, so statements after it need a new startOperation.
 * Namespace lines use either the SPARQL or the Turtle form, fixed at construction.
 */
package com.selrobex.drasator.api.update.io;

import com.selrobex.drasator.api.update.UpdateHandler;
import com.selrobex.drasator.api.update.UpdateOperation;
import com.drasator.stark.io.ParserOptions;
import com.drasator.stark.io.WritingFailed;
import com.drasator.stark.io.turtle.TurtleUtil;
import com.drasator.stark.io.turtle.TurtleWriter;

import java.io.IOException;
import java.io.OutputStream;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * <p>
 *     A handler which writes the update operations as a TURTLE file to an {@link OutputStream}.
 * </p>
 */
public class UpdateTurtleWriter extends TurtleWriter implements UpdateHandler {

    private final boolean mSPARQLPrefix;
    protected UpdateOperation mOperation = null;

    public UpdateTurtleWriter(final OutputStream theOut, final boolean theSPARQLPrefix) {
        super(theOut, ParserOptions.defaults());
        mSPARQLPrefix = theSPARQLPrefix;
    }

    @Override
    public void comment(@Nonnull String line) {
        if (mOperation != null) {
            endOperation(mOperation);
        }

        super.comment(line);
    }

    @Override
    protected void writeNamespace(@Nonnull String prefix, @Nonnull String name) {
        // we always need to close the operation at this point, otherwise we generate invalid TURTLE
        if (mOperation != null) {
            endOperation(mOperation);
        }

        try {
            mWriter.write(mSPARQLPrefix ? "PREFIX " : "@prefix ");
            mWriter.write(prefix);
            mWriter.write(": <");
            mWriter.write(TurtleUtil.encodeURIString(name));
            mWriter.write(">");

            if (!mSPARQLPrefix) {
                mWriter.write(" .");
            }

            mWriter.write(System.lineSeparator());
        } catch (IOException e) {
            // Wrapped in the unchecked WritingFailed because this override declares no checked
            // exception.
            throw new WritingFailed(e);
        }
    }

    @Override
    public void startOperation(UpdateOperation theOp) {
        // Operations cannot nest; a second start before the matching end fails and names the open
        // operation.
        Preconditions.checkState(mOperation == null, "%s have already been started", mOperation);
        mOperation = theOp;
    }

    @Override
    public void endOperation(UpdateOperation theOp) {
        // Compares by identity, so the caller must pass the same instance it started; an equal but
        // distinct object fails.
        Preconditions.checkState(mOperation == theOp, "%s have not been started yet", mOperation);
        mOperation = null;
    }
}

/*
 * Writes each update statement as one line of a compact patch format: "A" or "D" from the open
 * operation, then subject, predicate, object and an optional graph, each replaced by "R" when it
 * equals the same position of the previously written statement, then a dot. Term encoding comes
 * from the Turtle writer superclass, and statements are accepted only between startOperation and
 * endOperation. The last written statement is kept across calls, including across operations.
 */
package com.selrobex.drasator.api.update.io;

import com.selrobex.drasator.api.update.UpdateOperation;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFHandlerException;
import com.drasator.stark.vocabs.RDF;

import java.io.IOException;
import java.io.OutputStream;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.base.Preconditions;

public class UpdatePatchWriter extends UpdateTurtleWriter {

    /**
     * Seeds the "R" comparison so the first statement has a predecessor; it holds RDF.TYPE in
     * every position.
     */
    protected Statement lastStatement = Values.statement(RDF.TYPE, RDF.TYPE, RDF.TYPE);

    public UpdatePatchWriter(OutputStream theOut) {
        // False selects "@prefix ... ." style declarations.
        super(theOut, false);
    }

    @Override
    public void end() throws RDFHandlerException {
        try {
            // Each statement line begins with a line separator, so one more is written here to
            // terminate the last line.
            mWriter.write(System.lineSeparator());
            mWriter.flush();
        } catch (IOException e) {
            throw new RDFHandlerException(e);
        }

        super.end();
    }

    @Override
    public void handle(@Nonnull Statement st) throws RDFHandlerException {
        Preconditions.checkState(mOperation != null, "Additions or removals need to be started explicitly before handling statements");


        Resource subj = st.subject();
        IRI pred = st.predicate();
        Value obj = st.object();
        Resource context = st.context();

        try {
            mWriter.write(System.lineSeparator());
            // ADD gives "A "; every other operation type gives "D ".
            mWriter.write(mOperation.getType() == UpdateOperation.Type.ADD ? "A " : "D ");

            // Example: after (s p o1), the statement (s p o2) is written as "A R R <o2> .".
            if (Objects.equal(subj, lastStatement.subject())) {
                mWriter.write("R");
            }
            else {
                writeResource(subj);
            }
            mWriter.write(" ");

            if (Objects.equal(pred, lastStatement.predicate())) {
                mWriter.write("R");
            }
            else {
                writeIRI(pred);
            }
            mWriter.write(" ");

            if (Objects.equal(obj, lastStatement.object())) {
                mWriter.write("R");
            }
            else {
                writeValue(obj);
            }
            mWriter.write(" ");

            // Default-graph statements get no fourth term, so their line has three terms.
            if (! Values.isDefaultGraph(context)) {

                if (Objects.equal(context, lastStatement.context())) {
                    mWriter.write("R");
                }
                else {
                    writeResource(context);
                }
                mWriter.write(" ");
            }

            mWriter.write(".");
            // Updated only after the whole line was written, so a failed write keeps the previous
            // reference.
            lastStatement = st;
        } catch (IOException e) {
            throw new RDFHandlerException(e);
        }
    }
}

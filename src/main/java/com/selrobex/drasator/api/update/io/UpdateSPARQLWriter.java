package com.selrobex.drasator.api.update.io;

import com.selrobex.drasator.api.update.UpdateOperation;
import com.selrobex.common.io.block.BlockSpec;
import com.selrobex.common.io.block.Bracket;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFHandlerException;

import java.io.IOException;
import java.io.OutputStream;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.base.Preconditions;

/**
 * <p>
 *     A handler which writes the update operations as a SPARQL update to an {@link OutputStream}.
 * </p>
 */
public class UpdateSPARQLWriter extends UpdateTurtleWriter {

    /**
     * The type of the currently open operation
     */
    private UpdateOperation.Type currentOperation;
    /**
     * Null until the first statement after start(); closeContext uses this to skip closing a block
     * that was never opened.
     */
    private Resource currentContext;

    /**
     * Graph blocks close with "}" and no line break; query blocks close with "};" and a line
     * break, which separates successive INSERT/DELETE DATA operations.
     */
    private static final BlockSpec GRAPH_BLOCK = BlockSpec.INDENTED.copy().indentSize(4).marker(Bracket.CURLY).newLineBeforeEnd(false).newLineAfterEnd(false).immutable();
    private static final BlockSpec QUERY_BLOCK = BlockSpec.INDENTED.copy().indentSize(4).marker("{","};").newLineBeforeEnd(true).newLineAfterEnd(true).immutable();

    public UpdateSPARQLWriter(OutputStream theOut) {
        super(theOut, true);
        // Statements inside blocks are indented by four spaces to match the graph and query
        // blocks.
        mBlockSpec = mBlockSpec.copy().indentSize(4).immutable(); // override with some different block settings for indentation
    }

    @Override
    public void start() throws RDFHandlerException {
        super.start();
        currentContext = null;
        currentOperation = null;
    }

    @Override
    public void end() throws RDFHandlerException {
        // Closes any open operation so the output ends with "};". Clearing mOperation makes a
        // later handle() fail its state check.
        super.end();

        try {
            closeOperation();

            mOperation = null;
            mWriter.flush();
        } catch (IOException e) {
            throw new RDFHandlerException(e);
        }
    }

    @Override
    public void handle(@Nonnull Statement st) throws RDFHandlerException {
        Preconditions.checkState(mOperation != null, "Additions or removals need to be started explicitly before handling statements");

        try {
            Resource context = st.context();

            // A new operation type closes the whole DATA block and opens a new one. A new graph
            // within the same operation only closes the GRAPH block.
            final boolean diffOp = !Objects.equal(mOperation.getType(), currentOperation);
            final boolean diffContext = !Objects.equal(context, currentContext);

            if (diffOp || diffContext) {
                if (diffOp) {
                    closeOperation();
                    mWriter.write(mOperation.getType() == UpdateOperation.Type.ADD ? "INSERT" : "DELETE");
                    mWriter.write(" DATA ");
                    mWriter.beginBlock(QUERY_BLOCK);
                    mWriter.println();
                }
                else {
                    closeContext();
                }

                // Default-graph statements go directly in the DATA block with no GRAPH wrapper.
                if (!Values.isDefaultGraph(context)) {
                    mWriter.write("GRAPH ");
                    writeResource(context);
                    mWriter.write(" ");
                    mWriter.beginBlock(GRAPH_BLOCK);
                }

                currentContext = context;
                currentOperation = mOperation.getType();
            }
        }
        catch (IOException e) {
            throw new RDFHandlerException(e);
        }

        // The statement itself is written by the Turtle writer inside the block opened above.
        super.handle(st);
    }

    /**
     * Finish a single operation, i.e. end the current operation section with "};".
     *
     * @throws IOException
     */
    protected void closeOperation() throws IOException {
        // Writes nothing when no operation is open, so repeated calls are harmless.
        if (currentOperation != null) {
            closeContext();
            mWriter.endBlock();
            currentOperation = null;
        }
    }

    /**
     * Finish the current set of statement which belong to the same context by ending the Turtle
     * statement as well as the open context.  This method will leave the instance in the operation's
     * context.
     */
    protected void closeContext() throws IOException {
        closePreviousStatement();

        if (currentContext != null) {
            mWriter.println();

            // Only a named graph opened a GRAPH block, so only that case has one to end.
            if (!Values.isDefaultGraph(currentContext)) {
                mWriter.endBlock();
            }
        }
    }
}

package com.drasator.stark.io.trig;

import com.selrobex.common.base.Options;
import com.selrobex.common.io.block.BlockSpec;
import com.selrobex.common.io.block.Bracket;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFWriter;
import com.drasator.stark.io.RDFWriterFactory;
import com.drasator.stark.io.WritingFailed;
import com.drasator.stark.io.turtle.TurtleWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * An {@link RDFWriter} for the Trig format.
 */
public class TrigWriter extends TurtleWriter {

	/**
	 * If currently writing statements to an active context
	 */
	private boolean inActiveContext;
	/**
	 * This is the graph of the open block. It is DEFAULT_GRAPH whenever inActiveContext is false.
	 */
	private Resource currentContext;

	/**
	 * Create a new RDF writer for Trig.
	 *
	 * @param theWriter The output stream that this writer will write to.
	 * @param theOptions The options for configuring the writer.
	 */
	public TrigWriter(OutputStream theWriter, Options theOptions) {
		super(theWriter, theOptions);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void start() {
		super.start();
		inActiveContext = false;
		currentContext = Values.DEFAULT_GRAPH;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void handle(@Nonnull Statement theStmt) {
		try {

			final Resource aContext = theStmt.context();

			// Objects.equals also handles a null context. A change of graph ends the pending
			// statement and closes its block before a new block opens.
			if (inActiveContext && !Objects.equals(aContext,currentContext)) {
				// Close the previous statement
				closePreviousStatement();
				closeActiveContext();
			}

			// Default-graph statements also get a block; only the name before '{' is left out.
			if (!inActiveContext) {
				// Write a newline before writing a new context block
				mWriter.println();
				
				// Only write the context if it's not DEFAULT_GRAPH
				if (!Values.isDefaultGraph(aContext)) {
					
					writeResource(aContext);
					mWriter.write(' ');		
				}

				mWriter.beginBlock(BlockSpec.INDENTED.copy().indentSize(4).marker(Bracket.CURLY).newLineBeforeEnd(true).newLineAfterEnd(true).immutable());

				currentContext = aContext;

				inActiveContext = true;
			}
		}
		catch (IOException e) {
			throw new WritingFailed(e);
		}



		// This runs after the block is open, so the statement is written inside it.
		super.handle(theStmt);
	}

	@Override
	public void end() {
		super.end();

		try {
			// The block is closed after super.end() and before the flush.
			closeActiveContext();
			mWriter.flush();
		}
		catch (IOException e) {
			throw new WritingFailed(e);
		}
	}

	/**
	 * Write a comment.
	 *
	 * @param theComment The text of the comment (without leading "#" signs, and without line breaks.)
	 */
	@Override
	public void comment(@Nonnull String theComment) {
		// Comments go outside any graph block. The next statement then opens a new block, even if
		// its graph is unchanged.
		closeActiveContext();
		super.comment(theComment);
	}

	/**
	 * Write a namespace declaration.
	 *
	 * @param thePrefix The prefix.
	 * @param theName   The namespace name.
	 */
	@Override
	protected void writeNamespace(@Nonnull String thePrefix, @Nonnull String theName) {
		// Prefix declarations are not allowed inside a TriG graph block, so the block is closed
		// first.
		closeActiveContext();
		super.writeNamespace(thePrefix, theName);
	}

	protected void closeActiveContext() {
		if (inActiveContext) {
			try {
				mWriter.endBlock();
			}
			catch (IOException e) {
				throw new WritingFailed(e);
			}
			finally {
				// This is reset in finally, so a failed endBlock does not leave the writer
				// treating a block as still open.
				inActiveContext = false;
				currentContext = Values.DEFAULT_GRAPH;
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Nonnull
	@Override
	public RDFFormat format() {
		return RDFFormats.TRIG;
	}

	/**
	 * The factory for creating {@link TrigWriter} instances.
	 */
	public static final class TrigWriterFactory implements RDFWriterFactory {

		/**
		 * {@inheritDoc}
		 */
		@Nonnull
		@Override
		public RDFFormat format() {
			return RDFFormats.TRIG;
		}

		/**
		 * {@inheritDoc}
		 */
		@Nonnull
		@Override
		public RDFWriter create(@Nonnull OutputStream theStream, @Nonnull Options theOptions) {
			return new TrigWriter(theStream, theOptions);
		}
	}
}

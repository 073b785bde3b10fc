/*
 * Extends the TriG parser so a data block can be rejected as soon as a blank node appears.
 * Labelled blank nodes, implicit blank nodes and collections all pass through checkBlankNodes
 * before the parent parses them, and that check throws the parser context's error when blank nodes
 * are turned off.
 */
package com.selrobex.common.rdf.query;

import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.io.IOParserContext;
import com.drasator.stark.io.trig.TrigParser;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Parses the data block of INSERT DATA and DELETE DATA: triples and GRAPH iri { triples } blocks in
 * TriG syntax. Blank nodes can be refused, as DELETE DATA requires.
 */
public class SPARQLUpdateDataBlockParser extends TrigParser {

	/**
	 * On by default; set it before parsing, since the checks read it each time such a value is
	 * met.
	 */
	private boolean mAllowBlankNodes = true;

	public boolean isAllowBlankNodes() {
		return mAllowBlankNodes;
	}

	public void setAllowBlankNodes(final boolean theAllowBlankNodes) {
		mAllowBlankNodes = theAllowBlankNodes;
	}

	@Override
	protected Value parseValue(@Nonnull final IOParserContext theContext) throws IOException {
		final int aChar = theContext.peekCodePoint();
		// Only a leading underscore, the start of a labelled blank node, triggers the check; every
		// other value goes straight to the parent.
		if (aChar == '_') {
			checkBlankNodes(theContext);
		}
		return super.parseValue(theContext);
	}

	@Override
	protected Resource parseImplicitBlank(@Nonnull final IOParserContext theContext) throws IOException {
		checkBlankNodes(theContext);
		return super.parseImplicitBlank(theContext);
	}

	@Override
	protected Resource parseCollection(@Nonnull final IOParserContext theContext) throws IOException {
		checkBlankNodes(theContext);
		return super.parseCollection(theContext);
	}

	private void checkBlankNodes(final IOParserContext theContext) {
		if (!mAllowBlankNodes) {
			throw theContext.error("Blank nodes are not allowed in this data block");
		}
	}
}

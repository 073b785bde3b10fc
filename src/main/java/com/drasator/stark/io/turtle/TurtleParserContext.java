/*
 * Carries the reading state for one Turtle parse on top of IOParserContext, adding a flag and a
 * statement list that are package-private so parsers in this package can read and change them
 * directly.
 */
package com.drasator.stark.io.turtle;

import com.selrobex.common.base.Options;
import com.drasator.stark.Statement;
import com.drasator.stark.io.IOParserContext;
import com.drasator.stark.io.RDFHandler;

import java.io.Reader;
import java.util.List;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * A parser context for parsing Turtle documents
 */
public class TurtleParserContext extends IOParserContext {

	boolean parsingEdgeProperties = false;
	/**
	 * Each context gets its own empty, mutable list, so collected statements are never shared
	 * between parses.
	 */
	List<Statement> edgeProperties = Lists.newArrayList();
	
    public TurtleParserContext(@Nonnull Reader theReader, @Nonnull RDFHandler theHandler, @Nonnull Options theOptions) {
        super(theReader, theHandler, theOptions);
    }

}

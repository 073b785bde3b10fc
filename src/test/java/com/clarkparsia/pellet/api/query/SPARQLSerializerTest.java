/*
 * Checks how a negated assertion is written when SPARQL 1.1 output is turned off in the
 * serializer's options.
 */
package com.clarkparsia.pellet.api.query;

import com.clarkparsia.pellet.api.query.impl.SelectQueryImpl;
import com.clarkparsia.pellet.api.term.entity.IndividualVariable;
import com.selrobex.common.base.Options;

import org.junit.jupiter.api.Test;

import static com.clarkparsia.pellet.api.term.TermFactory.assertion;
import static com.clarkparsia.pellet.api.term.TermFactory.individualVariable;
import static com.clarkparsia.pellet.api.term.TermFactory.namedClass;
import static com.clarkparsia.pellet.api.term.TermFactory.namedObjectProperty;
import static com.clarkparsia.pellet.api.term.TermFactory.queryAnd;
import static com.clarkparsia.pellet.api.term.TermFactory.queryNot;
import static com.clarkparsia.pellet.api.term.TermFactory.type;
import static org.junit.jupiter.api.Assertions.assertEquals;

class SPARQLSerializerTest {

	@Test
	void negationWithoutSparql11IsOptionalAndNotBound() {
		IndividualVariable aX = individualVariable("x");
		SelectQueryImpl aQuery = new SelectQueryImpl();
		aQuery.setSelectAll(true);
		// The body joins a type pattern with the negation of a property assertion that shares ?x.
		aQuery.setBody(queryAnd(type(aX, namedClass("urn:A")), queryNot(assertion(aX, namedObjectProperty("urn:p"), individualVariable("y")))));

		// Without SPARQL 1.1 the negated triple becomes an OPTIONAL block, and the filter keeps
		// only the rows in which ?x or ?y stayed unbound.
		assertEquals("SELECT *\nWHERE {\n  ?x a <urn:A> .\n  OPTIONAL {\n    ?x <urn:p> ?y .\n  }\n  FILTER(!BOUND(?x) || !BOUND(?y))\n}\n",
		             new SPARQLSerializer(Options.of(SPARQLSerializer.SPARQL11, false)).serialize(aQuery));
	}
}

/*
 * Renders queries and rules as SPARQL text. serialize(Query) writes the form clause through a
 * visitor on the query kind, then the WHERE body through pattern, then ORDER BY, LIMIT and OFFSET
 * in that order; serialize(Rule) writes an IF block of patterns and a THEN block of triples.
 * pattern walks query atoms recursively, adding two spaces of indent per nesting level, and passes
 * plain atoms to triples, which writes them through an RDF axiom writer. expression and term
 * render FILTER and BIND values, writing operator functions infix and other functions as calls.
 */
package com.clarkparsia.pellet.api.query;

import com.clarkparsia.pellet.api.io.OntologyWriterOptions;
import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.builtins.Functions;
import com.clarkparsia.pellet.api.term.entity.Entity;
import com.clarkparsia.pellet.api.term.entity.Variable;
import com.clarkparsia.pellet.api.term.function.BindAtom;
import com.clarkparsia.pellet.api.term.function.Expression;
import com.clarkparsia.pellet.api.term.function.FilterAtom;
import com.clarkparsia.pellet.api.term.function.FunctionEval;
import com.clarkparsia.pellet.api.term.query.QueryAnd;
import com.clarkparsia.pellet.api.term.query.QueryAtom;
import com.clarkparsia.pellet.api.term.query.QueryNamedGraph;
import com.clarkparsia.pellet.api.term.query.QueryNot;
import com.clarkparsia.pellet.api.term.query.QueryOptional;
import com.clarkparsia.pellet.api.term.query.QueryOr;
import com.clarkparsia.pellet.api.term.rule.Rule;
import com.clarkparsia.pellet.api.term.rule.RuleAtom;
import com.clarkparsia.pellet.api.term.visitor.BaseTermVisitorVoid;
import com.clarkparsia.pellet.rdf.RDFAxiomWriter;
import com.clarkparsia.pellet.rdf.RDFAxiomWriters;
import com.clarkparsia.pellet.rdf.TextRDFOutput;
import com.clarkparsia.pellet.util.terms.TermCollector;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.util.PrefixMapping;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.Lists;

/**
 * Writes SPARQL-DL queries as SPARQL: the query atoms become triple patterns of the OWL 2 mapping to RDF, with
 * conjunction, union, OPTIONAL, negation (FILTER NOT EXISTS with SPARQL 1.1, otherwise OPTIONAL and !BOUND), GRAPH,
 * FILTER and BIND.
 */
public class SPARQLSerializer {

	/**
	 * Use the SPARQL 1.1 forms.
	 */
	public static final Option<Boolean> SPARQL11 = Option.create("SPARQL11", true);

	/**
	 * Functions written infix by expression; a function missing from this map, or called with
	 * fewer than two arguments, falls back to call syntax.
	 */
	private static final ImmutableMap<Functions, String> OPERATORS = ImmutableMap.<Functions, String> builder()
	                                                                             .put(Functions.AND, "&&")
	                                                                             .put(Functions.OR, "||")
	                                                                             .put(Functions.EQUAL, "=")
	                                                                             .put(Functions.NOT_EQUAL, "!=")
	                                                                             .put(Functions.LESS_THAN, "<")
	                                                                             .put(Functions.LESS_THAN_OR_EQUAL, "<=")
	                                                                             .put(Functions.GREATER_THAN, ">")
	                                                                             .put(Functions.GREATER_THAN_OR_EQUAL, ">=")
	                                                                             .put(Functions.ADD, "+")
	                                                                             .put(Functions.MULTIPLY, "*")
	                                                                             .build();

	/**
	 * Read on every call for the prefix mapping and the SPARQL11 flag, so the same options must
	 * carry both.
	 */
	private final Options mOptions;

	public SPARQLSerializer(final Options theOptions) {
		mOptions = theOptions;
	}

	public String serialize(final Query<?> theQuery) {
		final StringBuilder aBuilder = new StringBuilder();
		// One mapping is used for the whole query, so every triple and term in the output
		// abbreviates names the same way.
		final PrefixMapping aPrefixes = mOptions.get(OntologyWriterOptions.PREFIX_MAPPING);

		theQuery.accept(new QueryVisitorVoid() {
			@Override
			public void visit(final SelectQuery theSelect) {
				aBuilder.append("SELECT ");
				if (theSelect.isDistinct()) {
					aBuilder.append("DISTINCT ");
				}
				// Select-all writes "*" and ignores the variable list; otherwise each variable is
				// followed by a space, e.g. x and y give "SELECT ?x ?y " before the newline.
				if (theSelect.isSelectAll()) {
					aBuilder.append("*");
				}
				else {
					for (Variable aVar : theSelect.getSelectVariables()) {
						aBuilder.append('?').append(aVar.getName()).append(' ');
					}
				}
				aBuilder.append('\n');
			}

			@Override
			public void visit(final AskQuery theAsk) {
				aBuilder.append("ASK\n");
			}

			@Override
			public void visit(final ConstructQuery theConstruct) {
				aBuilder.append("CONSTRUCT {\n");
				for (String aTriple : triples(theConstruct.getConstructTemplate(), aPrefixes)) {
					aBuilder.append("  ").append(aTriple).append('\n');
				}
				aBuilder.append("}\n");
			}

			@Override
			public void visit(final DescribeQuery theDescribe) {
				aBuilder.append("DESCRIBE ");
				// The '*' is written and any entities are still appended after it.
				if (theDescribe.isDescribeAll()) {
					aBuilder.append('*');
				}
				for (Entity aEntity : theDescribe.getDescribeEntities()) {
					aBuilder.append(term(aEntity, aPrefixes)).append(' ');
				}
				aBuilder.append('\n');
			}
		});

		// With no body no WHERE clause is written at all, e.g. a DESCRIBE of named entities only.
		if (theQuery.getBody() != null) {
			aBuilder.append("WHERE {\n");
			pattern(theQuery.getBody(), aPrefixes, aBuilder, "  ");
			aBuilder.append("}\n");
		}

		// Conditions keep their order; ascending x then descending y give "ORDER BY ASC(?x)
		// DESC(?y)".
		if (!theQuery.getOrderBy().isEmpty()) {
			aBuilder.append("ORDER BY");
			for (OrderCondition aCondition : theQuery.getOrderBy()) {
				aBuilder.append(aCondition.isAscending() ? " ASC(?" : " DESC(?").append(aCondition.getVariable().getName()).append(')');
			}
			aBuilder.append('\n');
		}
		// A null limit or offset omits its clause; OFFSET always follows LIMIT when both are
		// present.
		if (theQuery.getLimit() != null) {
			aBuilder.append("LIMIT ").append(theQuery.getLimit()).append('\n');
		}
		if (theQuery.getOffset() != null) {
			aBuilder.append("OFFSET ").append(theQuery.getOffset()).append('\n');
		}
		return aBuilder.toString();
	}

	/**
	 * The rule in the SPARQL rule form: IF { body } THEN { head }.
	 */
	public String serialize(final Rule theRule) {
		final PrefixMapping aPrefixes = mOptions.get(OntologyWriterOptions.PREFIX_MAPPING);
		final StringBuilder aBuilder = new StringBuilder("IF {\n");
		for (RuleAtom aAtom : theRule.getBody()) {
			// Each body atom is cast to QueryAtom, so a rule body holding any other kind of atom
			// throws ClassCastException here.
			pattern((QueryAtom) aAtom, aPrefixes, aBuilder, "  ");
		}
		aBuilder.append("}\nTHEN {\n");
		// The head is written as plain triples, the same way as a CONSTRUCT template.
		for (String aTriple : triples(theRule.getHead(), aPrefixes)) {
			aBuilder.append("  ").append(aTriple).append('\n');
		}
		return aBuilder.append("}\n").toString();
	}

	private List<String> triples(final Iterable<? extends Term> theAtoms, final PrefixMapping thePrefixes) {
		final TextRDFOutput aOutput = new TextRDFOutput(thePrefixes);
		// A new writer is built on each call, in query mode and with declaration handling set to
		// write none.
		final RDFAxiomWriter aWriter = RDFAxiomWriters.create(Options.of(OntologyWriterOptions.QUERY_MODE, true,
		                                                                 OntologyWriterOptions.DECLARATION_HANDLING,
		                                                                 OntologyWriterOptions.DeclarationHandling.WRITE_NONE));
		aWriter.write(theAtoms, aOutput);
		return aOutput.getTriples();
	}

	private void pattern(final QueryAtom theAtom, final PrefixMapping thePrefixes, final StringBuilder theBuilder, final String theIndent) {
		// Read once per pattern call; each nested call reads it again from the same options.
		final boolean isSparql11 = mOptions.get(SPARQL11);
		theAtom.accept(new BaseTermVisitorVoid() {
			@Override
			protected void defaultVisit(final Term theTerm) {
				// Any atom without its own visit method is written as its RDF triples, one per
				// line at the current indent.
				for (String aTriple : triples(Collections.singleton(theTerm), thePrefixes)) {
					theBuilder.append(theIndent).append(aTriple).append('\n');
				}
			}

			@Override
			public void visit(final QueryAnd theAnd) {
				// A conjunction adds its arguments one after the other at the same indent, since
				// adjacent patterns in a SPARQL group are already joined.
				for (QueryAtom aArg : theAnd) {
					aArg.accept(this);
				}
			}

			@Override
			public void visit(final QueryOr theOr) {
				final Iterator<QueryAtom> aArgs = theOr.iterator();
				// Each disjunct gets its own braces and UNION follows all but the last: three
				// arguments give {a} UNION {b} UNION {c}, and a single argument is just braced.
				while (aArgs.hasNext()) {
					theBuilder.append(theIndent).append("{\n");
					pattern(aArgs.next(), thePrefixes, theBuilder, theIndent + "  ");
					theBuilder.append(theIndent).append(aArgs.hasNext() ? "} UNION\n" : "}\n");
				}
			}

			@Override
			public void visit(final QueryOptional theOptional) {
				theBuilder.append(theIndent).append("OPTIONAL {\n");
				pattern(theOptional.getArg(), thePrefixes, theBuilder, theIndent + "  ");
				theBuilder.append(theIndent).append("}\n");
			}

			@Override
			public void visit(final QueryNot theNot) {
				// Without SPARQL 1.1 the negated pattern becomes an OPTIONAL block followed by a
				// filter on unbound variables.
				theBuilder.append(theIndent).append(isSparql11 ? "FILTER NOT EXISTS {\n" : "OPTIONAL {\n");
				pattern(theNot.getArg(), thePrefixes, theBuilder, theIndent + "  ");
				theBuilder.append(theIndent).append("}\n");
				if (!isSparql11) {
					// a row the optional pattern matched has all of its variables bound
					final List<String> aUnbound = Lists.newArrayList();
					// For variables x and y this writes FILTER(!BOUND(?x) || !BOUND(?y)), keeping
					// only the rows where the optional pattern did not match.
					for (Variable aVar : TermCollector.collect(theNot.getArg(), Variable.class)) {
						aUnbound.add("!BOUND(" + term(aVar, thePrefixes) + ")");
					}
					theBuilder.append(theIndent).append("FILTER(").append(String.join(" || ", aUnbound)).append(")\n");
				}
			}

			@Override
			public void visit(final QueryNamedGraph theGraph) {
				theBuilder.append(theIndent).append("GRAPH ").append(term(theGraph.getGraph(), thePrefixes)).append(" {\n");
				pattern(theGraph.getArg(), thePrefixes, theBuilder, theIndent + "  ");
				theBuilder.append(theIndent).append("}\n");
			}

			@Override
			public void visit(final FilterAtom theFilter) {
				// FILTER and BIND values both go through expression, so operators and functions
				// are rendered the same in each.
				theBuilder.append(theIndent).append("FILTER(").append(expression(theFilter.getValue(), thePrefixes)).append(")\n");
			}

			@Override
			public void visit(final BindAtom theBind) {
				theBuilder.append(theIndent).append("BIND(").append(expression(theBind.getValue(), thePrefixes)).append(" AS ?")
				          .append(theBind.getVar().getName()).append(")\n");
			}
		});
	}

	private String expression(final Expression theExpression, final PrefixMapping thePrefixes) {
		// Variables, literals and named terms are leaves of the recursion and are rendered by
		// term.
		if (!(theExpression instanceof FunctionEval)) {
			return term(theExpression, thePrefixes);
		}
		final FunctionEval aEval = (FunctionEval) theExpression;
		final List<String> aArgs = Lists.newArrayList();
		for (Expression aArg : aEval) {
			aArgs.add(expression(aArg, thePrefixes));
		}
		// Only constants of Functions can have an operator; any other function goes on to the call
		// forms below.
		final String aOperator = aEval.getFunction() instanceof Functions ? OPERATORS.get(aEval.getFunction()) : null;
		// An AND of a, b and c gives "(a && b && c)"; the parentheses keep nested operators
		// grouped as in the tree.
		if (aOperator != null && aArgs.size() >= 2) {
			return "(" + String.join(" " + aOperator + " ", aArgs) + ")";
		}
		// A one-argument NOT is written as a prefix "!", with no parentheses added.
		if (aEval.getFunction() == Functions.NOT && aArgs.size() == 1) {
			return "!" + aArgs.get(0);
		}
		final String aName = aEval.getFunction().getName();
		// Names in the SPARQL function namespace are written bare by cutting off that namespace,
		// so namespace plus STR gives STR(...); any other name is written as <iri>(...).
		final String aFunction = aName.startsWith(Functions.NS.SPARQL.toString()) ? aName.substring(Functions.NS.SPARQL.toString().length())
		                                                                          : "<" + aName + ">";
		return aFunction + "(" + String.join(", ", aArgs) + ")";
	}

	private String term(final Term theTerm, final PrefixMapping thePrefixes) {
		// Variables are written as "?" and their name whatever their kind.
		if (theTerm instanceof Variable) {
			return "?" + ((Variable) theTerm).getName();
		}
		if (theTerm instanceof com.clarkparsia.pellet.api.term.entity.Literal) {
			final com.clarkparsia.pellet.api.term.entity.Literal aLiteral = (com.clarkparsia.pellet.api.term.entity.Literal) theTerm;
			final TextRDFOutput aOutput = new TextRDFOutput(thePrefixes);
			// A literal with a language becomes a plain literal with that tag; otherwise a typed
			// literal with its datatype name, made by the same factory that writes the triples so
			// both look alike.
			return aLiteral.hasLanguage() ? aOutput.getFactory().createPlainLiteral(aLiteral.getLexicalValue(), aLiteral.getLanguage())
			                              : aOutput.getFactory().createTypedLiteral(aLiteral.getLexicalValue(), aLiteral.getDatatype().getName());
		}
		if (theTerm instanceof com.clarkparsia.pellet.api.term.NamedTerm) {
			return new TextRDFOutput(thePrefixes).getFactory().createResource(((com.clarkparsia.pellet.api.term.NamedTerm) theTerm).getName());
		}
		// Any other term falls back to its string form.
		return String.valueOf(theTerm);
	}
}

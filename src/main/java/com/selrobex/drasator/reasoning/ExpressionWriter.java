package com.selrobex.drasator.reasoning;

import com.clarkparsia.pellet.api.io.OntologyWriter;
import com.clarkparsia.pellet.api.io.OntologyWriterFactory;
import com.clarkparsia.pellet.api.io.OntologyWriterOptions;
import com.clarkparsia.pellet.api.io.impl.TerpWriterFactory;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.model.RuleVocab;
import com.selrobex.common.util.PrefixMapping;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;

import org.apache.commons.lang3.SystemUtils;

import shadow.com.google.common.google.common.collect.Iterables;

/**
 * <p>
 * Renders a set of expressions, either statements or axioms, in the syntax used by proofs.
 * </p>
 *
 */
public final class ExpressionWriter {

	/**
	 * </p>Renders the provided set of statements using the default namespaces, see {@link Namespaces#DEFAULT}.</p>
	 *
	 * @param theStmts the statements
	 * @return the rendering
	 */
	public static String toString(Statement... theStmts) {
		return toString(Arrays.asList(theStmts));
	}

	/**
	 * <p>Renders the provided set of statements using the specified namespaces.</p>
	 *
	 * @param theNamespaces the namespace
	 * @param theStmts      the statements
	 * @return the rendering
	 */
	public static String toString(Iterable<Namespace> theNamespaces, Statement... theStmts) {
		return toString(theNamespaces, Arrays.asList(theStmts));
	}

	/**
	 * <p>Renders the provided set of statements using the default namespaces, see {@link Namespaces#DEFAULT}.</p>
	 *
	 * @param theStmts the statements
	 * @return the rendering
	 */
	public static String toString(Iterable<Statement> theStmts) {
		return toString(Namespaces.DEFAULT, theStmts);
	}

	/**
	 * <p>Renders the provided set of statements using the specified namespaces.</p>
	 *
	 * @param theNamespaces the namespace
	 * @param theStmts      the statements
	 * @return the rendering
	 */
	public static String toString(Iterable<Namespace> theNamespaces, Iterable<Statement> theStmts) {
		// Each call builds a fresh writer, so the static helpers never share a buffer.
		return new ExpressionWriter(theNamespaces).write(theStmts)
		                                          .toString();
	}

	/**
	 * Factory shared by all writers
	 */
	private static final OntologyWriterFactory FACTORY = new TerpWriterFactory();

	private final PrefixMapping aPrefixMapping = new PrefixMapping(false);

	private OntologyWriter writer;

	private StringWriter sw;

	/**
	 * Creates a writer with the {@link Namespaces#DEFAULT default} namespaces.
	 */
	public ExpressionWriter() {
		this(Namespaces.DEFAULT);
	}

	/**
	 * <p>Creates a writer with the specified {@link Namespace namespaces}.</p>
	 *
	 * @param theNamespaces the namespaces
	 */
	public ExpressionWriter(Iterable<Namespace> theNamespaces) {
		this(theNamespaces, Options.empty());
	}

	/**
	 * <p>Creates a writer with the specified {@link Namespace namespaces}.</p>
	 *
	 * @param theNamespaces the namespaces
	 * @param theOptions    the options used to control the writings rendering.
	 */
	public ExpressionWriter(Iterable<Namespace> theNamespaces, Options theOptions) {
		for (Namespace aNamespace : theNamespaces) {
			aPrefixMapping.setMapping(aNamespace.prefix(), aNamespace.iri());
		}

		// Automatic prefix generation is off, so only the given namespaces are abbreviated in the
		// output.
		writer = FACTORY.create(theOptions.copy()
		                                  .set(OntologyWriterOptions.PREFIX_MAPPING, aPrefixMapping)
		                                  .set(OntologyWriterOptions.AUTO_GENERATE_PREFIXES, false));

		// Output accumulates across write calls until reset clears it.
		sw = new StringWriter();
	}

	public String formatURI(String theURI) {
		return aPrefixMapping.qname(theURI, false);
	}

	public ExpressionWriter write(Iterable<Statement> theStmts) {
		// The statements are iterated twice, here and in the loop below. A one-shot Iterable would
		// lose the rule text.
		writeAxioms(ReasoningUtils.convertToAxioms(theStmts));

		// for SWRL rules, add the rule text directly as the Axioms path above will not have the rule content
		for (Statement aStmt : theStmts) {
			if (aStmt.predicate()
			         .equals(RuleVocab.content)) {
				// Rule text is always appended after the rendered axioms, one line per rule.
				sw.append(Value.lex(aStmt.object()));
				sw.append(SystemUtils.LINE_SEPARATOR);
			}
		}

		return this;
	}

	public ExpressionWriter writeAll(Iterable<? extends Iterable<Statement>> theStmts) {
		// Unlike write, this does not append SWRL rule content.
		return writeAxioms(ReasoningUtils.convertToAxioms(Iterables.concat(theStmts)));
	}

	protected ExpressionWriter writeAxioms(Iterable<Axiom> theAxioms) {
		try {
			writer.write(theAxioms, sw);
			return this;
		}
		catch (IOException e) {
			// IOException is checked but the target is a StringWriter, so it is rethrown
			// unchecked.
			throw new RuntimeException(e);
		}
	}

	public ExpressionWriter reset() {
		// Empties the buffer but keeps the writer and prefix mapping. This lets one instance
		// render many expressions in turn.
		sw.getBuffer().setLength(0);
		return this;
	}

	@Override
	public String toString() {
		return sw.toString();
	}
}

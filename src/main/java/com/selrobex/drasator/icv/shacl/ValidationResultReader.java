/*
 * Turns a stream of statements, in the order ValidationResultWriter emits them, back into
 * ValidationResult objects one at a time. The constructor consumes and checks the report header.
 * Each computeNext then reads one result node's triples into a shared builder until the next
 * sh:result link or the end of input. Closing the reader closes the statement stream.
 */
package com.selrobex.drasator.icv.shacl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.DrasatorException;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.vocabs.RDF;

import shadow.com.google.common.google.common.collect.Iterators;

import static shadow.com.google.common.google.common.base.Preconditions.checkState;

public class ValidationResultReader extends CloseableIterator.AbstractCloseableIterator<ValidationResult> {

	private final CloseableIterator<Statement> statements;

	private final ValidationResult.Builder builder = ValidationResult.builder();

	public ValidationResultReader(CloseableIterator<Statement> theStatements) {
		statements = theStatements;

		// The header must be the rdf:type sh:ValidationReport triple followed by a sh:conforms
		// triple. The conforms value itself is not kept.
		Statement stmt = Iterators.getNext(statements, null);
		if (stmt != null && stmt.predicate().equals(RDF.TYPE) && stmt.object().equals(SHACL.ValidationReport)) {
			stmt = Iterators.getNext(statements, null);
			if (stmt == null || !stmt.predicate().equals(SHACL.conforms)) {
				throw new DrasatorException("Validation report is missing sh:conforms triple: " + stmt);
			}
		}
		else {
			throw new DrasatorException("Validation report is missing rdf:type sh:ValidationReport triple");
		}
	}

	@Override
	public void close() throws RuntimeException {
		statements.close();
	}

	@Override
	protected ValidationResult computeNext() {
		if (!statements.hasNext()) {
			return endOfData();
		}

		Statement stmt = statements.next();
		// A sh:result link seen here comes before a result rather than after it, so it is skipped.
		// If nothing follows the link, iteration ends.
		if (stmt.predicate().equals(SHACL.result)) {
			if (!statements.hasNext()) {
				return endOfData();
			}
			stmt = statements.next();
		}

		if (stmt.predicate().equals(RDF.TYPE) && stmt.object().equals(SHACL.ValidationResult)) {
			builder.reset();

			Resource result = stmt.subject();

			while (statements.hasNext()) {
				stmt = statements.next();

				Resource subj = stmt.subject();
				IRI pred = stmt.predicate();
				Value obj = stmt.object();

				// A sh:result triple ends the current result and is consumed here, so the next
				// call starts at the following result's rdf:type triple. For writer output of
				// type, severity, focus and link, the first call consumes all four statements.
				if (pred.equals(SHACL.result)) {
					return builder.build();
				}

				// Every remaining statement must describe the current result node. readPath gets
				// the same iterator, and any statement left in the stream whose subject is another
				// node fails this check.
				checkState(subj.equals(result), "Expecting subject %s but got: %s", result, stmt);

				if (pred.equals(SHACL.focusNode)) {
					builder.focusNode(obj);
				}
				else if (pred.equals(SHACL.value)) {
					builder.valueNode(obj);
				}
				else if (pred.equals(SHACL.resultPath)) {
					builder.path(PropertyPaths.readPath(statements, obj));
				}
				else if (pred.equals(SHACL.sourceShape)) {
					builder.shape((Resource) obj);
				}
				else if (pred.equals(SHACL.sourceConstraint)) {
					builder.constraint((Resource) obj);
				}
				else if (pred.equals(SHACL.sourceConstraintComponent)) {
					builder.component((IRI) obj);
				}
				else if (pred.equals(SHACL.resultMessage)) {
					builder.message((Literal) obj);
				}
				else if (pred.equals(SHACL.resultSeverity)) {
					builder.severity((IRI) obj);
				}
				else {
					throw new IllegalStateException("Unexpected triple: " + stmt);
				}
			}

			return builder.build();
		}
		else {
			throw new DrasatorException("Validation result is missing rdf:type sh:ValidationResult triple");
		}
	}

}

/*
 * Streams a validation report as statements, pulling results one at a time from a closeable
 * iterator. It first returns the report's rdf:type and sh:conforms triples. After that, for each
 * result it returns the triples from writeResult followed by the sh:result link from the report
 * node. Closing the writer closes the result iterator.
 */
package com.selrobex.drasator.icv.shacl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.rdf.StatementIterator;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.vocabs.RDF;

import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import shadow.com.google.common.google.common.collect.AbstractIterator;
import shadow.com.google.common.google.common.collect.Iterators;
import shadow.com.google.common.google.common.collect.Lists;

import static com.drasator.stark.Values.bnode;
import static com.drasator.stark.Values.literal;
import static com.drasator.stark.Values.statement;

public class ValidationResultWriter extends AbstractIterator<Statement> implements StatementIterator {

	private final CloseableIterator<ValidationResult> violations;

	private final List<Statement> report = Lists.newArrayList();

	private Iterator<Statement> stmtIt;

	private final Resource reportRes;

	public ValidationResultWriter(CloseableIterator<ValidationResult> theViolations) {
		violations = theViolations;
		reportRes = bnode();
		// The conforms value is fixed here as whether the result iterator is empty at
		// construction, before any result is consumed.
		stmtIt = Iterators.forArray(statement(reportRes, RDF.TYPE, SHACL.ValidationReport),
									statement(reportRes, SHACL.conforms, literal(!violations.hasNext())));
	}

	@Override
	public void close() throws RuntimeException {
		violations.close();
	}

	@Override
	public Namespaces namespaces() {
		return Namespaces.DEFAULT;
	}

	@Override
	protected Statement computeNext() {
		if (!stmtIt.hasNext()) {
			if (!violations.hasNext()) {
				return endOfData();
			}

			// The list is reused for each result. Clearing it drops the previous result's
			// statements, which is possible because stmtIt has already been exhausted.
			report.clear();

			// writeResult always adds the rdf:type triple and the link is added after it, so
			// report holds at least two entries and the stmtIt.next() call below has an element.
			Resource violationRes = writeResult(violations.next(), report::add);
			report.add(statement(reportRes, SHACL.result, violationRes));

			stmtIt = report.iterator();

			return stmtIt.next();
		}
		else {
			return stmtIt.next();
		}
	}

	/**
	 * Writes the type triple first, which ValidationResultReader requires, then each non-null
	 * field. The path goes through PropertyPaths.writePath only when present, so a result with
	 * only severity and focus node yields three statements.
	 */
	public static Resource writeResult(ValidationResult result, Consumer<Statement> graph) {
		Resource violationRes = bnode();
		addProperty(graph, violationRes, RDF.TYPE, SHACL.ValidationResult);
		addProperty(graph, violationRes, SHACL.resultSeverity, result.getSeverity());
		addProperty(graph, violationRes, SHACL.sourceShape, result.getShape());
		addProperty(graph, violationRes, SHACL.sourceConstraint, result.getConstraint());
		addProperty(graph, violationRes, SHACL.sourceConstraintComponent, result.getComponent());
		addProperty(graph, violationRes, SHACL.focusNode, result.getFocusNode());
		if (result.getPath() != null) {
			PropertyPaths.writePath(graph, violationRes, SHACL.resultPath, result.getPath());
		}
		addProperty(graph, violationRes, SHACL.value, result.getValueNode());
		addProperty(graph, violationRes, SHACL.resultMessage, result.getMessage());
		return violationRes;
	}

	private static void addProperty(Consumer<Statement> graph,
									Resource resource,
									IRI property,
									Value value) {
		if (value != null) {
			graph.accept(statement(resource, property, value));
		}
	}
}

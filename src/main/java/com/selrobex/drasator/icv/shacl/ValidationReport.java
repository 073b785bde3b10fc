/*
 * Holds the results of a SHACL validation run and writes them as RDF. The report conforms exactly
 * when the result list is empty, and toRDF emits the report's type and conforms triples, then each
 * result's triples followed by its sh:result link.
 */
package com.selrobex.drasator.icv.shacl;

import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.vocabs.RDF;

import java.util.List;
import java.util.function.Consumer;

import shadow.com.google.common.google.common.base.Joiner;

import static com.drasator.stark.Values.bnode;
import static com.drasator.stark.Values.literal;
import static com.drasator.stark.Values.statement;

public class ValidationReport {

	private final List<ValidationResult> results;

	public ValidationReport(List<ValidationResult> theResults) {
		results = theResults;
	}

	public List<ValidationResult> getResults() {
		return results;
	}

	public boolean conforms() {
		return results.isEmpty();
	}

	/**
	 * Each result.toRDF(g) call runs before its link statement is accepted, so a result's triples
	 * reach g ahead of the link, the same order ValidationResultWriter streams.
	 */
	public Resource toRDF(Consumer<Statement> g) {
		Resource reportRes = bnode();
		g.accept(statement(reportRes, RDF.TYPE, SHACL.ValidationReport));
		g.accept(statement(reportRes, SHACL.conforms, literal(conforms())));
		for (ValidationResult result : results) {
			g.accept(statement(reportRes, SHACL.result, result.toRDF(g)));
		}
		return reportRes;
	}

	@Override
	public String toString() {
		return Joiner.on("\n").join(results);
	}
}

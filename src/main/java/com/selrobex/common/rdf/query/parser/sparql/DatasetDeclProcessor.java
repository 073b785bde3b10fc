/*
 * Turns the dataset clauses of a parsed operation into a Dataset. Each clause's IRI child becomes
 * a named graph when the clause is marked named, and a default graph otherwise. The result is null
 * when there is no operation or the clause list is empty, so callers must handle null rather than
 * expect an empty Dataset.
 */
package com.selrobex.common.rdf.query.parser.sparql;

import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDatasetClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIRI;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTOperation;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTOperationContainer;
import com.drasator.stark.Resource;
import com.drasator.stark.Values;
import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.Datasets;
import com.drasator.stark.query.MalformedQuery;

import java.util.List;

public class DatasetDeclProcessor {

	public static Dataset process(ASTOperationContainer qc)
		throws MalformedQuery {
		Dataset dataset = null;

		ASTOperation op = qc.getOperation();
		if (op != null) {
			List<ASTDatasetClause> datasetClauses = op.getDatasetClauseList();
			if (!datasetClauses.isEmpty()) {
				Datasets.DatasetImpl.Builder aBuilder = Datasets.DatasetImpl.builder();

				for (ASTDatasetClause dc : datasetClauses) {
					// The IRI node is fetched by type from the clause's children.
					ASTIRI astIri = dc.jjtGetChild(ASTIRI.class);

					// Value construction fails on an invalid IRI.
					try {
						Resource graph = Values.resource(astIri.getValue());

						if (dc.isNamed()) {
							aBuilder.namedGraphs(graph);
						}
						else {
							aBuilder.defaultGraphs(graph);
						}
					}
					catch (IllegalArgumentException e) {
						// A bad IRI in any clause stops processing and surfaces as MalformedQuery,
						// keeping the original message and cause.
						throw new MalformedQuery(e.getMessage(), e);
					}
				}

				dataset = aBuilder.build();
			}
		}

		return dataset;
	}
}

/*
 * Declares a virtual graph that also closes and converts to RDF. It supplies a statement source,
 * translates a query plan, and exposes its mapping metadata, data source IRI and type. Its
 * defaults read triples maps from the metadata, give a fixed size estimate, check which database
 * may use it, and leave scan sets untouched.
 */
package com.selrobex.drasator.virtual;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.db.index.ConnectableIndexConnection;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.virtual.api.VirtualGraph;
import com.selrobex.drasator.virtual.rdfio.ToRdf;
import com.selrobex.drasator.virtual.vega.VirtualGraphMetadata;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;

import java.util.Set;
import java.util.function.Function;
import java.util.function.IntFunction;

public interface ExtendedVirtualGraph extends VirtualGraph, AutoCloseable, ToRdf {
    StatementSource getStatementSource(Kernel theKernel, ConnectableIndexConnection theConn, CancelCheck cancelCheck);
    PlanNode translate(ExecutionContext theExecutionContext, IRI theGraphToExpand, PlanNode thePlan, IntFunction<String> varNames, Function<String, Integer> varIndices, boolean theNested);
    default Set<TriplesMap> getTriplesMaps() {
        return this.getMetadata().getTriplesMaps();
    }
    VirtualGraphMetadata getMetadata();
    String getMappingsSms2(Namespaces theNamespaces);

    default double estimatedTripleCount() {
        // A fixed estimate of 10,000 triples unless an implementation overrides it.
        return 10_000;
    }

    default boolean isAccessibleFrom( String dbName ) {
        // A null database or "*" makes the graph reachable from every database. Otherwise the name
        // must match exactly: a graph on "sales" is reachable only from "sales".
        return getDatabase() == null || getDatabase().equals("*") || getDatabase().equals(dbName);
    }

    String getVirtualGraphType();

    IRI getDataSourceIri();

    /**
     * By default no scans are dropped, and the given set is returned as is.
     */
    default Set<ScanNode> eliminateImpliedScans(Set<ScanNode> bgp) {return bgp;}
}

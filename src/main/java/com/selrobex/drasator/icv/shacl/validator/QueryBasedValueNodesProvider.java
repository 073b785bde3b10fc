package com.selrobex.drasator.icv.shacl.validator;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.icv.shacl.PropertyPath;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.query.QueryFactory;
import com.selrobex.drasator.query.ReadQuery;
import com.drasator.stark.Value;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.Datasets;
import com.drasator.stark.query.SelectQueryResult;

class QueryBasedValueNodesProvider extends AbstractValueNodesProvider {

    /**
     * Query that maps $this to $value
     */
    private final ReadQuery<SelectQueryResult> mPathQuery;


    /**
     * Creates a new {@link ValueNodesProvider} for the given property path
     * @param theQueryFactory query factory to run queries on the query data set
     * @param theDataset query data set to be used for the path query
     * @param thePath path from all values of $this
     */
    QueryBasedValueNodesProvider(QueryFactory theQueryFactory, QueryDataset theDataset, PropertyPath thePath) {
        // Bindings are read by name here, so the variable ids and null dictionary passed up are
        // not used by this provider.
        super(0, 1, null);
        // The path text is inlined into the query, so its toString must be valid SPARQL path
        // syntax.
        mPathQuery = theQueryFactory.select("select ?value { ?this " + thePath.toString() + " ?value }", "tag:drasator:api:").dataset(Datasets.builder().defaultGraphs(theDataset.getDefaultGraphs()).build());
    }

    @Override
    public CloseableIterator<Constant> getValueNodes(Constant theFocusNode) {
        // The query runs at once; its result stays open until the returned iterator is closed.
        final SelectQueryResult results = mPathQuery.parameter("this", theFocusNode.getValue().value()).execute();
        return new CloseableIterator.AbstractCloseableIterator<Constant>() {
            @Override
            public void close() throws RuntimeException {
                results.close();
            }

            @Override
            protected Constant computeNext() {
                if (results.hasNext()) {
                    BindingSet result = results.next();
                    return Expressions.constant(result.<Value>get("value"));
                } else {
                    return endOfData();
                }
            }
        };
    }

    @Override
    public void close() {
        // nothing
    }
}

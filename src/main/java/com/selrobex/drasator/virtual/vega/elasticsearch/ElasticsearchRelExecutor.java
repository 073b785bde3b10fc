/*
 * Runs relational queries against Elasticsearch by converting a Calcite plan into an Elasticsearch
 * JSON query and reading results through scroll requests. Both explain and execute start from a
 * fresh converter, which also supplies the transport and the source fields.
 */
package com.selrobex.drasator.virtual.vega.elasticsearch;

import com.selrobex.drasator.virtual.RelResult;
import com.selrobex.drasator.virtual.vega.RelExecutor;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.selrobex.drasator.virtual.vega.elasticsearch.calcite.ElasticsearchTransport;
import com.selrobex.drasator.virtual.vega.elasticsearch.calcite.RelToEsQueryConverter;
import com.selrobex.drasator.virtual.vega.elasticsearch.calcite.Scrolling;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.calcite.rel.RelNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticsearchRelExecutor implements RelExecutor {
    private static final Logger LOGGER = LoggerFactory.getLogger(ElasticsearchRelExecutor.class);

    @Override
    public String explain(RelQuery relQuery) {
        // Nothing is executed: the result is the transport URI with no parameters, followed
        // directly by the query JSON.
        RelToEsQueryConverter relToEsQuery = new RelToEsQueryConverter();
        ObjectNode query = relToEsQuery.convert(relQuery.getRelNode());
        return relToEsQuery.getTransport().getURI(Collections.emptyMap()).toString() + query;
    }

    @Override
    public ExecutingQuery execute(RelQuery relQuery) {
        RelToEsQueryConverter relToEsQuery = new RelToEsQueryConverter();
        RelNode relNode = relQuery.getRelNode();
        // Conversion happens eagerly, so conversion errors surface in execute, while the search
        // itself runs only when getResult is called.
        ObjectNode query = relToEsQuery.convert(relNode);

        LOGGER.debug("Executing GET {}/_search\n{}\n",
                relToEsQuery.elasticsearchTable.getQualifiedTableName(),
                query.toString());

        ElasticsearchTransport transport = relToEsQuery.getTransport();
        return new ExecutingQuery() {
            @Override
            public RelResult getResult() {
                // Each getResult call starts a new scroll; the result also receives the source
                // fields and a map from each row field name to its full type string.
                return new ElasticsearchResult(
                        new Scrolling(transport).query(query, relToEsQuery),
                        relToEsQuery.getSourceFields(relNode),
                        relNode.getRowType().getFieldList().stream()
                                .collect(Collectors.toMap(
                                        Map.Entry::getKey,
                                        e -> e.getValue().getFullTypeString())));
            }

            @Override
            public void cancel(String theCause) {
                // Cancellation is not supported, so callers always get
                // UnsupportedOperationException.
                throw new UnsupportedOperationException();
            }
        };
    }

}

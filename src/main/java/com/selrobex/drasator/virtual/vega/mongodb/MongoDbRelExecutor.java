/*
 * Runs rel queries on MongoDB by converting the rel tree into aggregation stage strings with
 * RelToMongoDbConverter, parsing each stage as BSON, and aggregating on the collection the
 * converter names. execute opens the cursor at once and returns a handle whose result reads that
 * cursor and whose cancel closes it. explain only converts and never contacts the database.
 */
package com.selrobex.drasator.virtual.vega.mongodb;

import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.virtual.RelResult;
import com.selrobex.drasator.virtual.vega.RelExecutor;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.drasator.stark.IRI;

import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.util.Util;
import org.bson.BsonDocument;
import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Joiner;

public class MongoDbRelExecutor implements RelExecutor {

    private static final Logger LOGGER = LoggerFactory.getLogger(MongoDbRelExecutor.class);

    private final IRI mVgIri;
    private final MongoDatabase mMongoClient;
    private final Supplier<RexBuilder> mNewRexBuilder;

    public MongoDbRelExecutor(IRI vgIri, MongoDatabase client, Supplier<RexBuilder> newRexBuilder) {
        mVgIri = vgIri;
        mMongoClient = client;
        mNewRexBuilder = newRexBuilder;
    }

    @Override
    public ExecutingQuery execute(RelQuery relQuery) {
        // A new converter per call keeps its stages and projection apart from other queries.
        RelToMongoDbConverter relToMongo = new RelToMongoDbConverter(mNewRexBuilder);
        relToMongo.convert(relQuery.getRelNode());
        try {
            LOGGER.debug("Executing query ({}):\n{}", mVgIri, relToMongo.getAggregationStages());
            List<BsonDocument> pipeline = relToMongo.getAggregationStages().stream()
                .map(BsonDocument::parse)
                .collect(Collectors.toList());
            MongoCollection<Document> coll = mMongoClient.getCollection(relToMongo.getCollectionName());
            // The explain command is run only at trace level, since it is an extra round trip.
            if (LOGGER.isTraceEnabled()) {
                String queryPlan = MongoDbQueryExplain.get(coll, pipeline);
                LOGGER.trace(queryPlan);
            }
            // The pipeline is sent here, so aggregation errors surface as OperatorException
            // listing the stages.
            MongoCursor<Document> cursor = coll.aggregate(pipeline).iterator();
			return new ExecutingQuery() {
				@Override
                public RelResult getResult() {
                    // Wraps the one shared cursor; the converter's projection gives the order of
                    // the row columns.
                    return MongoDbQueryResult.create(cursor, relToMongo.getProjection());
                }

                @Override
                public void cancel(String theCause) {
                    cursor.close();
				}
			};
		}
		catch (Exception e) {
			// Any failure, including a stage that does not parse as BSON, is reported with the
			// full pipeline text.
			throw new OperatorException("While running MongoDB query " +
										Util.toString(relToMongo.getAggregationStages(), "[", ",\n", "]"), e);
		}
	}

    @Override
    public String explain(RelQuery relQuery) {
		RelToMongoDbConverter relToMongo = new RelToMongoDbConverter(mNewRexBuilder);
		// Walks the rel with accept instead of convert, and only the stages are needed.
		relQuery.getRelNode().accept(relToMongo);
		return Joiner.on(",\n").join(relToMongo.getAggregationStages());
	}
	
}

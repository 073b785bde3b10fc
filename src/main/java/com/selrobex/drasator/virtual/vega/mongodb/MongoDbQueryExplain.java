/*
 * Formats a pipeline for reading only; nothing here runs against the database.
 */
package com.selrobex.drasator.virtual.vega.mongodb;

import java.util.List;
import java.util.stream.Collectors;

import com.mongodb.client.MongoCollection;
import org.bson.BsonDocument;
import org.bson.Document;
import org.bson.json.JsonWriterSettings;

/**
 * The text of an aggregation on a collection, as the mongo shell writes it, for the logs.
 */
final class MongoDbQueryExplain {

    private MongoDbQueryExplain() {
    }

    static String get(final MongoCollection<Document> theCollection, final List<BsonDocument> thePipeline) {
        // Each stage is printed as indented JSON, and the stages are joined by a comma and newline
        // inside db.<collection>.aggregate([...]).
        final JsonWriterSettings aSettings = JsonWriterSettings.builder().indent(true).build();
        return String.format("db.%s.aggregate([%n%s%n])", theCollection.getNamespace().getCollectionName(),
                             thePipeline.stream().map(d -> d.toJson(aSettings)).collect(Collectors.joining(",\n")));
    }
}

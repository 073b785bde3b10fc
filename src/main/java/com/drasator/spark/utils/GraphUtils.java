/*
 * Builds GraphFrames from triple datasets, choosing a construction path by comparing the dataset's
 * schema with three table schemas. The dispatched paths take a vertex set from the subject and
 * object values and an edge set linking them, then pass both to GraphFrame.apply. They differ in
 * where vertex ids come from: the encoded columns themselves, numbers parsed from id columns, or
 * ids assigned by zipWithUniqueId and attached to edges through two joins. When a positive
 * partition count is given, the edge and vertex pair RDDs are partitioned by id with a custom
 * Partitioner before they become DataFrames.
 */
package com.drasator.spark.utils;

import com.drasator.spark.datasource.DrasatorTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.spark.Partitioner;
import org.apache.spark.SparkContext;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.graphframes.GraphFrame;

import scala.Tuple2;

public class GraphUtils {

    /**
     * Dispatch relies on StructType.equals, so the names, types and nullability of every field
     * must match one schema exactly; a dataset with an extra or reordered column reaches the
     * exception. The encoded path ignores partitions, and edgeNames only chooses between the two
     * zip builders for TRIPLE_SCHEMA.
     */
    public static GraphFrame createGraphFrame(final Dataset<Row> dataset,
            final SparkContext context, final int partitions, final boolean edgeNames
    ) {
        if ( dataset.schema().equals( DrasatorTable.TRIPLE_ENCODED_SCHEMA )) {
            return createGraphFrameFromEncodedTriples(dataset, context);
        } else if (dataset.schema().equals( DrasatorTable.TRIPLE_SCHEMA ) ){
            return edgeNames ? createGraphFrameFromTriplesZipRel(dataset, context, partitions)
                             : createGraphFrameFromTriplesZip(dataset, context, partitions);
        } else if (dataset.schema().equals( DrasatorTable.TRIPLE_ID_SCHEMA ) ){
            return createGraphFrameFromAugmentedTriples(dataset, context, partitions, GraphUtils::strIdLong);
        } else {
            throw new IllegalArgumentException("Dataset does not use a graph schema");
        }
    }


    /**
     * Passes 0 partitions, so nothing is repartitioned, and false for edgeNames, so plain triples
     * become edges without a relationType column.
     */
    public static GraphFrame createGraphFrame(final Dataset<Row> dataset,
                                              final SparkContext context ) {
        return createGraphFrame(dataset, context, 0, false);
    }

    private static GraphFrame createGraphFrameFromEncodedTriples(final Dataset<Row> dataset, final SparkContext context) {
        // union is positional, so the distinct values of both s and o end up in one column still
        // named s, which is then renamed to id; a value that is both a subject and an object
        // yields a single vertex.
        Dataset<Row> vertexIDs = dataset.select("s").union(dataset.select("o")).distinct().withColumnRenamed("s", "id");
        // The object column copies id because encoded values carry no separate label.
        Dataset<Row> vertices = vertexIDs.withColumn("object", vertexIDs.col("id"));
        // Renaming to src and dst gives GraphFrames the edge columns it requires; p becomes
        // relationType and any other columns pass through unchanged.
        Dataset<Row> edges = dataset
                .withColumnRenamed("s", "src")
                .withColumnRenamed("p", "relationType")
                .withColumnRenamed("o", "dst");
        return GraphFrame.apply(vertices, edges);
    }

    /**
     * Clearing the sign bit keeps ids non-negative: a hash of -5 becomes 2147483643. Distinct
     * strings can share a hash and therefore an id.
     */
    static int strId(String s) {
        return s.hashCode() & Integer.MAX_VALUE;
    }

    /**
     * Splits on every non-word character and parses the second piece, so ":42" splits into "" and
     * "42" and gives 42. A string with no separator leaves one piece and index 1 throws; a
     * non-numeric second piece throws NumberFormatException.
     */
    static long strIdLong(String s) {
        return Long.parseLong(s.split("\\W")[1]);
    }

    /**
     * Reads labels from columns 0 and 2 and their ids from columns 3 and 4, parsing each id with
     * parseId. Because edge endpoints and vertex ids go through the same function, they match
     * without any join.
     */
    private static GraphFrame createGraphFrameFromAugmentedTriples(final Dataset<Row> dataset, final SparkContext context,
                                                              final int partitions,
                                                              final Function<String, Long> parseId) {
        JavaSparkContext javaSparkContext = new JavaSparkContext(context);
        final JavaRDD<Row> origRdd = dataset.toJavaRDD();

        JavaPairRDD<Long,Long> edges = origRdd.mapToPair(r -> new Tuple2<>(parseId.call(r.getString(3)), parseId.call(r.getString(4))));
        JavaPairRDD<Long,String> subjPairs = origRdd.mapToPair(r -> new Tuple2<>(parseId.call(r.getString(3)), r.getString(0)));
        JavaPairRDD<Long,String> objPairs = origRdd.mapToPair(r -> new Tuple2<>(parseId.call(r.getString(4)), r.getString(2)));
        // distinct removes only identical (id, label) pairs, so one id seen with two different
        // labels yields two vertex rows.
        JavaPairRDD<Long,String> verticesWithIds = javaSparkContext.union(subjPairs, objPairs).distinct();

        // Both RDDs are partitioned by id with the same partitioner, so an edge keyed by its
        // source id and the vertex with that id get the same partition index.
        if (partitions > 0) {
            Partitioner partitioner = new Partitioner() {
                @Override
                public int numPartitions() {
                    return partitions;
                }

                @Override
                public int getPartition(Object key) {
                    // floorMod keeps the index in 0 to partitions-1 even for negative hash codes:
                    // a hash of -7 with 3 partitions maps to 2.
                    return Math.floorMod(key.hashCode(), partitions);
                }
            };
            edges = edges.partitionBy(partitioner);
            verticesWithIds = verticesWithIds.partitionBy(partitioner);
        }

        SQLContext sqlContext = new SQLContext(context);

        // src, dst, id and object are the column names GraphFrame expects; the non-nullable Long
        // fields match the boxed ids built above.
        List<StructField> edgeFields = Arrays.asList(
                DataTypes.createStructField("src", DataTypes.LongType, false),
                DataTypes.createStructField("dst", DataTypes.LongType, false)
        );
        StructType edgeSchema = DataTypes.createStructType(edgeFields);
        JavaRDD<Row> edgeRowRdd = edges.map(t -> RowFactory.create(t._1, t._2));

        Dataset<Row> edgeDf = sqlContext.createDataFrame(edgeRowRdd, edgeSchema);

        List<StructField> vertexFields = Arrays.asList(
                DataTypes.createStructField("id", DataTypes.LongType, false),
                DataTypes.createStructField("object", DataTypes.StringType, false)
        );
        StructType vertexSchema = DataTypes.createStructType(vertexFields);
        JavaRDD<Row> vertexRowRdd = verticesWithIds.map(t -> RowFactory.create(t._1, t._2));

        Dataset<Row> vertexDf = sqlContext.createDataFrame(vertexRowRdd, vertexSchema);

        return GraphFrame.apply(vertexDf, edgeDf);
    }

    /**
     * Ids come from applying idf both to edge endpoints and to each distinct label, so vertex ids
     * and edge ids agree only because the same function is used on both sides.
     */
    private static GraphFrame createGraphFrameFromTriples(final Dataset<Row> dataset, final SparkContext context,
                                                              final int partitions,
                                                              final Function<String, Integer> idf) {
        JavaSparkContext javaSparkContext = new JavaSparkContext(context);
        final JavaRDD<Row> origRdd = dataset.toJavaRDD();

        JavaPairRDD<Integer,Integer> edges = origRdd.mapToPair(r -> new Tuple2<>(idf.call(r.getString(0)), idf.call(r.getString(2))));
        JavaRDD<String> verticesOnly = javaSparkContext.union(origRdd.map(e -> e.getString(0)),
                origRdd.map(e -> e.getString(2))).distinct();
        JavaPairRDD<Integer,String> verticesWithIds = verticesOnly.mapToPair(vertex -> new Tuple2<>(idf.call(vertex), vertex));

        if (partitions > 0) {
            Partitioner partitioner = new Partitioner() {
                @Override
                public int numPartitions() {
                    return partitions;
                }

                @Override
                public int getPartition(Object key) {
                    // The cast requires Integer keys, which is what idf produces here.
                    return (Integer)key % partitions;
                }
            };
            edges = edges.partitionBy(partitioner);
            verticesWithIds = verticesWithIds.partitionBy(partitioner);
        }

        SQLContext sqlContext = new SQLContext(context);

        List<StructField> edgeFields = Arrays.asList(
                DataTypes.createStructField("src", DataTypes.IntegerType, false),
                DataTypes.createStructField("dst", DataTypes.IntegerType, false)
        );
        StructType edgeSchema = DataTypes.createStructType(edgeFields);
        JavaRDD<Row> edgeRowRdd = edges.map(t -> RowFactory.create(t._1, t._2));

        Dataset<Row> edgeDf = sqlContext.createDataFrame(edgeRowRdd, edgeSchema);

        List<StructField> vertexFields = Arrays.asList(
                DataTypes.createStructField("id", DataTypes.IntegerType, false),
                DataTypes.createStructField("object", DataTypes.StringType, false)
        );
        StructType vertexSchema = DataTypes.createStructType(vertexFields);
        JavaRDD<Row> vertexRowRdd = verticesWithIds.map(t -> RowFactory.create(t._1, t._2));

        Dataset<Row> vertexDf = sqlContext.createDataFrame(vertexRowRdd, vertexSchema);

        return GraphFrame.apply(vertexDf, edgeDf);
    }

    /**
     * zipWithUniqueId gives each distinct label its own Long, so unlike the hashing helpers no two
     * labels share an id; the ids are unique but not consecutive.
     */
    private static GraphFrame createGraphFrameFromTriplesZip(final Dataset<Row> dataset, final SparkContext context,
                                                           final int partitions) {
        JavaSparkContext javaSparkContext = new JavaSparkContext(context);
        final JavaRDD<Row> origRdd = dataset.toJavaRDD();

        JavaRDD<String> verticesOnly = javaSparkContext.union(origRdd.map(e -> e.getString(0)),
                origRdd.map(e -> e.getString(2))).distinct();
        JavaPairRDD<String, Long> verticesWithIds = verticesOnly.zipWithUniqueId();

        // Edges are still keyed by label strings here and get numeric ids through the two joins
        // below.
        JavaPairRDD<String,String> iriEdges = origRdd
                .mapToPair(r -> new Tuple2<>(r.getString(0), r.getString(2)));
        // Joining on subject yields (subject, (object, subjectId)); keeping only the value re-keys
        // each edge by its object.
        JavaPairRDD<String,Long> objWithSubjIds = iriEdges.join(verticesWithIds)
                .mapToPair(x -> x._2);
        // Joining on object yields (object, (subjectId, objectId)), and the value becomes the
        // numeric edge.
        JavaPairRDD<Long,Long> edges = objWithSubjIds.join(verticesWithIds)
                .mapToPair(x -> x._2);

        // Swapped to (id, label) so vertices are keyed by id like edges, for the partitioner and
        // for the id, object row order.
        JavaPairRDD<Long, String> idsWithVertices = verticesWithIds.mapToPair( t -> new Tuple2<>(t._2, t._1));

        if (partitions > 0) {
            Partitioner partitioner = new Partitioner() {
                @Override
                public int numPartitions() {
                    return partitions;
                }

                @Override
                public int getPartition(Object key) {
                    // For a non-negative Long id below 2^31 the hash equals the id, so id 10 with
                    // 4 partitions lands in partition 2.
                    return key.hashCode() % partitions;
                }
            };
            edges = edges.partitionBy(partitioner);
            idsWithVertices = idsWithVertices.partitionBy(partitioner);
        }

        SQLContext sqlContext = new SQLContext(context);

        List<StructField> edgeFields = Arrays.asList(
                DataTypes.createStructField("src", DataTypes.LongType, false),
                DataTypes.createStructField("dst", DataTypes.LongType, false)
        );
        StructType edgeSchema = DataTypes.createStructType(edgeFields);
        JavaRDD<Row> edgeRowRdd = edges.map(t -> RowFactory.create(t._1, t._2));

        Dataset<Row> edgeDf = sqlContext.createDataFrame(edgeRowRdd, edgeSchema);

        List<StructField> vertexFields = Arrays.asList(
                DataTypes.createStructField("id", DataTypes.LongType, false),
                DataTypes.createStructField("object", DataTypes.StringType, false)
        );
        StructType vertexSchema = DataTypes.createStructType(vertexFields);
        JavaRDD<Row> vertexRowRdd = idsWithVertices.map(t -> RowFactory.create(t._1, t._2));

        Dataset<Row> vertexDf = sqlContext.createDataFrame(vertexRowRdd, vertexSchema);

        return GraphFrame.apply(vertexDf, edgeDf);
    }


    // Like createGraphFrameFromTriplesZip, but keeps the predicate as the edge's relationType
    private static GraphFrame createGraphFrameFromTriplesZipRel(final Dataset<Row> dataset, final SparkContext context,
                                                             final int partitions) {
        // The predicate travels inside the value tuples through both joins.
        JavaSparkContext javaSparkContext = new JavaSparkContext(context);
        final JavaRDD<Row> origRdd = dataset.toJavaRDD();

        JavaRDD<String> verticesOnly = javaSparkContext.union(origRdd.map(e -> e.getString(0)),
                origRdd.map(e -> e.getString(2))).distinct();
        JavaPairRDD<String, Long> verticesWithIds = verticesOnly.zipWithUniqueId();

        JavaPairRDD<String,Tuple2<String,String>> iriEdges = origRdd
                .mapToPair(r -> new Tuple2<>(r.getString(0), new Tuple2<>(r.getString(1), r.getString(2))));
        // After the subject join, the value ((predicate, object), subjectId) is reshaped to
        // (object, (predicate, subjectId)) so the next join can key on the object.
        JavaPairRDD<String,Tuple2<String,Long>> objWithSubjIds = iriEdges.join(verticesWithIds)
                .mapToPair(x -> x._2)
                .mapToPair(x -> new Tuple2<>(x._1._2, new Tuple2<>(x._1._1, x._2)));
        // The object join yields ((predicate, subjectId), objectId), reshaped to (subjectId,
        // (objectId, predicate)) so edges are keyed by source id.
        JavaPairRDD<Long,Tuple2<Long,String>> edges = objWithSubjIds.join(verticesWithIds)
                .mapToPair(x -> x._2)
                .mapToPair(x -> new Tuple2<>(x._1._2, new Tuple2<>(x._2, x._1._1)));

        JavaPairRDD<Long, String> idsWithVertices = verticesWithIds.mapToPair( t -> new Tuple2<>(t._2, t._1));

        if (partitions > 0) {
            Partitioner partitioner = new Partitioner() {
                @Override
                public int numPartitions() {
                    return partitions;
                }

                @Override
                public int getPartition(Object key) {
                    return key.hashCode() % partitions;
                }
            };
            edges = edges.partitionBy(partitioner);
            idsWithVertices = idsWithVertices.partitionBy(partitioner);
        }

        SQLContext sqlContext = new SQLContext(context);

        List<StructField> edgeFields = Arrays.asList(
                DataTypes.createStructField("src", DataTypes.LongType, false),
                DataTypes.createStructField("dst", DataTypes.LongType, false),
                DataTypes.createStructField("relationType", DataTypes.StringType, false)
        );
        StructType edgeSchema = DataTypes.createStructType(edgeFields);
        // Row order src, dst, relationType matches edgeFields.
        JavaRDD<Row> edgeRowRdd = edges.map(t -> RowFactory.create(t._1, t._2._1, t._2._2));

        Dataset<Row> edgeDf = sqlContext.createDataFrame(edgeRowRdd, edgeSchema);

        List<StructField> vertexFields = Arrays.asList(
                DataTypes.createStructField("id", DataTypes.LongType, false),
                DataTypes.createStructField("object", DataTypes.StringType, false)
        );
        StructType vertexSchema = DataTypes.createStructType(vertexFields);
        JavaRDD<Row> vertexRowRdd = idsWithVertices.map(t -> RowFactory.create(t._1, t._2));

        Dataset<Row> vertexDf = sqlContext.createDataFrame(vertexRowRdd, vertexSchema);

        return GraphFrame.apply(vertexDf, edgeDf);
    }

    /**
     * Builds only an edge DataFrame, from ids that strIdLong parses out of columns 0 and 2.
     * GraphFrame.fromEdges then derives the vertices from the distinct src and dst values, so the
     * vertices carry only an id.
     */
    private static GraphFrame createGraphFrameFromTriplesRddLong(final Dataset<Row> dataset, final SparkContext context,
                                                         final int partitions)
    {
        JavaPairRDD<Long, Long> edges = dataset.toJavaRDD().mapToPair( row -> {
            //TODO return the edge type
            final Long subjectId = strIdLong( row.getString(0));
            final Long objectId = strIdLong( row.getString(2));
            return new Tuple2<>(subjectId, objectId);
        });

        if (partitions > 0) {
            edges = edges.partitionBy(new Partitioner() {
                @Override
                public int numPartitions() {
                    return partitions;
                }

                @Override
                public int getPartition(Object key) {
                    return Math.floorMod(key.hashCode(), partitions);
                }
            });
        }

        SQLContext sqlContext = new SQLContext(context);
        List<StructField> fields = new ArrayList<>();
        fields.add(DataTypes.createStructField("src", DataTypes.LongType, false));
        fields.add(DataTypes.createStructField("dst", DataTypes.LongType, false));
        StructType schema = DataTypes.createStructType(fields);
        JavaRDD<Row> rowRDD = edges.map((t) -> RowFactory.create(t._1, t._2));

        Dataset<Row> df = sqlContext.createDataFrame(rowRDD, schema);

        return GraphFrame.fromEdges(df);
    }

}

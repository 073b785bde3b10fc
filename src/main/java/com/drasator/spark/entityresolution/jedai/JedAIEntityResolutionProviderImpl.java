/*
 * Resolves duplicate entities in a row dataset. Rows become profiles, PPJoin finds pairs whose
 * similarity reaches a threshold, and Markov clustering groups the matched profiles. The result is
 * a DataFrame with one row for each cluster of two or more members, listing the matched pairs and
 * their scores. Cluster pairs and match pairs are both keyed by JedAIERUtils' order-independent
 * pair key, so the join keeps only pairs that PPJoin matched and that fall in the same cluster.
 */
package com.drasator.spark.entityresolution.jedai;

import SparkER.DataStructures.Profile;
import SparkER.DataStructures.WeightedEdge;
import SparkER.EntityClustering.MarkovClustering;
import SparkER.Resolvers.RDDEntityResolver;
import SparkER.SimJoins.Commons.CommonFunctions;
import SparkER.SimJoins.SimJoins.PPJoin;

import com.drasator.spark.entityresolution.api.EntityResolutionException;
import com.drasator.spark.entityresolution.api.EntityResolutionProvider;
import com.drasator.spark.utils.Options;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.rdd.RDD;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;
import scala.Tuple3;
import scala.Tuple5;
import scala.collection.immutable.Set;

public class JedAIEntityResolutionProviderImpl implements EntityResolutionProvider,
        Serializable {


    private static final Logger LOGGER = LoggerFactory.getLogger(JedAIEntityResolutionProviderImpl.class);

    @Override
    public Dataset<Row> resolveEntities(SparkSession sparkSession, Dataset<Row> inputRowDataset, Map<String, String> options) throws EntityResolutionException {

        LOGGER.info("Start resolving entities");
        long startTime = Calendar.getInstance().getTimeInMillis();
        RDDEntityResolver rddEntityResolver = new RDDEntityResolver();

        RDD<Profile> profiles = rddEntityResolver.getProfiles(inputRowDataset, Options.ER_IRI_FIELD_NAME.readOrThrow(options));
        // isEmpty runs a Spark job, so empty input fails here instead of producing an empty
        // result.
        if (profiles.isEmpty())
            throw new EntityResolutionException("No entities found");

        Integer numPartitions = Options.ER_DATASET_REPARTITION.read(options);

        // The null is passed for the implicit Ordering parameter of the Scala repartition method.
        profiles = profiles.repartition(numPartitions, null);

        RDD<Tuple3<Object, String, String>> docs = CommonFunctions.extractAllFields(profiles);

        double threshold = Options.ER_SIMILARITY_THRESHOLD.readOrThrow(options);

        // In each Tuple5, fields 1 and 2 are profile ids, fields 3 and 4 are the strings reported
        // as Entity1 and Entity2, and field 5 is the score.
        JavaRDD<Tuple5<Object, Object, String, String, Object>> matches =
                PPJoin.getMatches(docs, threshold, -1).toJavaRDD();
        // matches feeds both the clustering edges and the score join, so caching keeps PPJoin from
        // being recomputed for the second use.
        matches.cache();

        long t2 = Calendar.getInstance().getTimeInMillis();
        LOGGER.info("[PPJoin] Join+verification time (s) " + ((t2 - startTime) / 1000.0));

        JavaRDD<WeightedEdge> edges = matches.map(x -> new WeightedEdge((int) x._1(), (int) x._2(), (double) x._5()));
        // The same threshold is used both for matching and for clustering.
        JavaRDD<Tuple2<Object, Set<Object>>> clusters = MarkovClustering.getClusters(profiles,
                edges.rdd(), -1, threshold, -1).toJavaRDD();

        long endTime = Calendar.getInstance().getTimeInMillis();

        //----------Write a dataframe which includes resolved entities-----------
        /* FOR each cluster CREATE
         *  # CLUSTER_ID, Entities (array of struct(Entity1, Entity2, Score))
         */
        JavaRDD<Tuple2<String, Integer>> clusterFlatMapJavaRDD = clusters
                .filter(f -> f._2().size() > 1)
                .flatMap(new ClusterFlatMapFunction());

        JavaRDD<Tuple2<String, Tuple3<String, String, Double>>> extendedMatchRDD =
                matches.map(new EntityMatchScoresMapFunction());

        // The join on the pair key yields (clusterId, (entity1, entity2, score)) values, which are
        // then grouped by cluster id. For example, if cluster 5 holds {3, 7, 9} but PPJoin matched
        // only 3-7 and 7-9, cluster 5 lists two triples and 3-9 is dropped by the inner join.
        JavaRDD<Tuple2<Integer, Iterable<Tuple3<String, String, Double>>>> resultedClusters =
                JavaPairRDD.fromJavaRDD(clusterFlatMapJavaRDD).join(JavaPairRDD.fromJavaRDD(extendedMatchRDD))
                        .values().groupBy(Tuple2::_1).map(new EntitiesGroupByCluster());

        // The field order must match the Rows built below: the id first, then an array of
        // (Entity1, Entity2, Score) structs.
        StructType schema = new StructType()
                .add("ClusterId", DataTypes.IntegerType)
                .add("Entities", DataTypes.createArrayType(
                                new StructType()
                                        .add("Entity1", DataTypes.StringType)
                                        .add("Entity2", DataTypes.StringType)
                                        .add("Score", DataTypes.DoubleType)
                        )
                );


        JavaRDD<Row> rowRDD = resultedClusters.map((Tuple2<Integer, Iterable<Tuple3<String, String, Double>>> tuple) -> {
            int id = tuple._1();
            Iterable<Tuple3<String, String, Double>> data = tuple._2();
            java.util.List<Row> rows = new ArrayList<>();
            for (Tuple3<String, String, Double> d : data) {
                Row row = RowFactory.create(d._1(), d._2(), d._3());
                rows.add(row);
            }
            // The second field is an Object array of Rows, which fills the array-of-struct column.
            return RowFactory.create(id, rows.toArray());
        });

        LOGGER.info("Time taken (s) for resolving entities: " + ((endTime - startTime) / 1000.0));
        // The DataFrame is lazy; the work runs only when the caller triggers an action on it.
        return sparkSession.createDataFrame(rowRDD, schema);
    }

}

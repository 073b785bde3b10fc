package com.drasator.spark.entityresolution.jedai;

import org.apache.spark.api.java.function.Function;

import scala.Tuple2;
import scala.Tuple3;
import scala.Tuple5;

/**
 * Generate a tuple including joined entities and their matched scores
 */
public class EntityMatchScoresMapFunction implements
        Function<Tuple5<Object, Object, String, String, Object>, Tuple2<String, Tuple3<String, String, Double>>> {
    /**
     * This maps a match (id1, id2, a, b, score) to (pair key, (a, b, score)). The ids must be
     * boxed Integers and the score a Double, or the casts throw ClassCastException.
     */
    @Override
    public Tuple2<String, Tuple3<String, String, Double>> call(
            Tuple5<Object, Object, String, String, Object> matchInfo) throws Exception {
        // Step One: Get ids of matched profiles and associate it with key
        int firstProfileId = (int) matchInfo._1();
        int secondProfileId = (int) matchInfo._2();
        // this key is used for join with cluster stream
        String key = JedAIERUtils.getProfileIdsKey(firstProfileId, secondProfileId);
        // The key ignores order, so a match (7, 3) still joins with the cluster pair (3, 7).
        return new Tuple2<String, Tuple3<String, String, Double>>(key,
                new Tuple3<String, String, Double>(matchInfo._3(),
                        matchInfo._4(), (Double) matchInfo._5()));

    }
}

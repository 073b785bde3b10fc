/*
 * Expands one cluster, given as an id and a set of member profile ids, into one record for each
 * unordered pair of members. Each record is keyed by the order-independent pair key from
 * JedAIERUtils and carries the cluster id, so it can be joined with match scores that use the same
 * key.
 */
package com.drasator.spark.entityresolution.jedai;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.spark.api.java.function.FlatMapFunction;

import scala.Tuple2;
import scala.collection.JavaConverters;
import scala.collection.immutable.Set;

/**
 * It generated a 'tuple' including the cluster id and connected entities (through edges)
 */
public class ClusterFlatMapFunction implements FlatMapFunction<Tuple2<Object, Set<Object>>,
        Tuple2<String, Integer>> {

    @Override
    public Iterator<Tuple2<String, Integer>> call(Tuple2<Object, Set<Object>> cluster) throws Exception {

        // Members are copied into a list so they can be indexed. The inner loop starts at i + 1,
        // so each pair appears once and no member pairs with itself. For example, members {3, 7,
        // 9} give the keys 3-7, 3-9 and 7-9. A cluster of n members yields n(n-1)/2 records.
        List<Object> aSetAsJavaSet = new ArrayList<>(JavaConverters.setAsJavaSet(cluster._2()));
        List<Tuple2<String, Integer>> connectedEdgeTuples = new ArrayList<>();
        for (int i = 0; i < aSetAsJavaSet.size(); i++) {
            // The cast requires Integer elements; any other type throws ClassCastException.
            int firstProfileId = (int) aSetAsJavaSet.get(i);
            for (int j = i + 1; j < aSetAsJavaSet.size(); j++) {
                int secondProfileId = (int) aSetAsJavaSet.get(j);
                String key = JedAIERUtils.getProfileIdsKey(firstProfileId, secondProfileId);
                connectedEdgeTuples.add(new Tuple2<>(key, (int) cluster._1()));

            }
        }
        return connectedEdgeTuples.iterator();
    }
}

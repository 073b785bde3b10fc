/*
 * Turns a cluster id and its grouped (clusterId, (entity1, entity2, score)) records into the
 * cluster id paired with a list of just the triples, dropping the cluster id that each element
 * repeats.
 */
package com.drasator.spark.entityresolution.jedai;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.spark.api.java.function.Function;

import scala.Tuple2;
import scala.Tuple3;

/**
 * Resulted RDD pair represents the group of connected entities in a cluster
 */
public class EntitiesGroupByCluster implements Function<Tuple2<Integer, Iterable<Tuple2<Integer,
        Tuple3<String, String, Double>>>>, Tuple2<Integer, Iterable<Tuple3<String, String, Double>>>> {
    @Override
    public Tuple2<Integer,
            Iterable<Tuple3<String, String, Double>>> call(Tuple2<Integer,
            Iterable<Tuple2<Integer, Tuple3<String, String, Double>>>> clusterInfo) throws Exception {
        List<Tuple3<String, String, Double>> aTuple3List = new ArrayList<Tuple3<String, String, Double>>();
        Iterator<Tuple2<Integer, Tuple3<String, String, Double>>> aIterator = clusterInfo._2().iterator();
        // The first next() is called without checking hasNext(), so an empty group would throw
        // NoSuchElementException. Groups produced by Spark's groupBy always hold at least one
        // element.
        Tuple2<Integer, Tuple3<String, String, Double>> aNext = aIterator.next();
        // aNext is never set to null inside the loop, so the loop ends only through the break once
        // the iterator is exhausted.
        while (aNext != null) {
            aTuple3List.add(new Tuple3<String, String, Double>(aNext._2()._1(), aNext._2()._2(),
                    aNext._2()._3()));
            if (aIterator.hasNext() == true)
                aNext = aIterator.next();
            else
                break;
        }
        // The raw Tuple2 constructor pairs the cluster id with the filled ArrayList.
        return new Tuple2(clusterInfo._1(), aTuple3List);

    }
}

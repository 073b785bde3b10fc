package SparkER.SimJoins.SimJoins;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.broadcast.Broadcast;
import org.apache.spark.rdd.RDD;

import scala.Tuple2;
import scala.Tuple3;
import scala.Tuple5;

/**
 * PPJoin: the pairs of documents whose token sets have a Jaccard similarity of at least a
 * threshold. Tokens are ordered rarest first; two sets can only reach the threshold if their
 * prefixes (the first |x| - ceil(t |x|) + 1 tokens) share a token and their sizes are close
 * enough, so only such candidates are compared.
 */
public final class PPJoin {

    private PPJoin() {
    }

    /**
     * @param theDocuments each document's number, original id and text
     * @param theThreshold the least Jaccard similarity of a match
     * @param theSeparatorID for two sources joined together, the last number of the first source
     *                       (only pairs across the sources match); -1 for one source
     * @return the matches: the two numbers, the two original ids and their similarity
     */
    public static RDD<Tuple5<Object, Object, String, String, Object>> getMatches(final RDD<Tuple3<Object, String, String>> theDocuments,
                                                                              final double theThreshold,
                                                                              final int theSeparatorID) {
        final JavaRDD<Tuple3<Integer, String, Set<String>>> aDocs = theDocuments.toJavaRDD()
                .map(d -> new Tuple3<>((Integer) d._1(), d._2(), tokens(d._3())))
                .filter(d -> !d._3().isEmpty());

        final Map<String, Long> aFrequencies = aDocs.flatMap(d -> d._3().iterator()).countByValue();
        final Broadcast<Map<String, Long>> aFreq = JavaRDDs.context(aDocs).broadcast(aFrequencies);

        // (token, (number, original id, ordered tokens)) for the tokens of each prefix
        final JavaPairRDD<String, Tuple3<Integer, String, List<String>>> aPrefixes = aDocs.flatMapToPair(d -> {
            final List<String> aOrdered = new ArrayList<>(d._3());
            final Map<String, Long> aF = aFreq.value();
            aOrdered.sort(Comparator.<String, Long>comparing(aF::get).thenComparing(Comparator.naturalOrder()));
            final int aPrefix = Math.min(aOrdered.size(), aOrdered.size() - (int) Math.ceil(theThreshold * aOrdered.size()) + 1);
            final List<Tuple2<String, Tuple3<Integer, String, List<String>>>> aOut = new ArrayList<>();
            for (int i = 0; i < Math.max(aPrefix, 1); i++) {
                aOut.add(new Tuple2<>(aOrdered.get(i), new Tuple3<>(d._1(), d._2(), aOrdered)));
            }
            return aOut.iterator();
        });

        return aPrefixes.groupByKey().flatMap(aGroup -> {
            final List<Tuple3<Integer, String, List<String>>> aMembers = new ArrayList<>();
            aGroup._2().forEach(aMembers::add);
            final List<Tuple2<Tuple2<Integer, Integer>, Tuple5<Object, Object, String, String, Object>>> aOut = new ArrayList<>();
            for (int i = 0; i < aMembers.size(); i++) {
                for (int j = 0; j < aMembers.size(); j++) {
                    final Tuple3<Integer, String, List<String>> a = aMembers.get(i);
                    final Tuple3<Integer, String, List<String>> b = aMembers.get(j);
                    if (a._1() >= b._1()) {
                        continue;
                    }
                    if (theSeparatorID >= 0 && (a._1() <= theSeparatorID) == (b._1() <= theSeparatorID)) {
                        continue;
                    }
                    final int aSmall = Math.min(a._3().size(), b._3().size());
                    final int aLarge = Math.max(a._3().size(), b._3().size());
                    if (aSmall < theThreshold * aLarge) {
                        continue;
                    }
                    final double aSimilarity = jaccard(a._3(), b._3());
                    if (aSimilarity >= theThreshold) {
                        aOut.add(new Tuple2<>(new Tuple2<>(a._1(), b._1()),
                                              new Tuple5<>(a._1(), b._1(), a._2(), b._2(), aSimilarity)));
                    }
                }
            }
            return aOut.iterator();
        }).mapToPair(t -> t).reduceByKey((x, y) -> x).values().rdd();
    }

    static Set<String> tokens(final String theText) {
        final Set<String> aTokens = new HashSet<>();
        if (theText != null) {
            for (String aToken : theText.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
                if (!aToken.isEmpty()) {
                    aTokens.add(aToken);
                }
            }
        }
        return aTokens;
    }

    static double jaccard(final List<String> theFirst, final List<String> theSecond) {
        final Set<String> aIntersection = new HashSet<>(theFirst);
        aIntersection.retainAll(theSecond);
        final int aUnion = theFirst.size() + theSecond.size() - aIntersection.size();
        return aUnion == 0 ? 0 : (double) aIntersection.size() / aUnion;
    }

    /**
     * The Spark context of an RDD, for broadcasts.
     */
    private static final class JavaRDDs {
        static org.apache.spark.api.java.JavaSparkContext context(final JavaRDD<?> theRDD) {
            return org.apache.spark.api.java.JavaSparkContext.fromSparkContext(theRDD.context());
        }
    }
}

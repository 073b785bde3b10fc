package SparkER.EntityClustering;

import SparkER.DataStructures.Profile;
import SparkER.DataStructures.WeightedEdge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.rdd.RDD;

import scala.Tuple2;
import scala.collection.JavaConverters;

/**
 * Groups matched profiles into clusters with Markov clustering: within each connected part of
 * the match graph, random walks (expansion) alternate with strengthening strong links and
 * weakening weak ones (inflation) until the flow settles; profiles whose flow ends at the same
 * profile form a cluster. Every profile is in exactly one cluster, unmatched ones alone.
 */
public final class MarkovClustering {

    private static final int MAX_ITERATIONS = 100;

    private static final double INFLATION = 2.0;

    private static final double PRUNE = 1e-5;

    private static final double EPSILON = 1e-6;

    /**
     * A connected part with more profiles than this is taken as one cluster, not clustered further.
     */
    private static final int MAX_PART_SIZE = 2000;

    private MarkovClustering() {
    }

    /**
     * @param theProfiles the profiles
     * @param theEdges the matches between them
     * @param theMaxProfileID unused: the profiles give their numbers
     * @param theEdgesThreshold the least weight of a match that links two profiles
     * @param theSeparatorID unused: the matches already respect the sources
     * @return each cluster's number and the numbers of its profiles
     */
    public static RDD<Tuple2<Object, scala.collection.immutable.Set<Object>>> getClusters(final RDD<Profile> theProfiles,
                                                                                          final RDD<WeightedEdge> theEdges,
                                                                                          final int theMaxProfileID,
                                                                                          final double theEdgesThreshold,
                                                                                          final int theSeparatorID) {
        final List<Integer> aIds = theProfiles.toJavaRDD().map(Profile::id).collect();
        final List<WeightedEdge> aEdges = theEdges.toJavaRDD().filter(e -> e.weight() >= theEdgesThreshold).collect();

        // the connected parts of the match graph
        final Map<Integer, Integer> aParent = new HashMap<>();
        aIds.forEach(id -> aParent.put(id, id));
        for (WeightedEdge e : aEdges) {
            aParent.putIfAbsent(e.firstProfileID(), e.firstProfileID());
            aParent.putIfAbsent(e.secondProfileID(), e.secondProfileID());
            aParent.put(find(aParent, e.firstProfileID()), find(aParent, e.secondProfileID()));
        }
        final Map<Integer, List<Integer>> aParts = new TreeMap<>();
        for (Integer aId : new TreeSet<>(aParent.keySet())) {
            aParts.computeIfAbsent(find(aParent, aId), k -> new ArrayList<>()).add(aId);
        }
        final Map<Integer, List<WeightedEdge>> aPartEdges = new HashMap<>();
        for (WeightedEdge e : aEdges) {
            aPartEdges.computeIfAbsent(find(aParent, e.firstProfileID()), k -> new ArrayList<>()).add(e);
        }

        final List<Tuple2<Object, scala.collection.immutable.Set<Object>>> aClusters = new ArrayList<>();
        for (Map.Entry<Integer, List<Integer>> aPart : aParts.entrySet()) {
            final List<Integer> aMembers = aPart.getValue();
            final List<Set<Integer>> aPartClusters = aMembers.size() == 1 || aMembers.size() > MAX_PART_SIZE
                                                     ? List.of(new LinkedHashSet<>(aMembers))
                                                     : cluster(aMembers, aPartEdges.getOrDefault(aPart.getKey(), List.of()));
            for (Set<Integer> aCluster : aPartClusters) {
                final Set<Object> aSet = new LinkedHashSet<>(aCluster);
                aClusters.add(new Tuple2<>(aClusters.size(), JavaConverters.asScalaSetConverter(aSet).asScala().<Object>toSet()));
            }
        }
        return JavaSparkContext.fromSparkContext(theProfiles.context()).parallelize(aClusters).rdd();
    }

    private static int find(final Map<Integer, Integer> theParent, final int theId) {
        int aRoot = theId;
        while (theParent.get(aRoot) != aRoot) {
            aRoot = theParent.get(aRoot);
        }
        int aNode = theId;
        while (aNode != aRoot) {
            final int aNext = theParent.get(aNode);
            theParent.put(aNode, aRoot);
            aNode = aNext;
        }
        return aRoot;
    }

    /**
     * Markov clustering of one connected part.
     */
    private static List<Set<Integer>> cluster(final List<Integer> theMembers, final List<WeightedEdge> theEdges) {
        final int n = theMembers.size();
        final Map<Integer, Integer> aIndex = new HashMap<>();
        for (int i = 0; i < n; i++) {
            aIndex.put(theMembers.get(i), i);
        }
        double[][] m = new double[n][n];
        for (WeightedEdge e : theEdges) {
            final int a = aIndex.get(e.firstProfileID());
            final int b = aIndex.get(e.secondProfileID());
            m[a][b] = Math.max(m[a][b], e.weight());
            m[b][a] = Math.max(m[b][a], e.weight());
        }
        // each profile links to itself as strongly as to its closest match
        for (int i = 0; i < n; i++) {
            double aMax = 0;
            for (int j = 0; j < n; j++) {
                aMax = Math.max(aMax, m[i][j]);
            }
            m[i][i] = aMax;
        }
        normalize(m);
        for (int aIteration = 0; aIteration < MAX_ITERATIONS; aIteration++) {
            final double[][] aNext = multiply(m, m);
            for (double[] aRow : aNext) {
                for (int j = 0; j < n; j++) {
                    aRow[j] = Math.pow(aRow[j], INFLATION);
                }
            }
            normalize(aNext);
            double aChange = 0;
            for (int i = 0; i < n; i++) {
                for (int j = 0; j < n; j++) {
                    if (aNext[i][j] < PRUNE) {
                        aNext[i][j] = 0;
                    }
                    aChange = Math.max(aChange, Math.abs(aNext[i][j] - m[i][j]));
                }
            }
            m = aNext;
            if (aChange < EPSILON) {
                break;
            }
        }
        // each profile (column) goes to the profile (row) its flow ends at, the first of equals
        final Map<Integer, Set<Integer>> aByAttractor = new TreeMap<>();
        for (int j = 0; j < n; j++) {
            int aAttractor = 0;
            for (int i = 0; i < n; i++) {
                if (m[i][j] > m[aAttractor][j]) {
                    aAttractor = i;
                }
            }
            aByAttractor.computeIfAbsent(aAttractor, k -> new LinkedHashSet<>()).add(theMembers.get(j));
        }
        return new ArrayList<>(aByAttractor.values());
    }

    /**
     * Scales each column to sum to 1.
     */
    private static void normalize(final double[][] theMatrix) {
        final int n = theMatrix.length;
        for (int j = 0; j < n; j++) {
            double aSum = 0;
            for (int i = 0; i < n; i++) {
                aSum += theMatrix[i][j];
            }
            if (aSum > 0) {
                for (int i = 0; i < n; i++) {
                    theMatrix[i][j] /= aSum;
                }
            }
        }
    }

    private static double[][] multiply(final double[][] a, final double[][] b) {
        final int n = a.length;
        final double[][] c = new double[n][n];
        for (int i = 0; i < n; i++) {
            for (int k = 0; k < n; k++) {
                if (a[i][k] == 0) {
                    continue;
                }
                for (int j = 0; j < n; j++) {
                    c[i][j] += a[i][k] * b[k][j];
                }
            }
        }
        return c;
    }
}

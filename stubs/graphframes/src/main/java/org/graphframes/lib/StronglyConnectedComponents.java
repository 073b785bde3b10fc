package org.graphframes.lib;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.graphframes.GraphFrame;

/**
 * The strongly connected components of a graph (GraphFrame.stronglyConnectedComponents()): each
 * vertex with the id of its component, in the column "component". Replaces the GraphFrames 0.10
 * class so that maxIter(int) returns this builder; run() is the 0.10 algorithm.
 */
public class StronglyConnectedComponents implements Serializable {

    private final GraphFrame mGraph;

    private Integer mMaxIter;

    public StronglyConnectedComponents(final GraphFrame theGraph) {
        mGraph = theGraph;
    }

    /**
     * Sets the number of iterations (required).
     */
    public StronglyConnectedComponents maxIter(final int theMaxIter) {
        mMaxIter = theMaxIter;
        return this;
    }

    public Dataset<Row> run() {
        if (mMaxIter == null) {
            throw new IllegalArgumentException("maxIter is required");
        }
        return StronglyConnectedComponents$.MODULE$.org$graphframes$lib$StronglyConnectedComponents$$run(mGraph, mMaxIter);
    }
}

package org.graphframes.lib;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.graphframes.GraphFrame;

/**
 * Label propagation over a graph (GraphFrame.labelPropagation()): each vertex with the label of
 * its community, in the column "label". Replaces the GraphFrames 0.10 class so that maxIter(int)
 * returns this builder; run() is the 0.10 algorithm (on GraphX).
 */
public class LabelPropagation implements Serializable {

    private final GraphFrame mGraph;

    private Integer mMaxIter;

    public LabelPropagation(final GraphFrame theGraph) {
        mGraph = theGraph;
    }

    /**
     * Sets the number of iterations (required).
     */
    public LabelPropagation maxIter(final int theMaxIter) {
        mMaxIter = theMaxIter;
        return this;
    }

    public Dataset<Row> run() {
        if (mMaxIter == null) {
            throw new IllegalArgumentException("maxIter is required");
        }
        return LabelPropagation$.MODULE$.org$graphframes$lib$LabelPropagation$$runInGraphX(mGraph, mMaxIter);
    }
}

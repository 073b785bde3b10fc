package SparkER.DataStructures;

import java.io.Serializable;

/**
 * A match between two profiles, weighted by their similarity.
 */
public class WeightedEdge implements Serializable {

    private final int mFirstProfileID;

    private final int mSecondProfileID;

    private final double mWeight;

    public WeightedEdge(final int theFirstProfileID, final int theSecondProfileID, final double theWeight) {
        mFirstProfileID = theFirstProfileID;
        mSecondProfileID = theSecondProfileID;
        mWeight = theWeight;
    }

    public int firstProfileID() {
        return mFirstProfileID;
    }

    public int secondProfileID() {
        return mSecondProfileID;
    }

    public double weight() {
        return mWeight;
    }

    /**
     * Unlike SparkER's case class, this stub defines no equals or hashCode, so edges compare by
     * identity.
     */
    @Override
    public String toString() {
        return "WeightedEdge(" + mFirstProfileID + ", " + mSecondProfileID + ", " + mWeight + ")";
    }
}

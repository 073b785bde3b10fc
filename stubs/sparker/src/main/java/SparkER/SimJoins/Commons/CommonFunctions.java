package SparkER.SimJoins.Commons;

import SparkER.DataStructures.Profile;

import org.apache.spark.rdd.RDD;

import scala.Tuple3;

/**
 * Helpers of the similarity joins.
 */
public final class CommonFunctions {

    private CommonFunctions() {
    }

    /**
     * @return for each profile its number, its original id and the text of all its attribute
     * values (joined by spaces), the document the joins compare
     */
    public static RDD<Tuple3<Object, String, String>> extractAllFields(final RDD<Profile> theProfiles) {
        return theProfiles.toJavaRDD()
                          .map(p -> new Tuple3<Object, String, String>(p.id(), p.originalID(), String.join(" ", p.attributes().values())))
                          .rdd();
    }
}

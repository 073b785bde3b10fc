package SparkER.Resolvers;

import SparkER.DataStructures.Profile;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.spark.rdd.RDD;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * Turns the rows of a data frame into profiles: the column that holds each entity's IRI gives
 * the profile's original id, the other columns with a value its attributes; the profiles are
 * numbered from 0 in row order.
 */
public class RDDEntityResolver implements Serializable {

    public RDD<Profile> getProfiles(final Dataset<Row> theRows, final String theIdField) {
        final String[] aColumns = theRows.columns();
        return theRows.javaRDD().zipWithIndex().map(aRowAndIndex -> {
            final Row aRow = aRowAndIndex._1();
            final Map<String, String> aAttributes = new LinkedHashMap<>();
            String aOriginalID = null;
            for (int i = 0; i < aColumns.length; i++) {
                final Object aValue = aRow.get(i);
                if (aColumns[i].equals(theIdField)) {
                    aOriginalID = aValue == null ? null : aValue.toString();
                }
                else if (aValue != null) {
                    aAttributes.put(aColumns[i], aValue.toString());
                }
            }
            return new Profile(aRowAndIndex._2().intValue(), aOriginalID, aAttributes);
        }).rdd();
    }
}

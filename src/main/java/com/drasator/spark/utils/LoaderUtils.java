/*
 * The two transform overloads turn one column value into a Literal by walking a chain of type
 * checks. The first match decides both the cast applied to the value and the literal form used.
 * partitionDataset separately adjusts a dataset's partition count from a string option.
 */
package com.drasator.spark.utils;

import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;

import java.util.Map;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;

/**
 * Converts Spark values to Drasator literals and resizes datasets according to an option.
 */
public class LoaderUtils {

    /**
     * Numeric branches cast to Number, so any boxed numeric type is accepted and converted by its
     * xxxValue method, while the boolean branch needs an actual Boolean. Date and timestamp values
     * become their toString text typed as DATE or DATETIME. Every other Spark type, strings
     * included, falls back to a plain literal of toString, and null data fails in every branch.
     */
    public static Literal transform(DataType dataType, Object data) {
        if (DataTypes.BooleanType.acceptsType(dataType)) {
            return Values.literal(((Boolean) data).booleanValue());
        } else if (DataTypes.DoubleType.acceptsType(dataType)) {
            return Values.literal(((Number) data).doubleValue());
        } else if (DataTypes.FloatType.acceptsType(dataType)) {
            return Values.literal(((Number) data).floatValue());
        } else if (DataTypes.IntegerType.acceptsType(dataType)) {
            return Values.literal(((Number) data).intValue());
        } else if (DataTypes.ShortType.acceptsType(dataType)) {
            return Values.literal(((Number) data).shortValue());
        } else if (DataTypes.ByteType.acceptsType(dataType)) {
            return Values.literal(((Number) data).byteValue());
        } else if (DataTypes.LongType.acceptsType(dataType)) {
            return Values.literal(((Number) data).longValue());
        } else if (DataTypes.DateType.acceptsType(dataType)) {
            return Values.literal(data.toString(), Datatype.DATE);
        } else if (DataTypes.TimestampType.acceptsType(dataType)) {
            return Values.literal(data.toString(), Datatype.DATETIME);
        } else {
            return Values.literal(data.toString());
        }
    }

    /**
     * Applies the same mapping keyed by the Drasator type, compared by reference. It adds a
     * DATETIMESTAMP case that keeps the toString text with that type.
     */
    public static Literal transform(Datatype dataType, Object data) {
        if (Datatype.BOOLEAN == dataType) {
            return Values.literal(((Boolean) data).booleanValue());
        } else if (Datatype.DOUBLE == dataType) {
            return Values.literal(((Number) data).doubleValue());
        } else if (Datatype.FLOAT == dataType) {
            return Values.literal(((Number) data).floatValue());
        } else if (Datatype.INTEGER == dataType) {
            return Values.literal(((Number) data).intValue());
        } else if (Datatype.SHORT == dataType) {
            return Values.literal(((Number) data).shortValue());
        } else if (Datatype.BYTE == dataType) {
            return Values.literal(((Number) data).byteValue());
        } else if (Datatype.LONG == dataType) {
            return Values.literal(((Number) data).longValue());
        } else if (Datatype.DATE == dataType) {
            return Values.literal(data.toString(), Datatype.DATE);
        } else if (Datatype.DATETIME == dataType) {
            return Values.literal(data.toString(), Datatype.DATETIME);
        } else if (Datatype.DATETIMESTAMP == dataType) {
            return Values.literal(data.toString(), Datatype.DATETIMESTAMP);
        } else {
            return Values.literal(data.toString());
        }
    }

    /**
     * Returns the input unchanged when the option is absent or equals the current count. A higher
     * count calls repartition, which shuffles all rows; a lower count calls coalesce, which merges
     * partitions without a shuffle. With 8 partitions, "16" repartitions to 16 and "2" coalesces
     * to 2. A non-numeric value throws NumberFormatException.
     */
    public static Dataset<Row> partitionDataset(final Dataset<Row> dataset, final String optionName, final Map<String, String> options){
        Dataset<Row> partitionedDataset = dataset;

        if( options.containsKey( optionName ) ){
            final int existingPartitionsNumber = dataset.rdd().getNumPartitions();
            final int repartitionNumber = Integer.parseInt( options.get( optionName ) );

            if ( repartitionNumber > existingPartitionsNumber ) {
                partitionedDataset = dataset.repartition( repartitionNumber );
            } else if ( repartitionNumber < existingPartitionsNumber ) {
                partitionedDataset = dataset.coalesce( repartitionNumber );
            }
        }

        return partitionedDataset;
    }
}

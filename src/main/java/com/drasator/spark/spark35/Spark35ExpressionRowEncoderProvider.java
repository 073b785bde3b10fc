/*
 * Builds the row ExpressionEncoder for a given schema through Encoders.row, casting the result to
 * ExpressionEncoder to meet the SparkExpressionRowEncoderProvider contract used by callers.
 */
package com.drasator.spark.spark35;

import com.drasator.spark.adapter.SparkExpressionRowEncoderProvider;

import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.catalyst.encoders.ExpressionEncoder;
import org.apache.spark.sql.types.StructType;

public class Spark35ExpressionRowEncoderProvider implements SparkExpressionRowEncoderProvider {

    @Override
    public ExpressionEncoder getRowEncoder(StructType schema) {
        return (ExpressionEncoder<Row>) Encoders.row(schema);
    }

}

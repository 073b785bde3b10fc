/*
 * Builds the ExpressionEncoder for rows of a given schema through Catalyst's RowEncoder.apply,
 * fulfilling the SparkExpressionRowEncoderProvider contract so callers stay independent of that
 * API.
 */
package com.drasator.spark.spark34;

import com.drasator.spark.adapter.SparkExpressionRowEncoderProvider;

import org.apache.spark.sql.catalyst.encoders.ExpressionEncoder;
import org.apache.spark.sql.catalyst.encoders.RowEncoder;
import org.apache.spark.sql.types.StructType;

public class Spark34ExpressionRowEncoderProvider implements SparkExpressionRowEncoderProvider {

    @Override
    public ExpressionEncoder getRowEncoder(StructType schema) {
        return RowEncoder.apply(schema);
    }

}

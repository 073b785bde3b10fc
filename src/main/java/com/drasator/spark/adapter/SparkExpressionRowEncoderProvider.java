/*
 * Supplies a Spark expression encoder for rows of a given struct schema.
 */
package com.drasator.spark.adapter;

import org.apache.spark.sql.catalyst.encoders.ExpressionEncoder;
import org.apache.spark.sql.types.StructType;

public interface SparkExpressionRowEncoderProvider {
    ExpressionEncoder getRowEncoder(StructType schema);
}

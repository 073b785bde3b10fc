/*
 * Deserializes Spark's internal rows into external Row objects. The constructor picks a row
 * encoder provider from the options, builds an encoder for the schema and binds it once, and
 * apply() then reuses that one deserializer for every row.
 */
package com.drasator.spark.datasource.write;

import com.drasator.spark.adapter.SparkExpressionRowEncoderProvider;

import java.util.Map;
import java.util.function.Function;

import org.apache.spark.sql.Row;
import org.apache.spark.sql.catalyst.InternalRow;
import org.apache.spark.sql.catalyst.encoders.ExpressionEncoder;
import org.apache.spark.sql.types.StructType;

/**
 * Turns the internal rows Spark hands a data writer into rows of the written schema, through the
 * row encoder of the running Spark version (the SPARK_VERSION option picks it).
 */
public class InternalRowToRowFunction implements Function<InternalRow, Row> {

  private final ExpressionEncoder.Deserializer<Row> deserializer;

  @SuppressWarnings("unchecked")
  public InternalRowToRowFunction(final StructType theSchema, final Map<String, String> theOptions) {
    final SparkExpressionRowEncoderProvider aProvider = SparkExpressionRowEncoderFactory.getSparkRowEncoderProvider(theOptions);
    // The encoder is built once per function; Java cannot leave out Scala default arguments, so
    // the binding below passes both defaults fetched from the encoder itself.
    final ExpressionEncoder<Row> aEncoder = aProvider.getRowEncoder(theSchema);
    // the encoder is bound to its own schema's attributes before it can deserialize
    deserializer = aEncoder.resolveAndBind(aEncoder.resolveAndBind$default$1(), aEncoder.resolveAndBind$default$2())
                           .createDeserializer();
  }

  @Override
  public Row apply(final InternalRow theInternalRow) {
    return deserializer.apply(theInternalRow);
  }
}

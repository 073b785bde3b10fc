/*
 * Encodes an external Row into the InternalRow form a Spark DataWriter receives, then checks that
 * InternalRowToRowFunction turns it back into a Row with the same values, given the schema and a
 * Spark version option. The string, the int and the null double cover a reference value, a
 * primitive and an empty slot.
 */
package com.drasator.spark.datasource.write;

import com.drasator.spark.utils.Options;

import java.util.Collections;

import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.catalyst.InternalRow;
import org.apache.spark.sql.catalyst.encoders.ExpressionEncoder;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class InternalRowToRowFunctionTest {

	@Test
	void rowsHandedToTheWriterReadBackAsTheirSchema() {
		StructType aSchema = new StructType().add("name", DataTypes.StringType).add("age", DataTypes.IntegerType)
		                                     .add("score", DataTypes.DoubleType);
		// The null score checks that a missing value stays null and is not read back as 0.0.
		Row aRow = RowFactory.create("Alice", 42, null);

		// the internal form Spark gives a DataWriter
		@SuppressWarnings("unchecked")
		ExpressionEncoder<Row> aEncoder = (ExpressionEncoder<Row>) Encoders.row(aSchema);
		// The encoder's serializer turns the Row into an InternalRow, which holds the string in
		// Spark's internal string form.
		InternalRow aInternal = aEncoder.createSerializer().apply(aRow);

		Row aRead = new InternalRowToRowFunction(aSchema, Collections.singletonMap(Options.SPARK_VERSION.getName(), "3.5.5"))
			            .apply(aInternal);
		assertEquals("Alice", aRead.getString(0));
		assertEquals(42, aRead.getInt(1));
		// isNullAt is checked because getDouble cannot show whether the slot is empty.
		assertEquals(true, aRead.isNullAt(2));
	}
}

/*
 * Converts each binding set of an entity-resolution query into a Spark row of strings, laid out in
 * the order of the given schema. The field named by the IRI-field option keeps the full binding
 * string, other IRI bindings are reduced to their local name, literals give their label, and
 * anything else becomes null.
 */
package com.drasator.spark.entityresolution;

import com.drasator.spark.datasource.DrasatorResultIterator;
import com.drasator.spark.utils.Options;
import com.drasator.stark.Literal;
import com.drasator.stark.impl.IRIImpl;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.QueryResult;

import java.util.Map;
import java.util.Optional;

import org.apache.spark.sql.catalyst.InternalRow;
import org.apache.spark.sql.catalyst.expressions.GenericInternalRow;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.unsafe.types.UTF8String;

/**
 * This is an iterator that goes over bindings from an ER query (similar to
 * {@link com.drasator.spark.datasource.BindingIterator})
 * but this only takes care of one specific schema (entity resolution uses a known
 * schema).
 */
public class ERBindingIterator extends DrasatorResultIterator<BindingSet> {

	private final StructType mSchema;
	/**
	 * Column whose value must keep the full IRI text rather than its local name.
	 */
	private final String mIriFieldName;
	
	public ERBindingIterator(QueryResult<BindingSet> result, StructType schema, Map<String, String> options) {
		super(result);
		mSchema = schema;
		mIriFieldName = Options.ER_IRI_FIELD_NAME.read(options);
	}
	
	@Override
	protected InternalRow transform(BindingSet bindings) {
		String[] fields = mSchema.fieldNames();
		Object[] row = new Object[fields.length];
		for (int i = 0; i<fields.length; i++) {
			// Only this column keeps the namespace; two IRIs in other columns that share a local
			// name produce equal strings.
			if (fields[i].equals(mIriFieldName)) {
				row[i] = UTF8String.fromString(bindings.get(fields[i]).toString());
			} else if (bindings.get(fields[i]) instanceof IRIImpl){
				IRIImpl iri = (IRIImpl) bindings.get(fields[i]);
				row[i] = UTF8String.fromString(iri.localName());
			} else {
				Optional<Literal> literal = bindings.literal(fields[i]);
				// When no literal is available for the field, the column is null.
				row[i] = literal.isPresent() ? UTF8String.fromString(literal.get().label()) : null;
			}
		}
		return new GenericInternalRow(row);
	}	
	
}

/*
 * Adapts a query result to an iterator of Spark rows: hasNext and close go straight to the result,
 * and each item is converted by the subclass's transform.
 */
package com.drasator.spark.datasource;

import com.selrobex.common.base.CloseableIterator;
import com.drasator.stark.query.QueryResult;

import org.apache.spark.sql.catalyst.InternalRow;

public abstract class DrasatorResultIterator<T> implements CloseableIterator<InternalRow> {
	private final QueryResult<T> result;

	protected DrasatorResultIterator(QueryResult<T> result) {
		this.result = result;
	}

	@Override
	public void close() {
		result.close();
	}

	@Override
	public boolean hasNext() {
		return result.hasNext();
	}

	@Override
	public InternalRow next() {
		return transform(result.next());
	}

	protected abstract InternalRow transform(T item);
}

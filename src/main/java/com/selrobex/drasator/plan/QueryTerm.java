package com.selrobex.drasator.plan;

import com.selrobex.drasator.plan.filter.ProvidesLong;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;

/**
 * <p>Node in a query plan which represents a term in a triple pattern.</p>
 *
 */
public interface QueryTerm extends ProvidesLong {

	/**
	 * This sentinel returned by getName() means the term has no name.
	 */
	public static final int NO_NAME = -1;

	/**
	 * Zero is reserved to mean the term has no index, so real indexes must be non-zero.
	 */
	public static final long NO_INDEX = 0;

	/**
	 * Returns {@code true} if this term represents a constant value, {@code false} otherwise.
	 *
	 * @return  {@code true} if this term represents a constant value, {@code false} otherwise
	 */
	public boolean isConstant();

	/**
	 * Returns {@code true} if this term represents a variable, {@code false} otherwise.
	 *
	 * @return  {@code true} if this term represents a variable, {@code false} otherwise
	 */
	public boolean isVariable();

	/**
	 * Returns the {@link com.drasator.stark.Value} with which this term is associated, which
	 * is either a value to match against a constant or a binding for a variable.  If no
	 * value is associated with this term, then an error is returned.
	 *
	 * @return  the value associated with the term or an error
	 */
	public ValueOrError getValue();

	/**
	 * Returns the index for this term, or {@link #NO_INDEX} if no index is associated with
	 * this term.
	 *
	 * @return  the index for this term or {@link #NO_INDEX}
	 */
	public long getIndex();

	/**
	 * The name for this, or {@link #NO_NAME} if no name is associated with the term.
	 *
	 * @return  the name for this or {@link #NO_NAME}
	 */
	public int getName();

	/**
	 * This narrows the return type so that copies can be used as terms without a cast.
	 */
	@Override
	public QueryTerm copy();
}

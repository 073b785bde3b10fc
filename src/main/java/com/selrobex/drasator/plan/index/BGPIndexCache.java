package com.selrobex.drasator.plan.index;

import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;

/**
 * Holds the {@link BGPIndex BGP indexes} built while executing a query, one per {@link Signature}.
 */
public interface BGPIndexCache extends Closeable {

	/**
	 * Builds an index of the given solutions under the given signature, replacing any index held
	 * for it.
	 *
	 * @param theSignature the signature of the pattern the solutions are for
	 * @param theSolutions the solutions; each is copied
	 * @param theSize      the length of the solutions
	 * @param theSort      the variable the solutions are sorted on
	 * @return the index previously held for the signature, or null
	 */
	BGPIndex add(Signature theSignature, Iterator<Solution> theSolutions, int theSize, int theSort) throws IOException, IndexException, OperatorException;

	/**
	 * The index held for the signature, or null.
	 */
	BGPIndex get(Signature theSignature);

	/**
	 * Forgets all the indexes held; their storage is only released by {@link #close()}.
	 */
	void clear();

	/**
	 * The number of indexes held.
	 */
	int size();

	/**
	 * Closes all the indexes and releases their storage.
	 */
	@Override
	void close() throws IOException;
}

package com.selrobex.drasator.reasoning;

import java.util.Iterator;
import java.util.List;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * <p>
 * A data structure for easily working with the result of a proof.
 * </p>
 *
 */
public final class ProofList implements Iterable<Proof> {

	private final List<Proof> mProofs;

	public ProofList(Iterable<Proof> theProofs) {
		// Copied once into an immutable list, so a null proof is rejected and the list cannot
		// change afterwards.
		mProofs = ImmutableList.copyOf(theProofs);
	}

	/**
	 * @see java.lang.Iterable#iterator()
	 */
	@Override
	public Iterator<Proof> iterator() {
		return mProofs.iterator();
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return mProofs.toString();
	}
}

/*
 * Builds literal-index entries either by looking the id up or from an id that is already known.
 * Simple filters literals through a predicate before it consults the mapping dictionary.
 */
package com.selrobex.drasator.db.index.literals;

import java.util.function.Predicate;

import com.drasator.stark.Literal;
import com.selrobex.drasator.index.dictionary.MappingDictionary;

/**
 * Creates the entries of the literal index.
 */
interface LiteralEntryFactory {

	/**
	 * @return the entry of the literal with its dictionary id, or {@code null} if the literal is not indexed
	 */
	LiteralEntry create(Literal theLiteral);

	/**
	 * @return the entry of the literal with the given id
	 */
	LiteralEntry create(Literal theLiteral, long theID);

	/**
	 * Indexes the literals the predicate accepts, with their ids in the dictionary
	 */
	final class Simple implements LiteralEntryFactory {

		private final MappingDictionary mMappings;

		private final Predicate<Literal> mIndexed;

		Simple(final MappingDictionary theMappings, final Predicate<Literal> theIndexed) {
			mMappings = theMappings;
			mIndexed = theIndexed;
		}

		@Override
		public LiteralEntry create(final Literal theLiteral) {
			// The predicate is tested first, so a rejected literal yields null with no dictionary
			// lookup, and an accepted literal takes whatever id getID returns.
			return mIndexed.test(theLiteral) ? new LiteralEntryImpl(theLiteral, mMappings.getID(theLiteral)) : null;
		}

		@Override
		public LiteralEntry create(final Literal theLiteral, final long theID) {
			// Bypasses both the predicate and the dictionary, so the caller must ensure that the
			// literal is indexed and the id matches it.
			return new LiteralEntryImpl(theLiteral, theID);
		}
	}
}

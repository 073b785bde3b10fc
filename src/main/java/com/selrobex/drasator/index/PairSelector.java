/*
 * Maps each binary or unary index order to the two quad positions its counts use, so a counter can
 * read the pair straight from a quad.
 */
package com.selrobex.drasator.index;

/**
 * Selects the pair of values a binary count is kept under from a quad holding subject, predicate and object as X, Y
 * and Z. A binary count holds the pair in its canonical form whatever the order of its index: subject and predicate
 * as (S, P), predicate and object as (P, O), object and subject as (O, S); the orders PS, OP and SO differ from SP,
 * PO and OS only in how the counts are sorted. The unary order counted along with a binary order counts the first
 * value of the pair.
 */
public enum PairSelector {
	/**
	 * (S, P), for SP and PS, and S
	 */
	SP {
		@Override
		public long first(final Quad theQuad) {
			return theQuad.getX();
		}

		@Override
		public long second(final Quad theQuad) {
			return theQuad.getY();
		}
	},
	/**
	 * (P, O), for PO and OP, and P
	 */
	PO {
		@Override
		public long first(final Quad theQuad) {
			return theQuad.getY();
		}

		@Override
		public long second(final Quad theQuad) {
			return theQuad.getZ();
		}
	},
	/**
	 * (O, S), for OS and SO, and O
	 */
	OS {
		@Override
		public long first(final Quad theQuad) {
			// Object first and subject second, matching the canonical (O, S) pair; for the quad
			// (5, 7, 9) this gives 9, then 5.
			return theQuad.getZ();
		}

		@Override
		public long second(final Quad theQuad) {
			return theQuad.getX();
		}
	};

	public abstract long first(Quad theQuad);

	public abstract long second(Quad theQuad);

	/**
	 * The selector of a binary or unary order; context orders count neither value and get {@link #SP}.
	 */
	public static PairSelector getSelector(final IndexOrder theOrder) {
		// A binary order, its reverse and their context variants share a selector with the unary
		// order of the first value. For example, OPC maps to PO, so for the quad (5, 7, 9) first
		// gives 7 and second gives 9.
		switch (theOrder) {
			case PO: case POC: case PO_NOC:
			case OP: case OPC: case OP_NOC:
			case P: case PC: case P_NOC:
				return PO;
			case OS: case OSC: case OS_NOC:
			case SO: case SOC: case SO_NOC:
			case O: case OC: case O_NOC:
				return OS;
			// Every order not listed falls back to SP, which reads X and then Y.
			default:
				return SP;
		}
	}
}

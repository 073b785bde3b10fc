/*
 * Builds one transformer per ternary index order and hands it out by order. The static block walks
 * the fields of each ternary order, skips the context field C and records the ordinal of each
 * remaining field as a position. getX, getY and getZ read those positions out of a quad, and
 * create writes the order's values back into them. Orders that are not ternary get no transformer,
 * so getTransformer rejects them. The map is filled once when the class loads and is only read
 * after that.
 */
package com.selrobex.drasator.index.disk.compression;

import java.util.EnumMap;
import java.util.Map;

import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;

/**
 * The {@link QuadTransformer}s of the ternary orders, with or without context.
 */
public final class QuadTransformers {

	/**
	 * The position (0 = subject, 1 = predicate, 2 = object) of the first, second and third value of an order
	 */
	private static final class Transformer implements QuadTransformer {

		/**
		 * The position that feeds the order's first value; mSecond and mThird feed the second and
		 * third.
		 */
		private final int mFirst;

		private final int mSecond;

		private final int mThird;

		private Transformer(final int theFirst, final int theSecond, final int theThird) {
			mFirst = theFirst;
			mSecond = theSecond;
			mThird = theThird;
		}

		/**
		 * Position 0 is read with the quad's getX and 1 with getY; any other position falls to
		 * getZ.
		 */
		private static long get(final Quad theQuad, final int thePosition) {
			switch (thePosition) {
				case 0:
					return theQuad.getX();
				case 1:
					return theQuad.getY();
				default:
					return theQuad.getZ();
			}
		}

		@Override
		public long getX(final Quad theQuad) {
			return get(theQuad, mFirst);
		}

		@Override
		public long getY(final Quad theQuad) {
			return get(theQuad, mSecond);
		}

		@Override
		public long getZ(final Quad theQuad) {
			return get(theQuad, mThird);
		}

		@Override
		public Quad create(final long theX, final long theY, final long theZ) {
			// Passes -1 as the context. SortedQuadToLongIterator stores the context plus one, so
			// such a quad's context long becomes 0.
			return create(theX, theY, theZ, -1L);
		}

		@Override
		public Quad create(final long theX, final long theY, final long theZ, final long theContext) {
			// Scatters the order's values into their slots. With positions (2, 0, 1), X lands in
			// slot 2, Y in slot 0 and Z in slot 1, so Quads.create receives (Y, Z, X).
			final long[] aSPO = new long[3];
			aSPO[mFirst] = theX;
			aSPO[mSecond] = theY;
			aSPO[mThird] = theZ;
			return Quads.create(aSPO[0], aSPO[1], aSPO[2], theContext);
		}
	}

	/**
	 * Keyed by order; only ternary orders are present.
	 */
	private static final Map<IndexOrder, QuadTransformer> TRANSFORMERS = new EnumMap<>(IndexOrder.class);

	static {
		for (IndexOrder aOrder : IndexOrder.values()) {
			if (aOrder.isTernary()) {
				// The fields of a ternary order other than C fill the three positions in the order
				// they are listed.
				final int[] aPositions = new int[3];
				int i = 0;
				for (IndexOrder.Field aField : aOrder.getFields()) {
					if (aField != IndexOrder.Field.C) {
						aPositions[i++] = aField.ordinal();
					}
				}
				TRANSFORMERS.put(aOrder, new Transformer(aPositions[0], aPositions[1], aPositions[2]));
			}
		}
	}

	private QuadTransformers() {
	}

	/**
	 * Never returns null: any order missing from the map causes an IllegalArgumentException.
	 */
	public static QuadTransformer getTransformer(final IndexOrder theOrder) {
		final QuadTransformer aTransformer = TRANSFORMERS.get(theOrder);
		if (aTransformer == null) {
			throw new IllegalArgumentException("Not a ternary order: " + theOrder);
		}
		return aTransformer;
	}
}

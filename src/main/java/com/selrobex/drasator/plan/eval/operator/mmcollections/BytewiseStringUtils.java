/*
 * Compares serialized strings without decoding them. It either streams both strings from tape
 * inputs char by char, or reads the few chars packed into a long through an inliner. Both paths
 * compare code unit by code unit and fall back to the lengths.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections;

import com.selrobex.drasator.plan.eval.operator.mmcollections.io.inline.LongInliner;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.memory.structure.input.TapeElementInput;

/**
 * Lexicographic comparison of strings in their bytewise serialized forms, without building the
 * strings: either as written by the bytewise value serializer (an int count of chars followed by
 * two bytes per char) or as the up to three leading chars inlined in a long by a
 * {@link LongInliner}. Chars compare by their UTF-16 code units, as {@link String#compareTo} does,
 * and a string that is a prefix of another sorts first.
 */
public final class BytewiseStringUtils {

	/**
	 * Throws so that this holder of static methods cannot be instantiated even reflectively.
	 */
	private BytewiseStringUtils() {
		throw new AssertionError();
	}

	/**
	 * Reads a serialized string from each input and compares them. Both inputs are left after the
	 * whole string they hold, whatever the result.
	 */
	public static ValueOrError.Int lexicographicCompare(final TapeElementInput theLeft, final TapeElementInput theRight) {
		final int aLeftLength = theLeft.readInt();
		final int aRightLength = theRight.readInt();
		final int aMin = Math.min(aLeftLength, aRightLength);

		int aResult = 0;
		int i = 0;
		// The loop stops right after the first differing pair, so i then counts the chars consumed
		// from each input; for "ab" against "ac" it ends with i = 2 and a negative result.
		for (; i < aMin && aResult == 0; i++) {
			aResult = Character.compare((char) theLeft.readShort(), (char) theRight.readShort());
		}

		// skip what is left of both strings so that the inputs stand after them
		skipChars(theLeft, aLeftLength - i);
		skipChars(theRight, aRightLength - i);

		// Lengths decide only when every shared char ties, so "ab" sorts before "abc".
		if (aResult == 0) {
			aResult = Integer.compare(aLeftLength, aRightLength);
		}
		return ValueOrError.Int.normalize(aResult);
	}

	private static void skipChars(final TapeElementInput theInput, final int theCount) {
		for (int i = 0; i < theCount; i++) {
			theInput.readShort();
		}
	}

	/**
	 * Compares the string prefixes inlined in two longs by the given inliner.
	 *
	 * @return a negative number, zero or a positive number as the left prefix sorts before, with or
	 *         after the right one
	 */
	public static int lexicographicCompare(final LongInliner theInliner, final long theLeft, final long theRight) {
		final int aLeftLength = theInliner.readStringLength(theLeft);
		final int aRightLength = theInliner.readStringLength(theRight);
		final int aMin = Math.min(aLeftLength, aRightLength);

		// The first nonzero char comparison is returned as Character.compare gave it, so callers
		// must test only its sign.
		for (int i = 0; i < aMin; i++) {
			final int aResult = Character.compare(theInliner.readChar(theLeft, i), theInliner.readChar(theRight, i));
			if (aResult != 0) {
				return aResult;
			}
		}
		return Integer.compare(aLeftLength, aRightLength);
	}
}

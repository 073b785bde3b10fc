package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.stream.IntStream;

/**
 * Utility methods for {@link Solution}
 */
public final class Solutions {

    /**
     * Throwing blocks instantiation even through reflection.
     */
    private Solutions() {
        throw new AssertionError();
    }

    /**
     * copy content of from to to
     * both solutions are required to share {@link SolutionFactory}
     */
    public static void copy(final Solution to, final Solution from) {
        // The two solutions must share a SolutionFactory, because bindings are written by whatever
        // variable keys `from` reports. Use copyTo when the factories differ.
        from.forEach(to::writeVariable);
    }

    /**
     * copy content of from to to
     */
    public static void copyTo(final Solution to, final Solution from) {
        // A fresh cursor is made per call. Callers copying in a loop can pass their own cursor to
        // the three-argument overload.
        copyTo(to, from, new Solution.VariableCursor());
    }

    /**
     * copy content of from to to, with the supplied variable cursor
     * Only the variables of the target solution's factory are copied.
     */
    public static void copyTo(final Solution to, final Solution from, final Solution.VariableCursor cursor) {
        // Only variables of the target's factory are visited, so bindings that exist only in
        // `from` are not copied.
        for (int v : to.getSolutionFactory().getVariables()) {
            cursor.name = v;
            // The cursor is cleared before each read, so a value left over from the previous
            // variable cannot be written when `from` does not bind v. In that case v is written as
            // 0, the unbound ID.
            cursor.valueID = 0;
            cursor.value = null;
            from.readVariable(cursor);
            to.writeVariable(cursor);
        }
    }

    /**
     * Returns {@code true}, if both solutions have equal binding for every variable.
     * Note: vars not contained in either of the Solutions are assumed NULL (valueID==0)
     */
    public static boolean equal(final Solution theFirst, final Solution theSecond) {
        // With a shared factory both solutions have the same layout, so equals can compare them
        // directly.
        if (theFirst.getSolutionFactory() == theSecond.getSolutionFactory()) {
            return theFirst.equals(theSecond);
        } else {
            // Otherwise every variable of either factory is checked. For example, with {1, 2} and
            // {2, 3}, variables 1, 2 and 3 are compared, so variable 1 must be 0 in the second
            // solution. Multiplicity must match too.
            return theFirst.getMultiplicity() == theSecond.getMultiplicity() &&
                   IntStream.concat(IntStream.of(theFirst.getSolutionFactory().getVariables()),
                                    IntStream.of(theSecond.getSolutionFactory().getVariables()))
                            .distinct()
                            .noneMatch(var -> theFirst.get(var) != theSecond.get(var));
        }
    }

    /**
     * Returns {@code true}, if both solutions have equal binding for every variable contained in {@code theVars}
     */
    public static boolean equal(final Solution theFirst, final Solution theSecond, final int[] theVars) {
        // Only theVars are compared and multiplicity is ignored. An empty array always yields
        // true.
        for (int var : theVars) {
            if (theFirst.get(var) != theSecond.get(var)) {
                return false;
            }
        }
        return true;
    }

    /**
     * for debugging / reference of solution with dictionary dictionary information
     */
    public static String toString(final Solution theSoln, final MappingDictionary theDict) {
        if (theSoln == null) {
            return "null";
        }

        StringBuilder sb = new StringBuilder("[");

        for (int i = 0; i < theSoln.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }

            long aIndex = theSoln.get(i);
            // ID 0 means unbound and is printed as "?" without a dictionary lookup. For example,
            // this gives "[(12,value), ?] x1".
            if (aIndex == 0L) {
                sb.append("?");
            }
            else {
                sb.append("(").append(aIndex).append(",").append(theDict.getValue(aIndex)).append(")");
            }
        }

        sb.append("] x").append(theSoln.getMultiplicity());

        return sb.toString();
    }
}

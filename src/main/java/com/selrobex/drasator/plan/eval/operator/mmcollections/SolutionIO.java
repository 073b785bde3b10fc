/*
 * Declares how solutions are laid out as bytes and read back. Each variable has a long at an
 * index, solutions are copied between objects and byte streams, and comparing and hashing work
 * directly on the serialized bytes. SolutionComparators builds its comparators and hashers on
 * getLongIndex, getVariableValue, compare and hashCode.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.io.IOException;
import java.util.function.IntUnaryOperator;

public interface SolutionIO<S extends Solution> extends ElementIO<S> {

    SolutionByteAccessor getSolutionLongAndByteAccessor();

    int getLongIndex(int theVar);

    void readFrom(ByteWriter theWriter, S theSolution) throws IOException;

    void writeTo(ByteReader theReader, S theSolution) throws IOException;

    void writeTo(ByteReader mReader, S theSolution, int[] theVars) throws IOException;

    long getVariableValue(int theVar, ByteReader theReader) throws IOException;

    int byteSize();

    /**
     * Comparison is expected to return ints with that meaning:
     *  a == 0: a is equal
     *  a < 0 : a is above
     *  a > 0 : a is below
     */
    int compare(ByteReader theLeft, ByteReader theRight) throws IOException;

    interface HashCombinator {
        int apply(int theHash, long theVar);
    }

    /**
     * Folds each variable's long into theBase through theCombinator and then applies theFinalizer.
     * The shorter overload below passes null as the finalizer.
     */
    int hashCode(ByteReader theReader, int theBase, HashCombinator theCombinator, IntUnaryOperator theFinalizer ) throws IOException;

    default int hashCode(ByteReader theReader, int theBase, HashCombinator theCombinator) throws IOException {
        return hashCode(theReader, theBase, theCombinator, null);
    }

    interface SolutionByteAccessor extends ByteAccessor<Solution> {

        long getLong(Solution theSolution, int theVar);
    }
}

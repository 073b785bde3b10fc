/*
 * Checks that a copy of a MutableSimpleVarInfo keeps its own variable positions, so a variable
 * added to the copy after copying is not seen by the original.
 */
package com.selrobex.drasator.plan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import shadow.com.google.common.google.common.collect.ImmutableSet;

public class MutableSimpleVarInfoTest {

    @Test
    public void copyDoesNotShareThePositions() {
        final MutableSimpleVarInfo aInfo = new MutableSimpleVarInfo(ImmutableSet.of()) {};
        aInfo.addSubjectVar(1);

        final MutableSimpleVarInfo aCopy = (MutableSimpleVarInfo) aInfo.copy();
        aCopy.addObjectVar(2);

        // The original holds only subject variable 1; the copy holds 1 from before the copy and 2
        // added after it.
        assertEquals(ImmutableSet.of(1), aInfo.getAllVars());
        assertEquals(ImmutableSet.of(1, 2), aCopy.getAllVars());
    }
}

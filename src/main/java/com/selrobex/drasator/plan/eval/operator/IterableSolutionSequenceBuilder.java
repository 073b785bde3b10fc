package com.selrobex.drasator.plan.eval.operator;

/**
 * A builder of a solution sequence whose solutions can be iterated before the sequence is built.
 */
public interface IterableSolutionSequenceBuilder extends SolutionSequence.Builder, Iterable<Solution> {
}

/*
 * Singleton comparator: plans that differ are told apart first by their operator type name, then
 * by their full plan text.
 */
package com.selrobex.drasator.virtual.vega.calcite;

import java.util.Comparator;

import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;

/**
 * A total order of relational expressions by their plan text (operators, arguments and inputs),
 * so that equal plans compare as equal whatever their node ids, and sorting gives the same order
 * in every run.
 */
public final class RelNodeComparator implements Comparator<RelNode> {

    private static final RelNodeComparator INSTANCE = new RelNodeComparator();

    private RelNodeComparator() {
    }

    public static RelNodeComparator getInstance() {
        return INSTANCE;
    }

    @Override
    public int compare(final RelNode theFirst, final RelNode theSecond) {
        // The same node compares equal without being rendered to text.
        if (theFirst == theSecond) {
            return 0;
        }
        // Comparing type names first is cheap, and it settles many differing pairs before the
        // costlier text rendering.
        final int c = theFirst.getRelTypeName().compareTo(theSecond.getRelTypeName());
        if (c != 0) {
            return c;
        }
        return RelOptUtil.toString(theFirst).compareTo(RelOptUtil.toString(theSecond));
    }
}

package com.selrobex.drasator.reasoning.stride;

import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.eval.operator.Solution;

/**
 * An abstract definition of a Stride database or collection of inferences to be materialized. The Stride database is sensitive to the stage of evaluation.
 * In particular, prior to the {@link #finishLevel()} call, it is possible query only the base data and the materializations of the previous level. Once this
 * call has been made, it is possible to query the base data and the materializations of both the previous level and the current.
 */
public interface Database {

    /**
     * Selects which data a query sees. In DatabaseImpl, BASE reads only the base index, PREV adds
     * the materializations of all finished earlier levels, CURR also adds the inferences of the
     * level just finished, and DELTA reads only those latest inferences, without the base data.
     */
    enum QueryLevel {
        BASE, PREV, CURR, DELTA
    }

    /**
     * @return the source of the base data for the db
     */
    IndexReader getReader();

    /**
     * @return the dictionary (possibly a merged virtual dictionary) for the db
     */
    MappingDictionary getDictionary();

    /**
     * Add the {@code quad} to the level-specific database.
     * @param quad
     * @return {@code true} if the quad was added, otherwise {@code false}
     */
    boolean add(final Quad quad);

    /**
     * Query the database (including the base data) given the state, existing solution, and current query node representing a scan pattern.
     * @param theState
     * @param theSolution
     * @param theQueryNode
     */
    SkippingIterator<Solution> query(final QueryLevel theState, final Solution theSolution, final ScanNode theQueryNode);

    /**
     * Progress to the next level in the database. This involves changing the state of the database
     * @return {@code true} if fixpoint has not yet been reached
     */
    boolean finishLevel();

    /**
     * @return the current level of the database. 0 = BASE.
     */
    int getLevel();
}

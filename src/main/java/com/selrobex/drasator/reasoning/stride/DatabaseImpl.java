/*
 * Holds the inferred quads of a level-by-level materialization on top of a base index read in PSOC
 * order. add puts a new quad into the additions set only when the base index, prev and delta all
 * lack it. finishLevel folds delta into prev and makes the additions the new delta, so a query can
 * see base only, base plus prev, base plus prev plus delta, or delta alone. query binds the scan
 * pattern's unbound subject and object from each matching quad into the caller's solution and
 * resets them to 0 when the iterator closes.
 */
package com.selrobex.drasator.reasoning.stride;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.collect.DelegatingSkippingIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.drasator.index.IndexComparators;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.MutableQuad;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;
import com.selrobex.drasator.index.TernaryIndex;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.Mappings;
import com.selrobex.drasator.index.dictionary.SimpleQueryMappingDictionary;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.impl.SolutionComparator;
import com.selrobex.drasator.reasoning.stride.it.SortedSetIterator;
import com.drasator.stark.Statement;

import java.util.Comparator;
import java.util.NavigableSet;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * A non-thread-safe, mutable implementation of {@link Database}
 */
public class DatabaseImpl implements Database {

    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseImpl.class);

    /**
     * The sets use the same PSOC ordering as psoIndex, so one begin/end pair bounds both, and
     * their iterators can be unioned with the index iterator's comparator.
     */
    private static final Comparator<Quad> COMPARATOR = IndexComparators.Quads.get(IndexOrder.PSOC);

    private final IndexReader reader;

    private final MappingDictionary dict;

    private final TernaryIndex psoIndex;

    /**
     * prev holds quads inferred before the last finished level, delta holds those inferred during
     * it, and additions collects the current level's new quads; finishLevel rotates them.
     */
    private final NavigableSet<Quad> prev;
    private NavigableSet<Quad> delta;
    private NavigableSet<Quad> additions;

    private int level = 0;

    /**
     * Per-level, cumulative and redundant inference counts; only countInferredLevel is reset by
     * finishLevel, so countInferredRedundant keeps growing across levels.
     */
    @VisibleForTesting
    int countInferredLevel;
    @VisibleForTesting
    int countInferredRedundant;
    @VisibleForTesting
    int countInferred;

    public DatabaseImpl(final IndexReader theReader) {
        super();

        reader = theReader;
        dict = SimpleQueryMappingDictionary.create(reader.getMappings());

        psoIndex = reader.getTernaryIndex(IndexOrder.PSOC);

        prev = Sets.newTreeSet(COMPARATOR);
        delta = Sets.newTreeSet(COMPARATOR);
        additions = Sets.newTreeSet(COMPARATOR);
    }

    @Override
    public IndexReader getReader() {
        return reader;
    }

    @Override
    public MappingDictionary getDictionary() {
        return dict;
    }

    @Override
    public boolean add(final Quad quad) {
        // Short-circuiting means additions.add runs only for a quad absent from prev, delta and
        // the base index; a duplicate within the same level makes add return false and is counted
        // as redundant too.
        boolean added = !prev.contains(quad) && !delta.contains(quad) && !psoIndex.contains(quad, CancelCheck.DUMMY) && additions.add(quad);
        final String pref;
        if (!added) {
            pref = "  ";
            countInferredRedundant++;
        }
        else {
            pref = "+ ";
            countInferredLevel++;
        }

        // Trace output goes to standard error, and a failed conversion prints "ERR" rather than
        // breaking the add.
        if (LOGGER.isTraceEnabled()) {
            try {
                System.err.println(pref + quadToStatement(quad));
            } catch (Exception theE) {
                System.err.println(pref + "ERR");
            }
        }

        return added;
    }

    public Statement quadToStatement(Quad q) {
        return Mappings.toStatements(dict).apply(q);
    }

    @Override
    public SkippingIterator<Solution> query(final QueryLevel state, final Solution soln, final ScanNode pattern) {
        final QueryTerm subj = pattern.getSubject();
        final QueryTerm pred = pattern.getPredicate();
        final QueryTerm obj = pattern.getObject();

        // A term's value is its constant index or the solution's current binding, with 0 meaning
        // unbound.
        final long s = valueOf(subj, soln);
        final long p = valueOf(pred, soln);
        final long o = valueOf(obj, soln);

        SkippingIterator<Quad> it = quadIterator(state, s, p, o);

        // Positions unbound now get written into the shared solution while iterating; these flags
        // let close reset them to 0.
        final boolean clearSubj = s == 0;
        final boolean clearObj = o == 0;

        // With an unbound subject the range below ignores the object, so a bound object is
        // enforced here; for subject unbound, p=7, o=12, the range is (0,7,0) to (MAX,7,MAX) and
        // only quads with Z=12 pass.
        if (o != 0) {
            it = SkippingIterators.filter(it, (q) -> q.getZ() == o);
        }

        final SolutionComparator comp = new SolutionComparator(s == 0 ? subj.getName() : obj.getName());
        // Every element is the same Solution instance with new bindings written in, so a caller
        // must read each result before advancing.
        final SkippingIterator<Solution> result = SkippingIterators.transform(it, transform(soln, subj, s, obj, o), inverseTransform(subj, s, p, obj, o), comp);

        return new DelegatingSkippingIterator<Solution>(result) {
            @Override
            public void close() throws RuntimeException {
                super.close();
                if (clearSubj) {
                    soln.set(subj.getName(), 0);
                }
                if (clearObj) {
                    soln.set(obj.getName(), 0);
                }
            }
        };
    }

    /**
     * Unbound positions widen to Long.MAX_VALUE in the end bound; for s=5, p=7, o=0 the range is
     * (5,7,0) to (5,7,MAX,MAX), and for s=0 it is (0,7,0) to (MAX,7,MAX,MAX).
     */
    private SkippingIterator<Quad> quadIterator(final QueryLevel state, final long s, final long p, final long o) {
        final Quad begin = (s == 0) ? Quads.create(s, p, 0) : Quads.create(s, p, o);
        final Quad end = Quads.create(anyToMax(begin.getX()), anyToMax(begin.getY()), anyToMax(begin.getZ()), Long.MAX_VALUE);
        if (state == QueryLevel.DELTA) {
            return new SortedSetIterator<>(delta.subSet(begin, end));
        }

        SkippingIterator<Quad> it = psoIndex.iterator(begin, end, CancelCheck.DUMMY);
        // PREV adds prev to the base index, and CURR adds delta on top of that; DELTA, returned
        // above, never touches the base index.
        if (state != QueryLevel.BASE) {
            it = SkippingIterators.union(it.comparator(), it, new SortedSetIterator<>(prev.subSet(begin, end)));

            if (state == QueryLevel.CURR) {
                it = SkippingIterators.union(it.comparator(), it, new SortedSetIterator<>(delta.subSet(begin, end)));
            }
        }
        return it;
    }

    private Function<Quad, Solution> transform(final Solution soln, final QueryTerm subj, final long s, final QueryTerm obj, final long o) {
        return quad -> {
            if (s == 0) {
                soln.set(subj.getName(), quad.getX());
            }
            if (o == 0) {
                soln.set(obj.getName(), quad.getZ());
            }
            return soln;
        };
    }

    /**
     * A single MutableQuad is reused for every call: bound positions keep their constants and
     * unbound ones are overwritten from the solution.
     */
    private Function<Solution, Quad> inverseTransform(final QueryTerm subj, final long s, final long p, final QueryTerm obj, final long o) {
        final MutableQuad quad = Quads.mutable(s, p, o);
        return (soln) -> {
            if (s == 0) {
                quad.setX(soln.get(subj.getName()));
            }
            if (o == 0) {
                quad.setZ(soln.get(obj.getName()));
            }
            return quad;
        };
    }

    private static long anyToMax(final long theValue) {
        return (theValue == 0) ? Long.MAX_VALUE : theValue;
    }

    private long valueOf(final QueryTerm subj, final Solution soln) {
        return subj.isConstant() ? subj.getIndex() : soln.get(subj.getName());
    }

    /**
     * The order matters: emptiness of additions is tested before the swap, and delta is copied
     * into prev before its set object is reused as the cleared additions. It returns true while
     * the level just ended produced at least one new quad.
     */
    @Override
    public boolean finishLevel() {
        level++;

        countInferred += countInferredLevel;

        LOGGER.info("Level: {} Inferred: {} Total: {} Redundant: {}}",
                   level, countInferredLevel, countInferred, countInferredRedundant);
        countInferredLevel = 0;

        boolean fixpoint = additions.isEmpty();

        prev.addAll(delta);

        NavigableSet<Quad> temp = delta;
        delta = additions;
        additions = temp;
        additions.clear();

        return !fixpoint;
    }

    @Override
    public int getLevel() {
        return level;
    }

}

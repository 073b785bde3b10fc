/*
 * Describes the set of graph contexts a quad query covers: a sorted array of included ids,
 * possibly a wildcard array from ID, plus ids excluded from a wildcard. The of factories return
 * shared instances when the array exactly matches one of the three ID constants and nothing is
 * excluded. Otherwise normalize folds the exclusions into the included set or into the excluded
 * set. Instances are meant to stay unchanged, yet the included array is public and kept by
 * reference.
 */
package com.selrobex.drasator.index;

import com.carrotsearch.hppc.LongScatterSet;
import com.carrotsearch.hppc.LongSet;

import java.util.Arrays;
import java.util.Objects;

public class QuadContexts {

    private static final LongSet EMPTY_SET = new LongScatterSet(0);
    /**
     * Derived from the empty set; the of factories pass it as the argument meaning no exclusions.
     */
    public static final long[] EMPTY_ARR = EMPTY_SET.toArray();

    public static final QuadContexts EMPTY = new QuadContexts(EMPTY_ARR, EMPTY_SET);
    public static final QuadContexts NO_CONTEXT = new QuadContexts(ID.NO_CONTEXT_GRAPHS, EMPTY_SET);
    public static final QuadContexts LOCAL = new QuadContexts(ID.ALL_GRAPHS, EMPTY_SET);
    public static final QuadContexts NAMED_LOCAL = new QuadContexts(ID.ALL_NAMED_GRAPHS, EMPTY_SET);

    public final long[] included;
    public final LongSet excluded;

    //value of included is reused, should not modify after construction
    private QuadContexts(long[] theIncluded, LongSet theExcluded) {
        included = theIncluded;
        excluded = theExcluded;
        // Sorts the passed array in place, so the caller gives up ownership of it.
        Arrays.sort(included);
        assert !theExcluded.contains(0L);
        assert !theExcluded.contains(-2L);
        // Outside a wildcard, the only exclusion allowed is -1, on its own.
        assert isWildcard() || excluded.isEmpty() || excluded.contains(-1L) && excluded.size() == 1;
    }

    static LongSet setOf(long... ids) {
        LongSet set = new LongScatterSet(ids.length);
        for (long i : ids) {
            set.add(i);
        }
        return set;
    }

    /**
     * Only the excluded set is consulted; the included ids play no part in the result.
     */
    public QuadContexts singleton(long context) {
        if (excluded.contains(context)) {
            return EMPTY;
        }
        return of(context);
    }

    public static QuadContexts of(long context) {
        return of(new long[] {context}, EMPTY_ARR);
    }

    public static QuadContexts of(long[] contexts) {
        return of(contexts, EMPTY_ARR);
    }

    /**
     * Arrays.equals is order-sensitive, so a reordered copy of an ID constant is not mapped to the
     * shared instance and goes through normalize instead.
     */
    public static QuadContexts of(long[] contexts, long[] excluded) {
        if (excluded.length == 0) {
            if (Arrays.equals(ID.ALL_GRAPHS, contexts)) {
                return LOCAL;
            }
            if (Arrays.equals(ID.ALL_NAMED_GRAPHS, contexts)) {
                return NAMED_LOCAL;
            }
            if (Arrays.equals(ID.NO_CONTEXT_GRAPHS, contexts)) {
                return NO_CONTEXT;
            }
        }
        // Duplicate ids collapse here before normalizing.
        LongSet inclSet = setOf(contexts);
        return normalize(inclSet,excluded);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;
        QuadContexts that = (QuadContexts) other;
        return Arrays.equals(included, that.included) && Objects.equals(excluded, that.excluded);
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(excluded);
        result = 31 * result + Arrays.hashCode(included);
        return result;
    }

    @Override
    public String toString() {
        return "QuadContexts{" +
                "included=" + Arrays.toString(included) +
                ", excluded=" + excluded +
                '}';
    }

    public boolean isEmpty() {
        return included.length == 0;
    }
    public boolean isSingleton() {
        return included.length == 1 && !ID.isWildcard(included[0]);
    }
    public boolean isWildcard() {
        return ID.isWildcard(included);
    }

    /**
     * The three flags are read before the loop, so removals below do not change them. Examples:
     * contexts {-2} with excluded {7} give ALL_GRAPHS excluding 7. Contexts {3, 7} with excluded
     * {7} give included [3] and no exclusions, since 7 is simply removed.
     */
    private static QuadContexts normalize(LongSet contexts, final long[] excluded) {
        final LongSet exclSet = new LongScatterSet(excluded.length);
        boolean anyNamed = contexts.contains(0L);
        boolean any = contexts.contains(-2L);
        boolean def = contexts.contains(-1L);
        for (long context : excluded){
            switch ((int)context) {
                case 0:
                    // Excluding 0 gives NO_CONTEXT when -2 or -1 was included and EMPTY otherwise;
                    // any later exclusions are not read.
                    return !any && !def ? EMPTY : NO_CONTEXT;
                case -3:
                    break;
                case -2:
                    return EMPTY;
                case -1:
                    // Applies only when -1 is the sole exclusion and -2 is included; in every
                    // other case control falls through to default.
                    if (any && excluded.length == 1) {
                        return NAMED_LOCAL;
                    }
                default:
                    contexts.removeAll(context);
                    // An exclusion is kept only under a wildcard; when only anyNamed is set, -1 is
                    // never kept.
                    if (any || anyNamed && context != -1L) {
                        exclSet.add(context);
                    }
            }
        }

        // A wildcard result ignores whatever ids remain in contexts.
        if (any) {
            return new QuadContexts(ID.ALL_GRAPHS, exclSet);
        }
        if (anyNamed) {
            return new QuadContexts(ID.ALL_NAMED_GRAPHS, exclSet);
        }
        return new QuadContexts(contexts.toArray(), exclSet);
    }
}

/*
 * Builds QueryDatasetTranslator lambdas that turn a query dataset's graphs into sorted id arrays
 * for QuadContexts. basic() passes the default and named graphs through mapGraphs, which collapses
 * wildcard graph resources and drops graphs the dictionary does not know. For the All scope it
 * merges both lists with mergeSortedUnique. During that merge the State machine tracks the
 * non-positive ids seen, so that some combinations return a wildcard id array instead of the
 * merged list. empty() and all() ignore the dataset.
 */
package com.selrobex.drasator.plan.eval;

import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.Mappings;
import com.selrobex.drasator.plan.QueryDataset;
import com.drasator.stark.Resource;
import com.drasator.stark.Values;

import java.util.Arrays;
import java.util.Collection;

public class QueryDatasetTranslators {

    /**
     * Tracks which non-positive ids mergeSortedUnique has met; ascending input puts them all
     * before any positive id. result() gives the array to return once a positive id arrives, or
     * null to keep merging. Reaching ALL ends the merge at once.
     */
    private enum State {
        NO_WILDCARD {
            @Override
            long[] result() {
                return null;
            }

            @Override
            State update(long theValue) {
                // -1 is the id mapGraphs assigns to the default graph.
                if (theValue == -1L) {
                    return NO_CONTEXT_SEEN;
                }

                if (theValue == 0L) {
                    return ANY_SEEN;
                }

                if (theValue == -2L) {
                    return ALL;
                }

                return NO_WILDCARD;
            }
        },

        ANY_SEEN {
            @Override
            long[] result() {
                return ID.ALL_NAMED_GRAPHS;
            }

            @Override
            State update(long theValue) {
                // After ANY_SEEN, a later -1 or -2 widens the answer to ALL; any other value keeps
                // ANY_SEEN.
                if (theValue == -1L || theValue == -2L) {
                    return ALL;
                }

                return ANY_SEEN;
            }
        },

        NO_CONTEXT_SEEN {
            @Override
            long[] result() {
                return null;
            }

            @Override
            State update(long theValue) {
                if (theValue == 0L || theValue == -2L) {
                    return ALL;
                }

                return NO_CONTEXT_SEEN;
            }
        },

        ALL {
            @Override
            long[] result() {
                return ID.ALL_GRAPHS;
            }

            @Override
            State update(long theValue) {
                // ALL is terminal, and no later id narrows it.
                return ALL;
            }
        },

        ALL_NAMED {
            @Override
            long[] result() {
                return ID.ALL_NAMED_GRAPHS;
            }

            @Override
            State update(long theValue) {
                if (theValue == -1L || theValue == -2L) {
                    return ALL;
                }

                return ALL_NAMED;
            }
        };

        abstract long[] result();

        abstract State update(long theValue);
    }

    public static QueryDatasetTranslator basic() {
        return (theDataset, theScope, theDictionary) -> {
            // Excluded graphs go through Mappings.toID without the wildcard collapsing and
            // filtering of mapGraphs, and they apply to every scope.
            long[] excluded = theDataset.getExcludedGraphs()
                    .stream()
                    .mapToLong(g -> Mappings.toID(g, theDictionary))
                    .toArray();

            switch(theScope) {
                case All:
                    // The All scope needs both lists as one sorted array without duplicates, which
                    // mergeSortedUnique builds from the two sorted outputs of mapGraphs.
                    return QuadContexts.of(mergeSortedUnique(mapGraphs(theDataset.getDefaultGraphs(), theDictionary),
                            mapGraphs(theDataset.getNamedGraphs(), theDictionary)), excluded);
                case Default:
                    return QuadContexts.of(mapGraphs(theDataset.getDefaultGraphs(), theDictionary), excluded);
                case Named:
                    return QuadContexts.of(mapGraphs(theDataset.getNamedGraphs(), theDictionary), excluded);
                default:
                    // Any scope value other than the three handled here is rejected.
                    throw new IllegalArgumentException();
            }
        };
    }

    public static QueryDatasetTranslator empty() {
        return (dataset, scope, dict) -> QuadContexts.EMPTY;
    }

    /**
     * The dataset is ignored.
     *
     * @return a dataset getContexts based on nothing more the scope given.
     */
    public static QueryDatasetTranslator all() {
        // Ignores the dataset and dictionary; All and Default both give QuadContexts.LOCAL, and
        // Named gives QuadContexts.NAMED_LOCAL.
        return (dataset, scope, dict) -> {
            switch (scope) {
                case All:
                case Default:
                    return QuadContexts.LOCAL;
                case Named:
                    return QuadContexts.NAMED_LOCAL;
                default:
                    throw new IllegalArgumentException();
            }
        };
    }

    /**
     * Maps the graphs to their ids, collapsing wildcard contexts.
     */
    private static long[] mapGraphs(Collection<? extends Resource> theGraphs, MappingDictionary theDictionary) {
        // An empty collection yields QuadContexts.EMPTY_ARR, not a wildcard.
        if (theGraphs.isEmpty()) return QuadContexts.EMPTY_ARR;

        // Wildcard resources are tested before any lookup, so a collection holding one returns a
        // shared wildcard array and its other graphs are never mapped.
        if (theGraphs.contains(Contexts.LOCAL) || theGraphs.contains(Contexts.ALL)) {
            return ID.ALL_GRAPHS;
        }

        // NAMED alone gives ALL_NAMED_GRAPHS, but together with DEFAULT it covers every graph.
        if (theGraphs.contains(Contexts.NAMED)) {
            return theGraphs.contains(Contexts.DEFAULT) ? ID.ALL_GRAPHS : ID.ALL_NAMED_GRAPHS;
        }

        // Sized for every graph; slots left empty by skipped graphs are trimmed below.
        long[] aGraphs = new long[theGraphs.size()];
        int aMappedCount = 0;
        for(Resource aGraph : theGraphs) {
            long aGraphID;

            // The default graph is not looked up in the dictionary and gets -1, which the State
            // machine treats specially.
            if (Values.isDefaultGraph(aGraph)) {
                aGraphID = -1L;
            }
            else {
                aGraphID = theDictionary.getID(aGraph);

                // skip graphs unknown to the dictionary unless they are virtual
                if (aGraphID <= -3L && !Contexts.isVirtualOrVirtualWildcard(aGraph)) {
                    continue;
                }
            }
            aGraphs[aMappedCount++] = aGraphID;
        }

        if (aMappedCount < theGraphs.size()) {
            aGraphs = ArrayUtil.copyOf(aGraphs, aMappedCount);
        }

        // Sorting lets mergeSortedUnique merge two outputs in one pass and puts the non-positive
        // ids first.
        Arrays.sort(aGraphs);
        return aGraphs;
    }

    /**
     * Merges two sorted id arrays into one without duplicates, collapsing to a wildcard result where one applies.
     */
    static long[] mergeSortedUnique(long[] theDefaultGraphs, long[] theNamedGraphs) {
        // Both arrays must be sorted ascending. Example: default {-1, 5} and named {3, 5}. Here -1
        // moves the state to NO_CONTEXT_SEEN, whose null result lets 3 and 5 be copied. The second
        // 5 equals lastCopy and is skipped, and {-1, 3, 5} is returned, trimmed from length 4.
        // With default {0, 7} and named empty, 0 moves to ANY_SEEN and 7 then returns
        // ID.ALL_NAMED_GRAPHS.
        int pos = 0;
        int posD = 0;
        int posN = 0;
        boolean allowDef = posD < theDefaultGraphs.length;
        boolean allowNam = posN < theNamedGraphs.length;
        boolean keepGoing = allowDef || allowNam;

        State state = State.NO_WILDCARD;

        // When both arrays are empty, the shared empty array is returned without allocating.
        if (! keepGoing) return QuadContexts.EMPTY_ARR;

        long[] mergedGraphs = new long[theDefaultGraphs.length + theNamedGraphs.length];
        long lastCopy = Long.MIN_VALUE;

        while(keepGoing) {
            long toCopy;

            if (allowDef && allowNam) {
                // On a tie the named entry is taken first, and the equal default entry that
                // follows is dropped as a duplicate.
                if(theDefaultGraphs[posD] < theNamedGraphs[posN]) {
                    toCopy = theDefaultGraphs[posD++];
                }
                else {
                    toCopy = theNamedGraphs[posN++];
                }
            }
            else if(allowDef) {
                toCopy = theDefaultGraphs[posD++];
            }
            else {
                toCopy = theNamedGraphs[posN++];
            }

            // Non-positive ids only change the state. The first positive id after them ends the
            // merge early if the state already implies a wildcard result.
            if(toCopy <= 0L) {
                state = state.update(toCopy);
                if (state == State.ALL) {
                    return state.result();
                }
            }
            else if (state.result() != null) {
                return state.result();
            }

            // pos == 0 lets the first id through even if it equals the Long.MIN_VALUE sentinel.
            // After that, sorted input puts equal ids next to each other, so comparing with the
            // last copied id removes duplicates.
            if(pos == 0 || toCopy != lastCopy) {
                mergedGraphs[pos++] = toCopy;
                lastCopy = toCopy;
            }

            allowDef = posD < theDefaultGraphs.length;
            allowNam = posN < theNamedGraphs.length;
            keepGoing = allowDef || allowNam;
        }

        // The array is trimmed only when duplicates were dropped or an early return did not
        // happen.
        return pos == mergedGraphs.length
                ? mergedGraphs
                : Arrays.copyOf(mergedGraphs, pos);
    }
}

/*
 * Static factories that choose a SolutionIndexer by key width: no key columns, one column, or
 * several.
 */
package com.selrobex.drasator.plan.eval.operator.util;

final class SolutionIndexers {

    static SolutionIndexer of(int[] theKey) {
        switch(theKey.length) {
            case 0:
                return new AllKeyIndexer();
            case 1:
                return new SingleKeyIndexer(theKey[0]);
        }

        return new MultiKeyIndexer(theKey);

    }

    static SolutionIndexer noKeys() {
        return new NoKeysIndexer();
    }

    /**
     * A key longer than one goes to multiKey, and any other key goes to singleKey with its first
     * element; of is the variant that maps an empty key to AllKeyIndexer.
     */
    static SolutionIndexer create(int[] theKey) {
        return theKey.length <= 1 ? singleKey(theKey[0]) : multiKey(theKey);
    }

    static SolutionIndexer singleKey(int theKey) {
        return new SingleKeyIndexer(theKey);
    }

    static SolutionIndexer multiKey(int[] theKey) {
        return new MultiKeyIndexer(theKey);
    }

    public static SolutionIndexer allKeys() {
        return new AllKeyIndexer();
    }
}

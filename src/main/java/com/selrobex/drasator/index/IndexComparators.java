/*
 * Supplies the sort orders used by the index: enums of stateless comparators over BinaryCount,
 * UnaryCount and Quad, plus one comparator over ContextCount. Each one compares chosen fields (x,
 * y, z, context) with Longs.compare in a fixed priority, moving to the next field only on a tie.
 * Each enum's static get method turns an IndexOrder into the comparator whose key order matches
 * that order, so a caller picks an order once and then sorts or searches with the result. Orders a
 * get method does not map raise IllegalArgumentException. Comparators that leave out a field treat
 * records differing only in that field as equal, which groups them together.
 */
package com.selrobex.drasator.index;

import java.util.Comparator;

import shadow.com.google.common.google.common.primitives.Longs;

/**
 * A collection of {@link Comparator}s defined to be used with various types in the indexing system.
 * 
 * 
 * @see com.selrobex.drasator.index.Quad
 * @see com.selrobex.drasator.index.BinaryCount
 */
public final class IndexComparators {

    /**
     * Private constructor: the class serves only as a namespace for the nested comparator types
     * and cannot be instantiated from outside.
     */
    private IndexComparators() {
    }

    /**
     * Comparators for {@link BinaryCount}
     */
    public static enum BinaryPartial implements Comparator<BinaryCount> {

        /**
         * Comparator which sorts by:
         * 
         * context; first
         */
        CFIRST {
            // Orders by context, then x; y is never read, so counts that share context and x
            // compare as 0 whatever their y, e.g. (c=2,x=7,y=1) and (c=2,x=7,y=9).
            @Override
            public int compare(final BinaryCount o1, final BinaryCount o2) {
                // Longs.compare yields the sign without subtracting, so values near Long.MIN_VALUE
                // or Long.MAX_VALUE cannot overflow into a wrong sign.
                int comp = Longs.compare(o1.getContext(), o2.getContext());

                // Only a tie on context falls through to x; otherwise the context result decides
                // alone.
                if (comp == 0) {
                    // On a context tie x decides outright, and its result is returned even when it
                    // is also 0.
                    return Longs.compare(o1.getX(), o2.getX());
                }

                return comp;
            }
        },
        /**
         * Comparator which sorts by:
         * 
         * first
         */
        FIRST {
            // Orders by x alone, ignoring context and y, so every count with the same x compares
            // as equal; a sorted set built with it keeps one count per x.
            @Override
            public int compare(final BinaryCount o1, final BinaryCount o2) {
                return Longs.compare(o1.getX(), o2.getX());
            }
        },
        /**
         * Orders by context alone; x and y play no part, so it yields 0 for any two counts in the
         * same context.
         */
        C {
            @Override
            public int compare(final BinaryCount o1, final BinaryCount o2) {
                return Longs.compare(o1.getContext(), o2.getContext());
            }
        };

        /**
         * Maps an IndexOrder to a BinaryCount comparator. Two-letter _NOC orders are answered by
         * the context-free pair comparators from Binary, single-letter orders and their C variants
         * use CFIRST, single-letter _NOC orders use FIRST, and C uses context alone. A null order
         * fails with NullPointerException at the switch, before the default branch is reached.
         */
        public static Comparator<BinaryCount> get(final IndexOrder theOrder) {
            switch (theOrder) {
                // SP_NOC, PO_NOC and OS_NOC get PAIR_NOC (x then y), while SO_NOC, PS_NOC and
                // OP_NOC get PAIR_REVERT_NOC (y then x); none of them compares context.
                case SP_NOC:
                    return Binary.PAIR_NOC;
                case SO_NOC:
                    return Binary.PAIR_REVERT_NOC;
                case PS_NOC:
                    return Binary.PAIR_REVERT_NOC;
                case PO_NOC:
                    return Binary.PAIR_NOC;
                case OS_NOC:
                    return Binary.PAIR_NOC;
                case OP_NOC:
                    return Binary.PAIR_REVERT_NOC;
                // S and SC, like P/PC and O/OC below, both get CFIRST, so for these orders the
                // trailing C makes no difference to the sort.
                case S:
                case SC:
                    return CFIRST;
                case P:
                case PC:
                    return CFIRST;
                case O:
                case OC:
                    return CFIRST;
                case S_NOC:
                    return FIRST;
                case P_NOC:
                    return FIRST;
                case O_NOC:
                    return FIRST;
                case C:
                    return C;
                // Any order not listed, e.g. SPO, ends here with an IllegalArgumentException
                // naming it.
                default:
                    throw new IllegalArgumentException("Not a valid index order: " + theOrder);
            }
        }
    }

    /**
     * Comparators for {@link BinaryCount}
     */
    public static enum Binary implements Comparator<BinaryCount> {

        /**
         * Comparator which sorts by:
         * 
         * context; first; second
         */
        CPAIR {
            // Full order: context, then x, then y; two counts compare as 0 only when all three
            // match. E.g. (c=1,x=5,y=2) vs (c=1,x=5,y=9): context and x tie, y gives 2 < 9, so the
            // result is negative.
            @Override
            public int compare(final BinaryCount o1, final BinaryCount o2) {
                // Context is the most significant key, so no difference in x or y can reorder
                // counts from different contexts.
                int comp = Longs.compare(o1.getContext(), o2.getContext());

                if (comp == 0) {
                    // Each nested step runs only while comp is still 0, so a lower field can never
                    // override a higher one.
                    comp = Longs.compare(o1.getX(), o2.getX());

                    if (comp == 0) {
                        comp = Longs.compare(o1.getY(), o2.getY());
                    }
                }

                return comp;
            }
        },
        /**
         * Comparator which sorts by:
         * 
         * context; second; first
         */
        CPAIR_REVERT {
            // Same as CPAIR, but y is compared before x inside a context: (c=1,x=9,y=2) sorts
            // before (c=1,x=1,y=5) because 2 < 5.
            @Override
            public int compare(final BinaryCount o1, final BinaryCount o2) {
                int comp = Longs.compare(o1.getContext(), o2.getContext());

                if (comp == 0) {
                    comp = Longs.compare(o1.getY(), o2.getY());

                    if (comp == 0) {
                        comp = Longs.compare(o1.getX(), o2.getX());
                    }
                }

                return comp;
            }
        },
        /**
         * Comparator which sorts by:
         * 
         * first; second; context
         */
        PAIR {
            // Context moves to last place: pairs group by x then y across all contexts, and
            // context only breaks a tie between identical pairs.
            @Override
            public int compare(final BinaryCount o1, final BinaryCount o2) {
                int comp = Longs.compare(o1.getX(), o2.getX());

                if (comp == 0) {
                    comp = Longs.compare(o1.getY(), o2.getY());

                    if (comp == 0) {
                        comp = Longs.compare(o1.getContext(), o2.getContext());
                    }
                }

                return comp;
            }
        },
        /**
         * Comparator which sorts by:
         * 
         * first; second
         */
        PAIR_NOC {
            // Drops context entirely, so the same (x, y) in two contexts compares as 0; a sorted
            // set would keep only one of them.
            @Override
            public int compare(final BinaryCount o1, final BinaryCount o2) {
                int comp = Longs.compare(o1.getX(), o2.getX());

                if (comp == 0) {
                    return Longs.compare(o1.getY(), o2.getY());
                }

                return comp;
            }
        },
        /**
         * Comparator which sorts by:
         * 
         * second; first; context
         */
        PAIR_REVERT {
            // Mirror of PAIR with y leading: y, then x, then context, so one y forms a contiguous
            // run across contexts.
            @Override
            public int compare(final BinaryCount o1, final BinaryCount o2) {
                int comp = Longs.compare(o1.getY(), o2.getY());

                if (comp == 0) {
                    comp = Longs.compare(o1.getX(), o2.getX());

                    if (comp == 0) {
                        comp = Longs.compare(o1.getContext(), o2.getContext());
                    }
                }

                return comp;
            }
        },
        /**
         * Comparator which sorts by:
         * 
         * second; first
         */
        PAIR_REVERT_NOC {
            // y then x with no context, the reverse-order counterpart of PAIR_NOC; equal pairs
            // from different contexts tie.
            @Override
            public int compare(final BinaryCount o1, final BinaryCount o2) {
                int comp = Longs.compare(o1.getY(), o2.getY());

                if (comp == 0) {
                    return Longs.compare(o1.getX(), o2.getX());
                }

                return comp;
            }
        };

        /**
         * Fallback comparator, context first then x then y; it is the CPAIR constant itself.
         */
        public static final Comparator<BinaryCount> DEFAULT = CPAIR;

        /**
         * Reports the constant's name, e.g. CPAIR.
         */
        public String toString() {
            return name();
        }

        /**
         * Maps two-letter IndexOrder values to pair comparators. Plain orders put context first,
         * orders ending in C put context last, and _NOC orders leave context out. Within each
         * group, SP, PO and OS compare x before y, while SO, PS and OP compare y before x.
         * Single-letter orders are not handled and throw.
         */
        public static Comparator<BinaryCount> get(final IndexOrder theOrder) {
            switch (theOrder) {
                case SP:
                case PO:
                case OS:
                    return CPAIR;
                case SPC:
                case POC:
                case OSC:
                    return PAIR;
                case SO:
                case PS:
                case OP:
                    return CPAIR_REVERT;
                case SOC:
                case PSC:
                case OPC:
                    return PAIR_REVERT;
                case SP_NOC:
                case PO_NOC:
                case OS_NOC:
                    return PAIR_NOC;
                case SO_NOC:
                case PS_NOC:
                case OP_NOC:
                    return PAIR_REVERT_NOC;
                default:
                    throw new IllegalArgumentException("Not a valid index order: " + theOrder);
            }
        }
    }

    /**
     * Comparators for {@link UnaryCount}
     */
    public static enum Unary implements Comparator<UnaryCount> {

        CFIRST {
            // Context first, then x; two counts tie only when both match, and the count value
            // itself is not compared.
            @Override
            public int compare(final UnaryCount o1, final UnaryCount o2) {
                int comp = Longs.compare(o1.getContext(), o2.getContext());

                if (comp == 0) {
                    comp = Longs.compare(o1.getX(), o2.getX());
                }

                return comp;
            }
        },
        FIRST {
            // x first, then context, so the same x in several contexts sorts into one run ordered
            // by context.
            @Override
            public int compare(final UnaryCount o1, final UnaryCount o2) {
                int comp = Longs.compare(o1.getX(), o2.getX());

                if (comp == 0) {
                    comp = Longs.compare(o1.getContext(), o2.getContext());
                }

                return comp;
            }
        },
        /**
         * x alone; counts sharing x compare as 0 regardless of context.
         */
        FIRST_NOC {
            @Override
            public int compare(final UnaryCount o1, final UnaryCount o2) {
                return Longs.compare(o1.getX(), o2.getX());
            }
        };

        /**
         * Sorts in ascending order for the {@link UnaryCount#getX()}, then ascending order on the {@link UnaryCount#getCount()}
         * and then ascending order on the {@link UnaryCount#getContext()}
         */
        public static final Comparator<UnaryCount> DEFAULT = new Comparator<UnaryCount>() {
            // Unlike the enum constants, this also orders by count, between x and context:
            // (x=3,count=10,c=1) sorts after (x=3,count=4,c=9) because 10 > 4, even though its
            // context is lower.
            @Override
            public int compare(final UnaryCount o1, final UnaryCount o2) {
                int comp = Longs.compare(o1.getX(), o2.getX());

                if (comp == 0) {
                    // Count is consulted only when x ties, so it orders counts of the same x from
                    // smallest count up.
                    comp = Longs.compare(o1.getCount(), o2.getCount());

                    if (comp == 0) {
                        comp = Longs.compare(o1.getContext(), o2.getContext());
                    }
                }

                return comp;
            }

            // Gives the anonymous class a readable name, in line with the name()-based toString of
            // the constants.
            @Override
            public String toString() {
                return "DEFAULT";
            }
        };

        /**
         * Returns the constant's name, e.g. FIRST_NOC.
         */
        public String toString() {
            return name();
        }

        /**
         * Maps single-letter orders: S, P and O sort context first (CFIRST), their C variants sort
         * x first with context after (FIRST), and the _NOC variants ignore context (FIRST_NOC).
         * DEFAULT is never returned here, and two-letter orders throw.
         */
        public static Comparator<UnaryCount> get(final IndexOrder theOrder) {
            switch (theOrder) {
                case S:
                case P:
                case O:
                    return CFIRST;
                case SC:
                case PC:
                case OC:
                    return FIRST;
                case S_NOC:
                case P_NOC:
                case O_NOC:
                    return FIRST_NOC;
                default:
                    throw new IllegalArgumentException("Not a valid index order: " + theOrder);
            }
        }
    }

    /**
     * Comparators for {@link Quad}
     */
    public static enum Quads implements Comparator<Quad> {

        /**
         * Sort order:
         * 
         * subject; predicate; object; context
         */
        SPO {
            // Compares x, y, z, then context, consulting each level only on a tie above it; two
            // quads compare as 0 only when all four values match.
            @Override
            public int compare(final Quad o1, final Quad o2) {
                int comp = Longs.compare(o1.getX(), o2.getX());

                if (comp == 0) {
                    comp = Longs.compare(o1.getY(), o2.getY());

                    if (comp == 0) {
                        comp = Longs.compare(o1.getZ(), o2.getZ());

                        if (comp == 0) {
                            comp = Longs.compare(o1.getContext(), o2.getContext());
                        }
                    }
                }

                return comp;
            }
        },
        /**
         * Comparator which sorts by:
         * 
         * predicate; object; subject; context
         */
        POS {
            // Leads with y, then z, then x, so quads sharing y and z sit next to each other
            // whatever their x; context comes last.
            @Override
            public int compare(final Quad o1, final Quad o2) {
                int comp = Longs.compare(o1.getY(), o2.getY());

                if (comp == 0) {
                    comp = Longs.compare(o1.getZ(), o2.getZ());

                    if (comp == 0) {
                        comp = Longs.compare(o1.getX(), o2.getX());

                        if (comp == 0) {
                            comp = Longs.compare(o1.getContext(), o2.getContext());
                        }
                    }
                }

                return comp;
            }
        },
        /**
         * Comparator which sorts by:
         * 
         * object; subject; predicate; context
         */
        OSP {
            // z, x, y, context: e.g. (x=1,y=1,z=2) sorts after (x=9,y=9,z=1) because z decides
            // first.
            @Override
            public int compare(final Quad o1, final Quad o2) {
                int comp = Longs.compare(o1.getZ(), o2.getZ());

                if (comp == 0) {
                    comp = Longs.compare(o1.getX(), o2.getX());

                    if (comp == 0) {
                        comp = Longs.compare(o1.getY(), o2.getY());

                        if (comp == 0) {
                            comp = Longs.compare(o1.getContext(), o2.getContext());
                        }
                    }
                }

                return comp;
            }
        },
        /**
         * Comparator which sorts by:
         * 
         * predicate; subject; object; context
         */
        PSO {
            // y, then x, then z, with context breaking ties only between quads equal in all three
            // positions.
            @Override
            public int compare(final Quad o1, final Quad o2) {
                int comp = Longs.compare(o1.getY(), o2.getY());

                if (comp == 0) {
                    comp = Longs.compare(o1.getX(), o2.getX());

                    if (comp == 0) {
                        comp = Longs.compare(o1.getZ(), o2.getZ());

                        if (comp == 0) {
                            comp = Longs.compare(o1.getContext(), o2.getContext());
                        }
                    }
                }

                return comp;
            }
        },
        /**
         * Comparator which sorts by:
         * 
         * subject; object; predicate; context
         */
        SOP {
            // x, z, y, context; differs from SPO only in comparing z before y.
            @Override
            public int compare(final Quad o1, final Quad o2) {
                int comp = Longs.compare(o1.getX(), o2.getX());

                if (comp == 0) {
                    comp = Longs.compare(o1.getZ(), o2.getZ());

                    if (comp == 0) {
                        comp = Longs.compare(o1.getY(), o2.getY());

                        if (comp == 0) {
                            comp = Longs.compare(o1.getContext(), o2.getContext());
                        }
                    }
                }

                return comp;
            }
        },
        /**
         * Comparator which sorts by:
         * 
         * object; predicate; subject; context
         */
        OPS {
            // z, y, x, context: the reverse of SPO's position order, with context still last.
            @Override
            public int compare(final Quad o1, final Quad o2) {
                int comp = Longs.compare(o1.getZ(), o2.getZ());

                if (comp == 0) {
                    comp = Longs.compare(o1.getY(), o2.getY());

                    if (comp == 0) {
                        comp = Longs.compare(o1.getX(), o2.getX());

                        if (comp == 0) {
                            comp = Longs.compare(o1.getContext(), o2.getContext());
                        }
                    }
                }

                return comp;
            }
        },
        /**
         * Sort order:
         * 
         * context; subject; predicate; object
         */
        CSPO {
            // Context leads, so all quads of one context form a contiguous run sorted inside by x,
            // y, z; any quad with context 1 precedes every quad with context 2.
            @Override
            public int compare(final Quad o1, final Quad o2) {
                int comp = Longs.compare(o1.getContext(), o2.getContext());

                if (comp == 0) {
                    comp = Longs.compare(o1.getX(), o2.getX());

                    if (comp == 0) {
                        comp = Longs.compare(o1.getY(), o2.getY());

                        if (comp == 0) {
                            comp = Longs.compare(o1.getZ(), o2.getZ());
                        }
                    }
                }

                return comp;
            }
        },
        /**
         * Comparator which sorts by:
         * 
         * context; predicate; object; subject
         */
        CPOS {
            // Within a context, orders by y, z, x: the same key order as POS with context moved to
            // the front.
            @Override
            public int compare(final Quad o1, final Quad o2) {
                int comp = Longs.compare(o1.getContext(), o2.getContext());

                if (comp == 0) {
                    comp = Longs.compare(o1.getY(), o2.getY());

                    if (comp == 0) {
                        comp = Longs.compare(o1.getZ(), o2.getZ());

                        if (comp == 0) {
                            comp = Longs.compare(o1.getX(), o2.getX());
                        }
                    }
                }

                return comp;
            }
        },
        /**
         * Comparator which sorts by:
         * 
         * context; object; subject; predicate
         */
        COSP {
            // Context, then z, x, y: the context-first form of OSP.
            @Override
            public int compare(final Quad o1, final Quad o2) {
                int comp = Longs.compare(o1.getContext(), o2.getContext());

                if (comp == 0) {
                    comp = Longs.compare(o1.getZ(), o2.getZ());

                    if (comp == 0) {
                        comp = Longs.compare(o1.getX(), o2.getX());

                        if (comp == 0) {
                            comp = Longs.compare(o1.getY(), o2.getY());
                        }
                    }
                }

                return comp;
            }
        },
        /**
         * Comparator which sorts by:
         * 
         * context; predicate; subject; object
         */
        CPSO {
            // Context, then y, x, z: the context-first form of PSO.
            @Override
            public int compare(final Quad o1, final Quad o2) {
                int comp = Longs.compare(o1.getContext(), o2.getContext());

                if (comp == 0) {
                    comp = Longs.compare(o1.getY(), o2.getY());

                    if (comp == 0) {
                        comp = Longs.compare(o1.getX(), o2.getX());

                        if (comp == 0) {
                            comp = Longs.compare(o1.getZ(), o2.getZ());
                        }
                    }
                }

                return comp;
            }
        },
        /**
         * Comparator which sorts by:
         * 
         * context; subject; object; predicate
         */
        CSOP {
            // Context, then x, z, y: the context-first form of SOP.
            @Override
            public int compare(final Quad o1, final Quad o2) {
                int comp = Longs.compare(o1.getContext(), o2.getContext());

                if (comp == 0) {
                    comp = Longs.compare(o1.getX(), o2.getX());

                    if (comp == 0) {
                        comp = Longs.compare(o1.getZ(), o2.getZ());

                        if (comp == 0) {
                            comp = Longs.compare(o1.getY(), o2.getY());
                        }
                    }
                }

                return comp;
            }
        },
        /**
         * Comparator which sorts by:
         * 
         * context; object; predicate; subject
         */
        COPS {
            // Context, then z, y, x: the context-first form of OPS.
            @Override
            public int compare(final Quad o1, final Quad o2) {
                int comp = Longs.compare(o1.getContext(), o2.getContext());

                if (comp == 0) {
                    comp = Longs.compare(o1.getZ(), o2.getZ());

                    if (comp == 0) {
                        comp = Longs.compare(o1.getY(), o2.getY());

                        if (comp == 0) {
                            comp = Longs.compare(o1.getX(), o2.getX());
                        }
                    }
                }

                return comp;
            }
        };

        /**
         * Fallback quad comparator with context last; it is the SPO constant itself.
         */
        public static final Comparator<Quad> DEFAULT = SPO;

        /**
         * Returns the constant's name, e.g. CSPO.
         */
        @Override
        public String toString() {
            return name();
        }

        /**
         * Maps three-letter orders to full quad comparators. A plain order gets the context-first
         * comparator with the same key order (SPO gives CSPO), while the C-suffixed order gets
         * context last (SPOC gives SPO). E.g. A=(x=1,c=2) and B=(x=2,c=1): under SPO B comes first
         * because context 1 < 2; under SPOC A comes first because x 1 < 2. Two-letter and _NOC
         * orders throw.
         */
        public static Comparator<Quad> get(final IndexOrder theOrder) {
            switch (theOrder) {
                case SPO:
                    return CSPO;
                case SPOC:
                    return SPO;
                case SOP:
                    return CSOP;
                case SOPC:
                    return SOP;
                case POS:
                    return CPOS;
                case POSC:
                    return POS;
                case PSO:
                    return CPSO;
                case PSOC:
                    return PSO;
                case OPS:
                    return COPS;
                case OPSC:
                    return OPS;
                case OSP:
                    return COSP;
                case OSPC:
                    return OSP;
                default:
                    throw new IllegalArgumentException("Not a valid index order: " + theOrder);
            }
        }
    }

    /**
     * Comparators for {@link Quad}
     */
    public static enum QuadsPartial implements Comparator<Quad> {

        /**
         * Sort order:
         * 
         * subject; predicate; object
         */
        SPO_NOC {
            // x, y, z with no context, so the same triple in two contexts compares as 0.
            @Override
            public int compare(final Quad o1, final Quad o2) {
                int comp = Longs.compare(o1.getX(), o2.getX());

                if (comp == 0) {
                    comp = Longs.compare(o1.getY(), o2.getY());

                    if (comp == 0) {
                        comp = Longs.compare(o1.getZ(), o2.getZ());
                    }
                }

                return comp;
            }
        },
        /**
         * Comparator which sorts by:
         * 
         * subject; predicate
         */
        SP_NOC {
            // x then y; z and context are ignored, so every quad with the same x and y ties.
            @Override
            public int compare(final Quad o1, final Quad o2) {
                int comp = Longs.compare(o1.getX(), o2.getX());

                if (comp == 0) {
                    return Longs.compare(o1.getY(), o2.getY());
                }

                return comp;
            }
        },
        /**
         * Comparator which sorts by:
         * 
         * predicate; object
         */
        PO_NOC {
            // y then z; x and context are ignored.
            @Override
            public int compare(final Quad o1, final Quad o2) {
                int comp = Longs.compare(o1.getY(), o2.getY());

                if (comp == 0) {
                    return Longs.compare(o1.getZ(), o2.getZ());
                }

                return comp;
            }
        },
        /**
         * Comparator which sorts by:
         * 
         * object; subject
         */
        OS_NOC {
            // z then x; y and context are ignored.
            @Override
            public int compare(final Quad o1, final Quad o2) {
                int comp = Longs.compare(o1.getZ(), o2.getZ());

                if (comp == 0) {
                    return Longs.compare(o1.getX(), o2.getX());
                }

                return comp;
            }
        },
        /**
         * Comparator which sorts by:
         * 
         * predicate; subject
         */
        PS_NOC {
            // y then x; z and context are ignored.
            @Override
            public int compare(final Quad o1, final Quad o2) {
                int comp = Longs.compare(o1.getY(), o2.getY());

                if (comp == 0) {
                    return Longs.compare(o1.getX(), o2.getX());
                }

                return comp;
            }
        },
        /**
         * Comparator which sorts by:
         * 
         * subject; object
         */
        SO_NOC {
            // x then z; y and context are ignored.
            @Override
            public int compare(final Quad o1, final Quad o2) {
                int comp = Longs.compare(o1.getX(), o2.getX());

                if (comp == 0) {
                    return Longs.compare(o1.getZ(), o2.getZ());
                }

                return comp;
            }
        },
        /**
         * Comparator which sorts by:
         * 
         * object; predicate
         */
        OP_NOC {
            // z then y; x and context are ignored.
            @Override
            public int compare(final Quad o1, final Quad o2) {
                int comp = Longs.compare(o1.getZ(), o2.getZ());

                if (comp == 0) {
                    return Longs.compare(o1.getY(), o2.getY());
                }

                return comp;
            }
        },
        /**
         * Sort order:
         * 
         * context; subject; predicate
         */
        CSP {
            // Context, x, y: quads in one context that share x and y tie, whatever their z.
            @Override
            public int compare(final Quad o1, final Quad o2) {
                int comp = Longs.compare(o1.getContext(), o2.getContext());

                if (comp == 0) {
                    comp = Longs.compare(o1.getX(), o2.getX());

                    if (comp == 0) {
                        comp = Longs.compare(o1.getY(), o2.getY());
                    }
                }

                return comp;
            }
        },
        /**
         * Comparator which sorts by:
         * 
         * context; predicate; object
         */
        CPO {
            // Context, y, z: x is ignored, so quads differing only in x tie.
            @Override
            public int compare(final Quad o1, final Quad o2) {
                int comp = Longs.compare(o1.getContext(), o2.getContext());

                if (comp == 0) {
                    comp = Longs.compare(o1.getY(), o2.getY());

                    if (comp == 0) {
                        comp = Longs.compare(o1.getZ(), o2.getZ());
                    }
                }

                return comp;
            }
        },
        /**
         * Comparator which sorts by:
         * 
         * context; object; subject
         */
        COS {
            // Context, z, x: y is ignored.
            @Override
            public int compare(final Quad o1, final Quad o2) {
                int comp = Longs.compare(o1.getContext(), o2.getContext());

                if (comp == 0) {
                    comp = Longs.compare(o1.getZ(), o2.getZ());

                    if (comp == 0) {
                        comp = Longs.compare(o1.getX(), o2.getX());
                    }
                }

                return comp;
            }
        },
        /**
         * Comparator which sorts by:
         * 
         * context; predicate; subject
         */
        CPS {
            // Context, y, x: z is ignored.
            @Override
            public int compare(final Quad o1, final Quad o2) {
                int comp = Longs.compare(o1.getContext(), o2.getContext());

                if (comp == 0) {
                    comp = Longs.compare(o1.getY(), o2.getY());

                    if (comp == 0) {
                        comp = Longs.compare(o1.getX(), o2.getX());
                    }
                }

                return comp;
            }
        },
        /**
         * Comparator which sorts by:
         * 
         * context; subject; object
         */
        CSO {
            // Context, x, z: y is ignored.
            @Override
            public int compare(final Quad o1, final Quad o2) {
                int comp = Longs.compare(o1.getContext(), o2.getContext());

                if (comp == 0) {
                    comp = Longs.compare(o1.getX(), o2.getX());

                    if (comp == 0) {
                        comp = Longs.compare(o1.getZ(), o2.getZ());
                    }
                }

                return comp;
            }
        },
        /**
         * Comparator which sorts by:
         * 
         * context; object; predicate
         */
        COP {
            // Context, z, y: x is ignored.
            @Override
            public int compare(final Quad o1, final Quad o2) {
                int comp = Longs.compare(o1.getContext(), o2.getContext());

                if (comp == 0) {
                    comp = Longs.compare(o1.getZ(), o2.getZ());

                    if (comp == 0) {
                        comp = Longs.compare(o1.getY(), o2.getY());
                    }
                }

                return comp;
            }
        },
        /**
         * Comparator which sorts by:
         * 
         * context; subject
         */
        CS {
            // Context then x; y and z are ignored.
            @Override
            public int compare(final Quad o1, final Quad o2) {
                int comp = Longs.compare(o1.getContext(), o2.getContext());

                if (comp == 0) {
                    return Longs.compare(o1.getX(), o2.getX());
                }

                return comp;
            }
        },
        /**
         * Comparator which sorts by:
         * 
         * context; predicate
         */
        CP {
            // Context then y; x and z are ignored.
            @Override
            public int compare(final Quad o1, final Quad o2) {
                int comp = Longs.compare(o1.getContext(), o2.getContext());

                if (comp == 0) {
                    return Longs.compare(o1.getY(), o2.getY());
                }

                return comp;
            }
        },
        /**
         * Comparator which sorts by:
         * 
         * context; object
         */
        CO {
            // Context then z; x and y are ignored.
            @Override
            public int compare(final Quad o1, final Quad o2) {
                int comp = Longs.compare(o1.getContext(), o2.getContext());

                if (comp == 0) {
                    return Longs.compare(o1.getZ(), o2.getZ());
                }

                return comp;
            }
        },
        /**
         * Comparator which sorts by:
         * 
         * subject
         */
        S_NOC {
            // Only x decides; every other field is ignored.
            @Override
            public int compare(final Quad o1, final Quad o2) {
                return Longs.compare(o1.getX(), o2.getX());
            }
        },
        /**
         * Comparator which sorts by:
         * 
         * predicate
         */
        P_NOC {
            // Only y decides.
            @Override
            public int compare(final Quad o1, final Quad o2) {
                return Longs.compare(o1.getY(), o2.getY());
            }
        },
        /**
         * Comparator which sorts by:
         * 
         * object
         */
        O_NOC {
            // Only z decides.
            @Override
            public int compare(final Quad o1, final Quad o2) {
                return Longs.compare(o1.getZ(), o2.getZ());
            }
        },
        /**
         * Comparator which sorts by:
         * 
         * context
         */
        C {
            // Only context decides, so any two quads in the same context tie.
            @Override
            public int compare(final Quad o1, final Quad o2) {
                return Longs.compare(o1.getContext(), o2.getContext());
            }
        };

        /**
         * Returns the constant's name, e.g. CSP.
         */
        @Override
        public String toString() {
            return name();
        }

        /**
         * Maps two- and single-letter orders to partial quad comparators. Plain and C-suffixed
         * variants share one comparator that puts context first, while _NOC variants get the
         * same-named comparator with no context. Three-letter orders are not handled and throw.
         */
        public static Comparator<Quad> get(final IndexOrder theOrder) {
            switch (theOrder) {
                // E.g. SP and SPC both give CSP: the quad (c=1,x=4) sorts before (c=2,x=1) because
                // context 1 < 2 decides before x is looked at.
                case SP:
                case SPC:
                    return CSP;
                case SO:
                case SOC:
                    return CSO;
                case PS:
                case PSC:
                    return CPS;
                case PO:
                case POC:
                    return CPO;
                case OS:
                case OSC:
                    return COS;
                case OP:
                case OPC:
                    return COP;
                case SP_NOC:
                    return SP_NOC;
                case SO_NOC:
                    return SO_NOC;
                case PS_NOC:
                    return PS_NOC;
                case PO_NOC:
                    return PO_NOC;
                case OS_NOC:
                    return OS_NOC;
                case OP_NOC:
                    return OP_NOC;
                case S:
                case SC:
                    return CS;
                case P:
                case PC:
                    return CP;
                case O:
                case OC:
                    return CO;
                // Single-letter _NOC orders compare one position only.
                case S_NOC:
                    return S_NOC;
                case P_NOC:
                    return P_NOC;
                case O_NOC:
                    return O_NOC;
                // C compares context alone.
                case C:
                    return C;
                // Three-letter orders such as SPOC reach this branch and fail with the order in
                // the message.
                default:
                    throw new IllegalArgumentException("Not a valid index order: " + theOrder);
            }
        }
    }

    /**
     * Comparators for {@link ContextCount}
     */
    public static class Contexts {

        /**
         * Private constructor: access goes through the static get, never through an instance.
         */
        private Contexts() {
        }

        /**
         * Gets a comparator object.
         *
         * @return  the comparator object
         */
        public static Comparator<ContextCount> get() {
            // Returns one shared lambda that orders ContextCount by context alone, so counts in
            // the same context compare as 0; it holds no state, so one object serves every caller.
            return INSTANCE;
        }

        /**
         * Comparator which sorts by:
         * 
         * context
         */
        private static Comparator<ContextCount> INSTANCE = (o1, o2) -> Longs.compare(o1.getContext(), o2.getContext());

    }

}

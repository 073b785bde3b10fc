package com.selrobex.drasator.index;

import java.util.Set;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Sets;

import static com.selrobex.drasator.index.IndexOrder.*;

/**
 * The index strategy to use for the indexes.
 *
 */
public enum IndexStrategy {

    /**
     * Indexes on all sorts of combinations of elements.
     */
    FULL_QUADS(new IndexOrderDependency(SPO, SP, S, C),
               new IndexOrderDependency(POS, PO, P),
               new IndexOrderDependency(OSP, OS, O),
               new IndexOrderDependency(PSO, PS),
               new IndexOrderDependency(SOP, SO),
               new IndexOrderDependency(OPS, OP),
               new IndexOrderDependency(SPOC, SPC, SC),
               new IndexOrderDependency(PSOC, PSC),
               new IndexOrderDependency(POSC, POC, PC),
               new IndexOrderDependency(OPSC, OPC),
               new IndexOrderDependency(OSPC, OSC, OC),
               new IndexOrderDependency(SOPC, SOC)),
    /**
     * Indexes with streamlined aggregate properties like context aggregates.
     */
    QUADS(new IndexOrderDependency(SPO, SC, C),
          new IndexOrderDependency(POS, POC, PC),
          new IndexOrderDependency(OSP, OC),
          new IndexOrderDependency(PSO, PSC),
          new IndexOrderDependency(SPOC),
          new IndexOrderDependency(POSC),
          new IndexOrderDependency(OSPC),
          new IndexOrderDependency(PSOC)),

    /**
     * Indexes with minimal aggregate properties: only the context aggregate.
     */
    REDUCED_QUADS(new IndexOrderDependency(SPO, C),
                  new IndexOrderDependency(POS),
                  new IndexOrderDependency(OSP),
                  new IndexOrderDependency(PSO),
                  new IndexOrderDependency(SPOC),
                  new IndexOrderDependency(POSC),
                  new IndexOrderDependency(OSPC),
                  new IndexOrderDependency(PSOC)),
    /**
     * Indexes without any aggregate properties like context aggregates.
     */
    NO_AGGREGATE_INDEXES(new IndexOrderDependency(SPO),
                         new IndexOrderDependency(POS),
                         new IndexOrderDependency(OSP),
                         new IndexOrderDependency(PSO),
                         new IndexOrderDependency(SPOC),
                         new IndexOrderDependency(POSC),
                         new IndexOrderDependency(OSPC),
                         new IndexOrderDependency(PSOC));

    /**
     * All the orders contained within this set of order dependencies.
     *
     */
    private final ImmutableSet<IndexOrder> mOrders;

    /**
     * The groups of dependencies for this strategy, in the order they were given.
     *
     */
    private final ImmutableList<IndexOrderDependency> mGroups;

    /**
     * Groups are kept in the order given, but their orders are merged into one set, so an order
     * named by more than one group appears once.
     */
    IndexStrategy(final IndexOrderDependency... groups) {
        mGroups = ImmutableList.copyOf(groups);

        final Set<IndexOrder> anOrders = Sets.newHashSet();

        // Each group contributes up to four orders; a slot the group does not define comes back as
        // null.
        for (final IndexOrderDependency aGroup : groups) {
            anOrders.add(aGroup.ternary());
            anOrders.add(aGroup.binary());
            anOrders.add(aGroup.unary());
            anOrders.add(aGroup.context());
        }

        // groups lacking some orders contribute nulls
        anOrders.remove(null);

        // The enum set cannot hold null, so the null removal must happen first. Iteration follows
        // IndexOrder's declaration order, not group order.
        mOrders = Sets.immutableEnumSet(anOrders);
    }

    /**
     * Returns the strategy matching the aggregate index option.
     *
     * @param theAggIndexes the aggregate index option
     */
    public static IndexStrategy fromOptions(final AggregateIndexes theAggIndexes) {
        // On maps to QUADS, Context to REDUCED_QUADS, and every other value to
        // NO_AGGREGATE_INDEXES. FULL_QUADS is never chosen here. A null option throws
        // NullPointerException from the switch.
        switch (theAggIndexes) {
            case On:
                return QUADS;
            case Context:
                return REDUCED_QUADS;
            default:
                return NO_AGGREGATE_INDEXES;
        }
    }

    /**
     * Return an immutable set of all the index orders.
     */
    public ImmutableSet<IndexOrder> getOrders() {
        return mOrders;
    }

    /**
     * Returns the groups in the order they were passed to the constructor.
     */
    public ImmutableList<IndexOrderDependency> getGroups() {
        return mGroups;
    }

    /**
     * Return true if, and only if, this strategy includes the index order.
     *
     * @param theOrder the order to look for
     */
    public boolean contains(IndexOrder theOrder) {
        // Checks only the merged set of orders, not which group an order came from.
        return mOrders.contains(theOrder);
    }

}

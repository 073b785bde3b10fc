/*
 * Describes which connectables a connectable must come after, and sorts a list of connectables to
 * honour those rules. Each connectable's dependsOn result becomes edges in a directed graph whose
 * vertices are connectable classes. A topological sort of that graph gives a position for each
 * class, and the input list is reordered by those positions. A dependency names no classes, a set
 * of classes, or all other connectables, and only one connectable may use the last kind.
 */
package com.selrobex.drasator.db;

import com.selrobex.common.base.Pair;
import com.selrobex.common.graph.DirectedGraph;
import com.selrobex.common.graph.DirectedGraphImpl;
import com.selrobex.common.graph.GraphUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.IntStream;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Returned by an implementation of {@link Connectable} indicating which {@link Connectable connectables}
 * should be instantiated before this one. It is used when creating the {@link ConnectableHandler}.
 *
 */
public class ConnectableOrder {

    public enum DependencyType {
        EMPTY, // No dependencies
        CLASSES, // Specific classes
        ALL // All other connectables
    }

    /**
     * Shared instances: NO_DEPS adds the connectable with no edges, while LAST has
     * sortConnectables place it after every other connectable.
     */
    public static final ConnectableOrder NO_DEPS = new ConnectableOrder(DependencyType.EMPTY, Collections.emptySet());
    public static final ConnectableOrder LAST = new ConnectableOrder(DependencyType.ALL, Collections.emptySet());

    /**
     * The type of the dependency, all, specific classes, or empty.
     */
    private final DependencyType mDependencyType;

    /**
     * The connectables this one depends on.
     */
    private final Set<Class<? extends Connectable>> mClasses;

    public ConnectableOrder(DependencyType theDependencyType, Set<Class<? extends Connectable>> theClasses) {
        mDependencyType = theDependencyType;
        mClasses = theClasses;
    }

    @SafeVarargs
    public static ConnectableOrder ofClasses(final Class<? extends Connectable> ... theClasses) {
        // Repeated classes collapse to one entry because they go into a hash set.
        return new ConnectableOrder(DependencyType.CLASSES, Sets.newHashSet(theClasses));
    }

    @SuppressWarnings("unchecked")
	public static ImmutableList<Connectable> sortConnectables(final ImmutableList<Connectable> theConnectables) {
        // Vertices are classes, not instances, so two connectables of the same class share one
        // position.
        DirectedGraph<Class<? extends Connectable>, Object> aConnectableDeps = new DirectedGraphImpl<>();

        Connectable aDependsOnAll = null;

        for (final Connectable aConnectable : theConnectables) {
            ConnectableOrder aDep = aConnectable.dependsOn();

            switch (aDep.mDependencyType) {
                case EMPTY:
                    aConnectableDeps.addVertex((Class<? extends Connectable>) aConnectable.getClass());
                    break;
                case CLASSES:
                    // Adds one edge per declared class, linking that class to this connectable's
                    // class, with the connectable as the edge label.
                    aDep.mClasses.forEach(clazz -> aConnectableDeps.addEdge(aConnectable, clazz, (Class<? extends Connectable>) aConnectable.getClass()));
                    break;
                case ALL:
                    // A second ALL declaration fails with IllegalStateException, naming both
                    // connectables.
                    Preconditions.checkState(aDependsOnAll == null, "Cannot declare more than one connectable to depend on all others: %s requested, but already declared by %s", aConnectable.getClass().getSimpleName(), aDependsOnAll);
                    aDependsOnAll = aConnectable;
                    break;
            }
        }

        // Edges for the ALL connectable are added after the loop, once every other connectable is
        // known; with Index, A and a LAST connectable Z, this links Index and A each to Z.
        if (aDependsOnAll != null) {
            final Connectable aDependsOn = aDependsOnAll;
            for (final Connectable aConn : theConnectables) {
                if (aConn != aDependsOn) {
                    // depended on by the one which depends on all
                    aConnectableDeps.addEdge(aDependsOn, aConn.getClass(), (Class<? extends Connectable>) aDependsOn.getClass());
                }
            }
        }

        // A null result from topologicalSort is turned into an IllegalArgumentException that shows
        // the graph.
        final List<Class<? extends Connectable>> aSortedDepClasses = Optional.ofNullable(GraphUtils.topologicalSort(aConnectableDeps))
                                                                           .orElseThrow(() -> new IllegalArgumentException("Cannot sort " + aConnectableDeps));
        // Checked only when assertions are enabled; it expects one graph vertex per input
        // connectable.
        assert aSortedDepClasses.size() == theConnectables.size();

        // Maps each class to its index in the sorted list, so [Index, A, Z] gives Index→0, A→1,
        // Z→2.
        final Map<? extends Class<? extends Connectable>, Integer> aClassToSortedPosition =
                IntStream.range(0, aSortedDepClasses.size())
                         .mapToObj(i -> Pair.<Class<? extends Connectable>, Integer>create(aSortedDepClasses.get(i), i))
                         .collect(Pair.toMap());

        // Reorders the original instances by the position of their class; Stream.sorted is stable
        // on this ordered stream, so connectables of the same class keep their input order.
        return theConnectables.stream()
                              .sorted(Comparator.comparing(c -> aClassToSortedPosition.get(c.getClass())))
                              .collect(ImmutableList.toImmutableList());
    }
}

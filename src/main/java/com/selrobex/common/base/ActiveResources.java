package com.selrobex.common.base;

import com.selrobex.common.util.StackTrace;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * Stores useful tracking information on which resources are "open" and where they were created.
 */
public class ActiveResources {
    /**
     * Depth passed to each StackTrace recorded by add.
     */
    private static final int MAX_STACK_TRACE_DEPTH = 100;

    /**
     * Keyed by reference, so equal but distinct objects are tracked separately, and a resource's
     * equals/hashCode is never used. Single calls are synchronized, and the streams below iterate
     * a copy taken while holding the map's lock.
     */
    private final Map<Object, StackTrace> activeResources = Collections.synchronizedMap(new IdentityHashMap<>());
    private final ImmutableSet<Class<?>> trackedTypes;

    /**
     * An empty tracked set means every object passed to add is tracked.
     */
    ActiveResources() {
        this.trackedTypes = ImmutableSet.of();
    }

    ActiveResources(final Iterable<Class<?>> types) {
        this.trackedTypes = ImmutableSet.copyOf(types);
    }

    @Nullable
    public StackTrace add(final Object theClosable) {
        // With a non-empty set, only instances of one of the tracked types are recorded. Other
        // objects return null and are not stored.
        if (!trackedTypes.isEmpty()
                && !trackedTypes.stream().anyMatch(c -> c.isInstance(theClosable))) {
            return null;
        }

        // Re-adding the same object replaces its trace and returns the previous one.
        return activeResources.put(theClosable, new StackTrace(MAX_STACK_TRACE_DEPTH));
    }

    /**
     * @param theClosable the closable to remove
     * @return the trace on a fresh removal, null if this input wasn't registered.
     */
    @Nullable
    public StackTrace remove(final Object theClosable) {
        return activeResources.remove(theClosable);
    }

    public boolean isEmpty() {
        return activeResources.isEmpty();
    }

    public int size() {
        return activeResources.size();
    }

    public void clear() {
        activeResources.clear();
    }

    /**
     * No guarantee that the object is still active
     */
    @Nullable
    public StackTrace creationStackTrace(final Object theClosable) {
        return activeResources.get(theClosable);
    }

    private Map<Object, StackTrace> snapshot() {
        synchronized (activeResources) {
            return new IdentityHashMap<>(activeResources);
        }
    }

    public Stream<Object> resources() {
        return snapshot().keySet().stream();
    }

    public Stream<Object> resources(final Class<?> theClass) {
        return resources().filter(theClass::isInstance);
    }

    public Stream<? extends Class> types() {
        return resources().map(Object::getClass).distinct();
    }


    public Stream<StackTrace> creationSites() {
        return snapshot().values().stream().distinct();
    }

    public Stream<StackTrace> creationSites(final Class<?> type) {
        return snapshot().entrySet().stream().filter(e -> type.isInstance(e.getKey()))
                .map(Map.Entry::getValue).distinct();
    }

    public Map<Class<?>, Long> typeCounts() {
        return resources().collect(Collectors.groupingBy(Object::getClass, Collectors.counting()));
    }

    public Map<StackTrace, Long> creationSiteCounts() {
        return snapshot().values().stream().collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
    }
}

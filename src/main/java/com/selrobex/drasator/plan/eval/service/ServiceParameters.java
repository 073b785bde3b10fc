package com.selrobex.drasator.plan.eval.service;

import com.selrobex.drasator.plan.QueryTerm;
import com.drasator.stark.IRI;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import shadow.com.google.common.google.common.base.MoreObjects;
import shadow.com.google.common.google.common.collect.LinkedListMultimap;
import shadow.com.google.common.google.common.collect.ListMultimap;
import shadow.com.google.common.google.common.collect.Maps;

/**
 * A group of parameters to be used to parameterize a service call.
 */
public class ServiceParameters {

    /**
     * Plain values per predicate, kept in insertion order with duplicates allowed. For example,
     * adding x then x to one predicate gives get() = [x, x].
     */
    private final ListMultimap<IRI, QueryTerm> mParameters;

    /**
     * Holds at most one nested group per predicate, and a later add for that predicate replaces
     * it. These predicates are not visible to predicates(), contains() or get().
     */
    private final Map<IRI, ServiceParameters> mSubParameters;

    /**
     * Both collections are stored as given, so later changes made through the caller's references
     * show up here.
     */
    public ServiceParameters(ListMultimap<IRI, QueryTerm> theParameters, Map<IRI, ServiceParameters> theSubParameters) {
        mParameters = theParameters;
        mSubParameters = theSubParameters;
    }

    public ServiceParameters(ListMultimap<IRI, QueryTerm> theParameters) {
        this(theParameters, Maps.newHashMap());
    }

    public ServiceParameters() {
        this(LinkedListMultimap.create());
    }

    /**
     * Returns the unique predicates in this set of parameters
     *
     * @return the predicates in this set of parameters
     */
    public Set<IRI> predicates() {
        // This is the multimap's key view, so it reflects later adds. It excludes predicates that
        // only have nested sub-parameters.
        return mParameters.keySet();
    }

    /**
     * Adds the list of <code>objects</code> to predicate <code>predicate</code>
     *
     * @param predicate the predicate
     * @param objects the objects
     */
    public void add(IRI predicate, QueryTerm... objects) {
        // An empty varargs call adds nothing and does not create the predicate.
        mParameters.putAll(predicate, Arrays.asList(objects));
    }

    /**
     * Associates the nested set of parameters <code>subParameters</code> with the predicate <code>predicate</code>
     * @param predicate The predicate
     * @param subParameters The nested set of parameters
     */
    public void add(IRI predicate, ServiceParameters subParameters) {
        mSubParameters.put(predicate, subParameters);
    }

    /**
     * Returns if there exists a parameter with predicate <code>predicate</code>
     *
     * @param predicate the predicate
     * @return if the predicate exists
     */
    public boolean contains(IRI predicate) {
        return mParameters.containsKey(predicate);
    }

    /**
     * Returns all values associated with the predicate, <code>param</code>
     *
     * @param param the predicate
     * @return associated values
     */
    public List<QueryTerm> get(IRI param) {
        // For an absent predicate this returns an empty list rather than null.
        return mParameters.get(param);
    }

    public Optional<ServiceParameters> sub(IRI param) {
        // Empty when the predicate has no nested group, even if it has plain values.
        return Optional.ofNullable(mSubParameters.get(param));
    }

    /**
     * Returns the first of the associated values with the predicate, <code>param</code>
     *
     * @param param the predicate
     * @return associated values
     */
    public Optional<QueryTerm> first(IRI param) {
        List<QueryTerm> aTerms = get(param);
        if (aTerms != null && aTerms.size() > 0) {
            return Optional.of(aTerms.get(0));
        }
        return Optional.empty();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("Parameters", mParameters)
                .add("SubParameters", mSubParameters)
                .toString();
    }
}

/*
 * Produces pairs of resource ids that must be treated as equal, read from explicit owl:sameAs
 * quads and derived from schema axioms. The constructor opens a reasoner connection over the index
 * and bundles it with the index into one connection. It then compiles one optimized executable
 * plan per non built-in functional property, per inverse functional object or datatype property,
 * and per HasKey axiom with a named key class. All plans use the same variables: o1 and o2 are the
 * two candidate individuals and the only projected values, and s is the shared subject or value.
 * getEqualityTuples runs these plans on demand and concatenates their tuples after the explicit
 * assertions.
 */
package com.selrobex.drasator.reasoning.equality;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.term.NamedTerm;
import com.clarkparsia.pellet.api.term.axiom.HasKey;
import com.clarkparsia.pellet.api.term.axiom.PropertyAxiom;
import com.clarkparsia.pellet.api.term.builtins.Properties;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.NamedProperty;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.entity.Property;
import com.clarkparsia.pellet.util.Vars;
import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.ConnectableConnectionCollection;
import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.index.impl.UncloseableIndexConnection;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutablePlan;
import com.selrobex.drasator.plan.eval.ExecutablePlans;
import com.selrobex.drasator.plan.eval.ExecutionException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.reasoning.ConnectableReasonerConnection;
import com.selrobex.drasator.reasoning.ConnectableReasonerConnectionImpl;
import com.selrobex.drasator.reasoning.Reasoner;
import com.selrobex.drasator.reasoning.ReasonerConnection;
import com.selrobex.drasator.reasoning.ReasoningException;
import com.drasator.stark.IRI;
import com.drasator.stark.OWL;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;

import java.util.List;
import java.util.Set;

import shadow.com.google.common.google.common.base.Function;
import shadow.com.google.common.google.common.collect.AbstractIterator;
import shadow.com.google.common.google.common.collect.FluentIterable;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Sets;

import static com.selrobex.drasator.index.IndexOrder.PSO;
import static com.selrobex.drasator.plan.PlanNodes.join;
import static com.selrobex.drasator.plan.filter.Expressions.constant;
import static com.selrobex.drasator.plan.filter.Expressions.variable;

public final class EqualityAxiomsEngine {

    /**
     * Passed as the context of every scan and to order selection, so no scan fixes a context term.
     */
    private static final QueryTerm NO_CONTEXT = (QueryTerm) null;

    private final ConnectableConnection mConn;

    private final IndexReader mReader;

    /**
     * Variable ids are fixed at 1 for o1, 2 for o2 and 3 for s. HasKey plans reuse ids from 3
     * upward for key values, which is possible because s never appears in those plans.
     */
    private final QueryTerm o1, o2, s, type;

    private final KnowledgeBase mKB;

    private final List<ExecutablePlan> mExecutablePlans;

    private final boolean mTBoxReasoningEnabled;

    private final CancelCheck mCancelCheck;

    public EqualityAxiomsEngine(final IndexConnection theConnection, final Reasoner theReasoner, final boolean theTBoxReasoningFlag, CancelCheck theCheck) throws ReasoningException {
        mTBoxReasoningEnabled = theTBoxReasoningFlag;
        mCancelCheck = theCheck;
        // The same wrapper backs both the reasoner connection and the index entry of the
        // connection collection built below.
        UncloseableIndexConnection aUncloseableIndexConnection = new UncloseableIndexConnection(theConnection);
        ReasonerConnection aBlackoutConnection = theReasoner.openConnection(aUncloseableIndexConnection);
        // The schema function ignores its argument and always returns the single reasoner
        // connection opened just above.
        ConnectableReasonerConnection aConnectableReasonerConnection =
            new ConnectableReasonerConnectionImpl("equalityReasoningReasonerConnection", "noSchema",
                theSchema -> aBlackoutConnection, theConnection);
        mConn = new ConnectableConnectionCollection(Lists.newArrayList(ConnectableIndex.of(aUncloseableIndexConnection),
            aConnectableReasonerConnection));
        mReader = theConnection.getReader();

        o1 = variable(1);
        o2 = variable(2);
        s = variable(3);
        // Each constant carries both the IRI and its dictionary id, so scans can match on the
        // stored id.
        type = constant(RDF.TYPE, mReader.getMappings().getID(RDF.TYPE));

        mKB = theReasoner.getSchema();

        mExecutablePlans = Lists.newArrayList();

        // create the plans needed to evaluate the equality axioms, which are:
        // - functional properties
        // - inverse functional properties including datatype properties
        // - haskey axioms
        createExecutablePlans(getFunctionalProperties(),
                                theInput -> join(scan(s, theInput, o1), scan(s, theInput, o2)));

        // For an inverse functional property, the plan is o1 p s joined with o2 p s, so two
        // subjects that share a value become a candidate pair.
        createExecutablePlans(getInverseFunctionalProperties(),
                                theInput -> join(scan(o1, theInput, s), scan(o2, theInput, s)));

        // For a HasKey axiom, both individuals must have the key class as their rdf:type and share
        // a value for every key property. A null result, from an unnamed key class or from a
        // property with no named form, makes createExecutablePlans skip the axiom.
        createExecutablePlans(Iterables.filter(mKB.getAxioms(), HasKey.class),
                                theInput -> {
                                    if (!theInput.getKeyClass().isNamed()) {
                                        return null;
                                    }

                                    QueryTerm c = mapTerm((NamedClass) theInput.getKeyClass());

                                    PlanNode aResult = join(scan(o1, type, c), scan(o2, type, c));
                                    // Each key property gets its own value variable, so two
                                    // properties give ?3 and ?4, and the joins require o1 and o2
                                    // to agree on each value.
                                    int aVar = 3;
                                    for (Property aProp : theInput.getProperties()) {
                                        final QueryTerm v = variable(aVar++);
                                        NamedProperty aNamedProp = getNamedProperty(aProp);
                                        if (aNamedProp == null) {
                                            return null;
                                        }
                                        final QueryTerm p = mapTerm(aNamedProp);
                                        // A named property is scanned as o p v. An inverse
                                        // property is scanned with its named form reversed, as v p
                                        // o.
                                        PlanNode aNewJoin = aProp.isNamed() ? join(scan(o1, p, v), scan(o2, p, v))
                                                                            : join(scan(v, p, o1), scan(v, p, o2));

                                        aResult = join(aResult, aNewJoin);
                                    }

                                    return aResult;
                                });
    }

    /**
     * Return the terms of the non built-in functional object properties
     */
    private Set<QueryTerm> getFunctionalProperties() throws ReasoningException {
        // Selects named properties that match the functional object property pattern, with
        // built-ins filtered out by getFilteredProperties.
        return getFilteredProperties(Vars.OP.functional());
    }

    /**
     * Return the terms of the non built-in inverse functional object and datatype properties
     */
    private Set<QueryTerm> getInverseFunctionalProperties() throws ReasoningException {
        // Combines the inverse functional datatype and object property terms; a property found by
        // both queries appears once.
        return Sets.union(getFilteredProperties(Vars.DP.inverseFunctional()),
                            getFilteredProperties(Vars.OP.inverseFunctional()));
    }

    private ImmutableSet<QueryTerm> getFilteredProperties(final PropertyAxiom theQueryAtom) throws ReasoningException {
        // Built-in properties are dropped, and each remaining property is mapped to an id constant
        // through mapTerm.
        return FluentIterable.from(mKB.selectEntity(theQueryAtom, NamedProperty.class))
                .filter(p -> !Properties.isBuiltIn(p))
                .transform(p -> mapTerm(p))
                .toSet();
    }

    /**
     * Return the {@link NamedProperty} for inverse properties
     */
    private NamedProperty getNamedProperty(Property p) {
        // A named property is returned as it is. An unnamed object property is resolved through
        // its inverse. Anything else gives null, which drops the HasKey plan that needed it.
        return p.isNamed() ? (NamedProperty) p : p instanceof ObjectProperty ? getNamedProperty(((ObjectProperty) p).inverse()) : null;
    }

    private <T> void createExecutablePlans(final Iterable<? extends T> theValues,
                                              final Function<T, PlanNode> theTransformer) throws ReasoningException {
        // Any ExecutionException while compiling a plan is rethrown as ReasoningException, which
        // aborts the constructor.
        try {
            for (T aTerm : theValues) {
                PlanNode aNode = theTransformer.apply(aTerm);
                if (aNode != null) {
                    mExecutablePlans.add(executable(aNode));
                }
            }
        }
        catch (ExecutionException e) {
            throw new ReasoningException(e);
        }
    }

    private QueryTerm mapTerm(final NamedTerm aTerm) {
        // Converts the term name to an IRI and looks up its id in the reader's mappings, so the
        // constant holds both values.
        IRI aURI = Values.iri(aTerm.getName());
        return constant(aURI, mReader.getMappings().getID(aURI));
    }


    public CloseableIterator<EqualityTuple> getEqualityTuples(boolean theIncludeExplicitAssertions) throws ExecutionException {
        List<CloseableIterator<EqualityTuple>> aIterators = Lists.newArrayList();

        // An empty reader yields an empty concatenation without scanning or running any plan.
        if (!mReader.isEmpty()) {
            if (theIncludeExplicitAssertions) {
                aIterators.add(getExplicitAssertions());
            }

            // Explicit assertions do not depend on this flag; only the schema-derived plans are
            // left out when it is off.
            if (mTBoxReasoningEnabled) {
                // execute the plans created from the schema axioms
                aIterators.addAll(executePlans());
            }
        }

        // The caller must close the returned iterator to release the solution iterators of the
        // executed plans.
        return CloseableIterator.concat(aIterators);
    }

    private CloseableIterator<EqualityTuple> getExplicitAssertions() throws ExecutionException {
        // Scans in predicate-first order with owl:sameAs bound and local contexts only. Each quad
        // becomes a (subject, object) tuple without the smaller-id-first filter applied to plan
        // results.
        CloseableIterator<Quad> aIt = IndexOrders.<Quad>selectIterator(mReader, PSO, mCancelCheck).second(mReader.getMappings().getID(OWL.SAMEAS)).contexts(QuadContexts.LOCAL).iterator();
        return CloseableIterator.transform(aIt, input -> EqualityTuples.create(input.getX(), input.getZ()));
    }


    private List<CloseableIterator<EqualityTuple>> executePlans() throws ExecutionException {
        List<CloseableIterator<EqualityTuple>> aIterators = Lists.newArrayList();
        for (ExecutablePlan aPlan : mExecutablePlans) {
            // Each plan is executed again on every call, and its solutions are consumed lazily
            // through the wrapper iterator.
            aIterators.add(transform(aPlan.execute()));
        }
        return aIterators;
    }

    private CloseableIterator<EqualityTuple> transform(final SolutionIterator aSolutions) throws ExecutionException {
        return new EqualityTupleAbstractIterator(aSolutions);
    }

    private ExecutablePlan executable(PlanNode theJoinNode) throws ExecutionException {
        // Only o1 and o2 are projected, under their own names, so s and the key value variables do
        // not appear in the solutions.
        Projection aProjection = Projection.project(ProjectionExpression.builder()
                .add(variable(o1.getName()), o1.getName())
                .add(variable(o2.getName()), o2.getName())
                .build());
        // Plans run over all local data and are optimized against the combined index and reasoner
        // connection built in the constructor.
        Plan aPlan = Plan.create(PlanNodes.projection(aProjection, theJoinNode), QueryDataset.ALL_LOCAL);
        return ExecutablePlans.createOptimized(mConn, aPlan);
    }

    private ScanNode scan(final QueryTerm theSubject, final QueryTerm thePredicate, QueryTerm theObject) {
        // Picks an index order from those the reader has for this pattern with no required sort.
        // The last argument is true when the reader does not report multiple contexts.
        IndexOrder anOrder = PlanUtil.selectOrder(mReader.getOrders(),
                theSubject,
                thePredicate,
                theObject,
                NO_CONTEXT,
                SortType.UNSORTED,
                PlanUtil.NO_INFO,
                !Indexes.multipleContexts(mReader, mCancelCheck));

        return PlanNodes.scan().subject(theSubject)
                .predicate(thePredicate)
                .object(theObject)
                .context(NO_CONTEXT)
                .order(anOrder)
                .build();
    }

    private final class EqualityTupleAbstractIterator extends AbstractIterator<EqualityTuple> implements CloseableIterator<EqualityTuple> {

        private final SolutionIterator<?> mSolutions;

        public EqualityTupleAbstractIterator(SolutionIterator<?> theSolutions) {
            mSolutions = theSolutions;
            // Registers the iterator as created; close reports the matching release before closing
            // the solutions.
            Disposables.markCreated(this);
        }

        @Override
        protected EqualityTuple computeNext() {
            while (mSolutions.hasNext()) {
                Solution soln = mSolutions.next();
                long v1 = soln.get(o1.getName());
                long v2 = soln.get(o2.getName());

                // Keeping only pairs with v1 < v2 removes reflexive and mirrored solutions. In the
                // functional example, if b has a smaller id than c, only (b, c) is returned out of
                // the four solutions.
                if (v1 < v2) {
                    return EqualityTuples.create(v1, v2);
                }
            }
            return endOfData();
        }

        @Override
        public void close() throws RuntimeException {
            Disposables.markReleased(this);
            AutoCloser.close(mSolutions);
        }
    }
}

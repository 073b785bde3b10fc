/*
 * Answers a list-membership service pattern by walking RDF lists stored in the index. The
 * constructor reads the list term, the member term and an optional index term from the single
 * parameter set in the service body. createIterator then picks one of four iterators, depending on
 * which of member and index are bound. Every iterator walks the list from mCurrHead: element reads
 * one node and checks it, and advance moves to the next node, until mNil is reached. Positions are
 * zero-based and are bound as long literals.
 */
package com.selrobex.drasator.plan.eval.service.list;

import com.carrotsearch.hppc.LongHashSet;
import com.carrotsearch.hppc.LongSet;
import com.selrobex.common.base.Options;
import com.selrobex.common.primitives.CloseableLongIterator;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.index.statistics.CardinalityEstimations;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.service.PlanNodeBodyServiceQuery;
import com.selrobex.drasator.plan.eval.service.ServiceParameterUtils;
import com.selrobex.drasator.plan.eval.service.ServiceParameters;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.util.QueryTermRenderer;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import shadow.com.google.common.google.common.base.Preconditions;

public class RdfListMemberServiceQuery extends RdfListServiceQuery {

    /**
     * The IRI corresponding to the list function
     */
    public static final String MEMBER_IRI = "tag:drasator:api:list:member";

    /**
     * Parameter giving the IRI of the list
     */
    public static final IRI LIST_PARAM = Values.iri("tag:drasator:api:list:", "list");

    /**
     * Parameter giving the term to be matched against the list. This may be a constant or an unbound var
     */
    public static final IRI MEMBER_PARAM = Values.iri("tag:drasator:api:list:", "member");

    /**
     * Parameter giving a specific index into the list to be matched
     */
    public static final IRI INDEX_PARAM = Values.iri("tag:drasator:api:list:", "index");

    /**
     * The list term, which may be a constant or a variable; the parent's evaluate resolves a
     * variable from its input before iterating.
     */
    final QueryTerm mList;

    final QueryTerm mMember;

    /**
     * Empty when the body has no index parameter; params() then holds only the member term.
     */
    final Optional<QueryTerm> mIndex;

    /**
     * ServiceParameterUtils.build groups the body's parameters into sets keyed by term. Exactly
     * one set is accepted; any other count throws IllegalArgumentException. The list and member
     * parameters are read with Optional.get, so a body without either of them fails here.
     */
    public RdfListMemberServiceQuery(final PlanNode theBody) {
        super(ListFunctionVocabulary.LIST_MEMBER, theBody);
        Map<QueryTerm, ServiceParameters> parsedParams = ServiceParameterUtils.build(theBody);
        Preconditions.checkArgument(parsedParams.size() == 1, "List member service requires a single parameter set");
        ServiceParameters params = parsedParams.values().iterator().next();
        mList = params.first(LIST_PARAM).get();
        mMember = params.first(MEMBER_PARAM).get();
        mIndex = params.first(INDEX_PARAM);
    }

    @Override
    public String explain(final PlanVarInfo theVarInfo, final QueryTermRenderer renderer) {
        // For example, this renders "ListMember(?l, ?m)", or "ListMember(?l, ?m, ?i)" when an
        // index term is present.
        return String.format("ListMember(%s, %s%s)", renderer.render(mList), renderer.render(mMember),
                             mIndex.map(t -> ", " + renderer.render(t)).orElse(""));
    }

    @Override
    public Cardinality estimateCardinality(final ConnectableConnection theConn, final Options theOptions) {
        // This is a fixed guess: a constant member or a constant index gives 1.0 and anything else
        // gives 3.0. When there is no index term, orElse passes null to isConstant.
        return Cardinality.of(Expressions.isConstant(mMember) || Expressions.isConstant(mIndex.orElse(null)) ? 1.0 : 3.0, Accuracy.PROBABLY_ACCURATE);
    }

    @Override
    public Cardinality estimateJoinCardinality(final ConnectableConnection conn, final Options options, final PlanNode joined) {
        IndexReader reader = conn.as(IndexConnection.class).get().getReader();
        // The join estimate is delegated to the shared scan-based estimator, using the index
        // reader of the connection.
        return CardinalityEstimations.scanBasedServiceQueryJoinCardinality(this, joined, reader);
    }

    @Override
    public PlanNodeBodyServiceQueryBuilder toBuilder() {
        // build re-runs the constructor on the current body, so any body change made through the
        // builder is parsed again, with the same one-parameter-set rule.
        return new PlanNodeBodyServiceQueryBuilder() {

            @Override
            public PlanNodeBodyServiceQuery build() {
                return new RdfListMemberServiceQuery(mBody);
            }

            @Override
            public PlanNodeBodyServiceQueryBuilder body(final PlanNode body) {
                return super.body(body);
            }

            @Override
            public ServiceQuery.ServiceQueryBuilder replaceConstants(final MappingDictionary dictionary,
                                                        final UnaryOperator<Constant> mapping,
                                                        final boolean performValidation) {
                // Constant replacement is only supported without validation; passing true throws
                // IllegalArgumentException.
                Preconditions.checkArgument(!performValidation);
                // The builder is wrapped in a canonicalizing builder whose body has the constants
                // replaced through the dictionary and mapping.
                return new CanonicalizedPlanNodeBodyServiceQueryBuilder(this).body(replaceBodyConstants(dictionary, mapping, false));
            }
        }.body(body());
    }

    @Override
    public QueryTerm listTerm() {
        return mList;
    }

    @Override
    public List<QueryTerm> params() {
        // The order matters: every iterator reads position 0 as the member and position 1, when
        // present, as the index.
        return mIndex.isPresent() ? Arrays.asList(mMember, mIndex.get()) : Collections.singletonList(mMember);
    }

    @Override
    public SolutionIterator<Solution> createIterator(ExecutionContext theContext, SortType theSortType, QueryTerm theList,
                                                     List<QueryTerm> theParams, Supplier<Solution> theSolutionInitializer) {
        // Dispatch table: a variable member with a constant index goes to ElementAtIterator. A
        // variable member with a variable or absent index goes to MembersIndicesIterator. A
        // constant member with a variable index goes to IndicesIterator. A constant member with a
        // constant or absent index goes to ContainsIterator.
        if (theParams.get(0).isVariable()) {
            if (theParams.size() > 1 && theParams.get(1).isConstant()) {
                // Given a specific index, we search for the element there
                return new ElementAtIterator(theContext, theSortType, theList, theParams, theSolutionInitializer);
            }
            else {
                // Given a variable for the index (or nothing at all), we search for all members and their indices
                return ListFunctionIterator.squeeze(new MembersIndicesIterator(theContext, theSortType, theList, theParams, theSolutionInitializer));
            }
        }
        else {
            // A member term that is not a variable is cast to Constant here.
            Constant member = (Constant) theParams.get(0);
            if (theParams.size() > 1 && theParams.get(1).isVariable()) {
                // Given a constant member, we search for all indices where it occurs in the list
                Variable index = (Variable) theParams.get(1);
                return ListFunctionIterator.squeeze(new IndicesIterator(theContext, theSortType, theList, member, index, theSolutionInitializer));
            }
            else {
                // If both member and index are provided, we simply verify that this particular list element exists
                return new ContainsIterator(theContext, theSortType, theList, theParams, theSolutionInitializer);
            }
        }
    }

    /**
     * Basic implementation for an iterator over a list, to provide common methods for the various types of member search.
     */
    abstract static class BaseMemberIterator extends ListFunctionIterator {
        // Prevents cycles
        protected final LongSet mSeen = new LongHashSet();

        public BaseMemberIterator(ExecutionContext theContext, SortType theSortType, QueryTerm theList, List<QueryTerm> theParams, Supplier<Solution> theSolutionInitializer) {
            super(theContext, theSortType, theList, theParams, theSolutionInitializer);
            // The starting head is seeded into the set, so a rest pointer that leads back to the
            // first node is also reported as a cycle.
            mSeen.add(mCurrHead);
        }

        protected QueryTerm member() {
            return mParams.get(0);
        }

        protected Optional<QueryTerm> index() {
            return mParams.size() > 1 ? Optional.of(mParams.get(1)) : Optional.empty();
        }

        /**
         * A constant index yields its literal's long value, e.g. 2 for the literal 2. A variable
         * or absent index yields -1, which ContainsIterator treats as "any position".
         */
        protected long getListIndex() {
            return index().filter(QueryTerm::isConstant)
                          .map(QueryTerm::getValue)
                          .map(ValueOrError::value)
                          .map(Literal.class::cast)
                          .map(Literal::longValue).orElse(-1L);
        }

        /**
         * Gets the next list element, asserts the list is properly formed.
         *
         * @param theElem the list element to retrieve
         * @return An array containing the element value and next pointer
         */
        protected long[] element(long theElem) {
            // Both streams are opened in try-with-resources, so they are closed even when one of
            // the checks below throws.
            try (
                CloseableLongIterator aFirstStream = objectsOf(theElem, mFirst);
                CloseableLongIterator aRestStream = objectsOf(theElem, mRest)
            ) {
                // The node must have exactly one first value and exactly one rest value; zero or
                // several of either throws OperatorException.
                if (!aFirstStream.hasNext()) {
                    throw new OperatorException("Malformed list element, missing rdf:first");
                }
                long aFirst = aFirstStream.next();
                if (aFirstStream.hasNext()) {
                    throw new OperatorException("Malformed list element, multiple rdf:first");
                }
                if (!aRestStream.hasNext()) {
                    throw new OperatorException("Malformed list element, missing rdf:rest");
                }
                long aRest = aRestStream.next();
                if (aRestStream.hasNext()) {
                    throw new OperatorException("Malformed list element, multiple rdf:rest");
                }
                Value aRestValue = mContext.getMappings().getValue(aRest);
                // A rest value that resolves to a literal cannot point to another node, so it is
                // reported the same way as a missing rest.
                if (aRestValue instanceof Literal) {
                    throw new OperatorException("Malformed list element, missing rdf:rest");
                }
                // LongSet.add returns false for an id already present. For example, with nodes
                // A→B→A: the set holds {A}, adding B succeeds, and adding A fails, which is
                // reported as a cycle.
                if (!mSeen.add(aRest)) {
                    throw new OperatorException("Malformed list, cycle found");
                }
                // The result is {first value id, rest node id}, the layout that advance expects.
                return new long[]{aFirst, aRest};
            }

        }

        /**
         * This must be given the array returned by element. It moves the head to the rest node and
         * returns the member value id.
         */
        protected long advance(long[] theElement) {
            // We've validated everything else
            mCurrHead = theElement[1];
            return theElement[0];
        }
    }

    /**
     * Iterator for retrieving a single element at the given index
     */
    static class ElementAtIterator extends BaseMemberIterator {

        private final long mPosition;

        public ElementAtIterator(ExecutionContext theContext, SortType theSortType, QueryTerm theList, List<QueryTerm> theParams, Supplier<Solution> theSolutionInitializer) {
            super(theContext, theSortType, theList, theParams, theSolutionInitializer);
            mPosition = getListIndex();
        }

        @Override
        protected Solution computeNext() {
            // i is the zero-based position of the node being read. For example, with position 1
            // and the list (a b c), i=0 reads a and i=1 reads b, which is bound. A list shorter
            // than the position reaches mNil and yields nothing.
            for (long i = 0; mCurrHead != mNil; i++) {
                long[] next;
                try {
                    next = element(mCurrHead);
                }
                catch (Exception e) {
                    // Any failure while reading a node, including a malformed node or a cycle,
                    // ends the iteration without a result instead of propagating.
                    return endOfData();
                }
                long element = advance(next);
                if (mPosition == i) {
                    mSolution.set(member().getName(),element);
                    // Only one element can be at the given index
                    mCurrHead = mNil;
                    return mSolution;
                }
            }
            return endOfData();
        }
    }

    /**
     * Iterator for retrieving all members and their indices
     */
    static class MembersIndicesIterator extends BaseMemberIterator {

        /**
         * Zero-based position of the node read by the next call.
         */
        private long mCurrIndex = 0;

        public MembersIndicesIterator(ExecutionContext theContext, SortType theSortType, QueryTerm theList, List<QueryTerm> theParams, Supplier<Solution> theSolutionInitializer) {
            super(theContext, theSortType, theList, theParams, theSolutionInitializer);
        }

        @Override
        protected Solution computeNext() {
            if (mCurrHead == mNil) {
                return endOfData();
            }
            // Unlike ElementAtIterator and ContainsIterator, this iterator lets a malformed-list
            // OperatorException propagate.
            long[] next = element(mCurrHead);
            long element = advance(next);
            mSolution.set(mParams.get(0).getName(), element);
            // The position is only bound when an index variable was given. For example, the list
            // (a b) yields (a, 0) and then (b, 1).
            index().ifPresent(t -> mSolution.setValue(t.getName(), Values.literal(mCurrIndex),
                                                      mContext.getMappings()));
            mCurrIndex++;
            return mSolution;
        }

    }

    /**
     * Iterator for retrieving all indices where a given term occurs
     */
    static class IndicesIterator extends BaseMemberIterator {

        private final Constant mMemberConst;

        private final Variable mIndexVar;

        private long mCurrIndex = 0;

        public IndicesIterator(ExecutionContext theContext, SortType theSortType, QueryTerm theList, Constant theMemberConst, Variable theIndexVar, Supplier<Solution> theSolutionInitializer) {
            // The member and index are packed into the params list so that the base class's
            // member() and index() see them at positions 0 and 1.
            super(theContext, theSortType, theList, Arrays.asList(theMemberConst, theIndexVar), theSolutionInitializer);
            mMemberConst = theMemberConst;
            mIndexVar = theIndexVar;
        }

        @Override
        protected Solution computeNext() {
            while (mCurrHead != mNil) {
                // The counter is incremented before the node is read, so after reading the node at
                // position k it equals k+1; that is why mCurrIndex - 1 is bound.
                mCurrIndex++;
                long[] next = element(mCurrHead);
                long element = advance(next);
                // Members are compared by dictionary id, not by value. Because the head and the
                // counter persist between calls, the list (x y x) with member x yields index 0 and
                // then index 2.
                if (element == mMemberConst.getIndex()) {
                    mSolution.setValue(mIndexVar.getName(), Values.literal(mCurrIndex - 1), mContext.getMappings());
                    return mSolution;
                }
            }
            return endOfData();
        }
    }

    /**
     * All-bound iterator. This will confirm whether the provided member occurs at the provided index (if bound), or just whether it occurs in the list at all.
     */
    static class ContainsIterator extends BaseMemberIterator {

        private long mCurrIndex = 0;

        private final long mPosition;

        public ContainsIterator(ExecutionContext theContext, SortType theSortType, QueryTerm theList, List<QueryTerm> theParams, Supplier<Solution> theSolutionInitializer) {
            super(theContext, theSortType, theList, theParams, theSolutionInitializer);
            // -1 when no index term was given; the loop condition then never limits the walk.
            mPosition = getListIndex();
        }

        @Override
        protected Solution computeNext() {
            // With position p, the walk stops after p+1 nodes. For example, with p=1, nodes 0 and
            // 1 are read, and then mCurrIndex=2 fails the test 2<=1. With -1, the walk goes on
            // until mNil.
            while (mCurrHead != mNil && (mPosition == -1 || mCurrIndex <= mPosition)) {
                mCurrIndex++;
                long[] next;
                try {
                    next = element(mCurrHead);
                }
                catch (Exception e) {
                    return endOfData();
                }
                long element = advance(next);
                // A match needs the same id and, when an index term exists, the node's zero-based
                // position (mCurrIndex - 1) to equal mPosition.
                if (element == member().getIndex() && (!index().isPresent() || mCurrIndex - 1 == mPosition)) {
                    index().ifPresent(t -> mSolution.setValue(t.getName(), Values.literal(mCurrIndex - 1),
                                                              mContext.getMappings()));
                    // The walk ends after the first match, so the check produces at most one
                    // solution.
                    mCurrHead = mNil;
                    return mSolution;
                }
            }
            return endOfData();
        }
    }
}

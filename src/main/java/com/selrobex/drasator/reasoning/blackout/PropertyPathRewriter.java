package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.ClauseUtilities;
import com.clarkparsia.blackout.ObjectClause;
import com.clarkparsia.blackout.Term;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.base.Predicate;
import shadow.com.google.common.google.common.collect.HashMultimap;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Multimap;
import shadow.com.google.common.google.common.collect.Queues;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Utility class for translating recursive clauses into property paths.
 *
 */
public class PropertyPathRewriter {

    private static final Logger LOGGER = LoggerFactory.getLogger(PropertyPathRewriter.class);

    /**
     * A predicate whose IRI string ends with "VIEW" simplifies to null, so it drops out of the
     * final path. Inside a sequence it empties that whole sequence unless it is wrapped in a
     * zero-or-more.
     */
    private static final Predicate<String> EMPTY_PREDICATE = thePred -> thePred.endsWith("VIEW");

    private final Multimap<String, Clause> mClauses;
    /**
     * Holds only heads that the constructor found not unfoldable. canRewrite answers from this set
     * alone.
     */
    private final Set<String> mRecursivePredicates = Sets.newHashSet();

    // Computation state
    private final Map<String, PropertyPath> mComputedPaths = Maps.newHashMap();
    /**
     * Every predicate whose rewriting has started. A predicate reached again, such as through a
     * cycle among several predicates, becomes a plain IRI instead of being expanded a second time.
     */
    private final Set<String> mSeenPredicates = Sets.newHashSet();
    /**
     * The top of this stack is the predicate whose clauses are being processed.
     * createPredicatePath reads it so that the predicate's own name inside its rules stays atomic.
     */
    private final Deque<String> mPredicateStack = Queues.newArrayDeque();
    private final Predicate<String> mEmptyPredicate;

    /**
     * True if the given predicate can be rewritten to a property path.
     * @param thePredicate a predicate
     * @return true if the predicate can be rewritten from a recursive rule
     */
    public boolean canRewrite(String thePredicate) {
        return mRecursivePredicates.contains(thePredicate);
    }

    /**
     * Provides direct access to the clauses that the rewriter operates on.
     * @param thePredicate the predicate of clauses
     * @return the clauses
     */
    public Collection<Clause> getClauses(final String thePredicate) {
        return mClauses.get(thePredicate);
    }

    /**
     * Create a rewriter for the given input.
     *
     * @param theClauses the clauses to rewrite, should be binary atoms for recursive rules
     */
    PropertyPathRewriter(Iterable<Clause> theClauses) {
        // Clauses with unary heads are skipped entirely. Every clause of a kept predicate is
        // indexed, recursive or not, so non-recursive predicates used in bodies can still be
        // expanded.
        mEmptyPredicate = EMPTY_PREDICATE;
        mClauses = HashMultimap.create();

        for (Clause aClause : theClauses) {
            final Term head = aClause.getHead();
            if (head.getArity() > 1) {
                mClauses.put(head.getName(), aClause);

                if (!ClauseUtilities.isUnfoldable(aClause)) {
                    mRecursivePredicates.add(head.getName());
                }
            }
        }
    }

    /**
     * @param thePredicate a predicate
     * @return the computed property path for the predicate
     */
    public PropertyPath rewrite(Value thePredicate) {
        // Only IRIs are accepted, because the path is built back from the predicate's string form
        // with Values.iri.
        Preconditions.checkArgument(thePredicate instanceof IRI);

        // All computation state belongs to the instance and is reset here. One rewrite call must
        // finish before another starts on the same rewriter.
        mComputedPaths.clear();
        mSeenPredicates.clear();
        mPredicateStack.clear();

        final String aPredicate = thePredicate.toString();
        PropertyPath rewritten = rewrite(aPredicate);

        // The result may be null when every branch simplifies away, for example when all involved
        // predicates match the empty predicate.
        rewritten = rewritten.simplify(mEmptyPredicate, Queues.newArrayDeque());

        return rewritten;
    }

    private PropertyPath rewrite(final String thePredicate) {

        // A predicate seen before returns a bare IRI here. Finished predicates are normally served
        // earlier from mComputedPaths by createPredicatePath.
        if (!mSeenPredicates.add(thePredicate)) {
            return new PredicatePath(Values.iri(thePredicate));
        }

        mPredicateStack.push(thePredicate);

        // We should consider only clauses that define the predicate's extension
        final Collection<Clause> aPredClauses = mClauses.get(thePredicate);

        LOGGER.debug("Rewriting predicate: {}", thePredicate);
        LOGGER.debug("Clauses: {}", ClauseFormatUtil.formatClauses(aPredClauses));

        // Process the clauses
        final PropertyPath aPath = processClauses(thePredicate, aPredClauses);
        LOGGER.debug("Property path: {}", aPath);

        final String aPopped = mPredicateStack.pop();

        assert (thePredicate == aPopped);

        // The path is cached only after it is complete, so later references reuse the full
        // expansion.
        mComputedPaths.put(thePredicate, aPath);

        return aPath;
    }

    private String currentPredicate() {
        return mPredicateStack.peek();
    }

    /**
     * Splits the non-property clauses by where the head predicate occurs in the body chain. Head
     * first means a suffix repeated after the core, head last means a prefix repeated before it,
     * and head absent means a core alternative. For example, p(x,y) :- p(x,z), q(z,y) adds q as a
     * suffix and gives p/q*.
     */
    private PropertyPath processClauses(final String thePredicate, final Iterable<Clause> theClauses) {
        final List<PropertyPath> aCorePaths = Lists.newArrayList();
        final List<PropertyPath> aPrefixPaths = Lists.newArrayList();
        final List<PropertyPath> aSuffixPaths = Lists.newArrayList();
        boolean aTransitive = false;
        boolean aReflexive = false;
        boolean aSymmetric = false;

        // The predicate itself is also added as a core path. That covers the case where
        // the predicate is in the clauses only along with the transitive/symmetric/reflexive rules
        aCorePaths.add(createPredicatePath(thePredicate));

        for (Clause aClause : theClauses) {
            // Only binary heads can become property paths. A unary head that was indexed under an
            // arity above one fails here.
            Preconditions.checkArgument(aClause.getHead().getArity() == 2, "Unsupported rule head atom: %s", aClause);

            // The order of these checks decides the category when one clause matches more than one
            // of transitive, symmetric or reflexive.
            if (RecursiveReasoningUtils.isTransitive(aClause)) {
                aTransitive = true;
            }
            else if (RecursiveReasoningUtils.isSymmetric(aClause)) {
                aSymmetric = true;
            }
            else if (RecursiveReasoningUtils.isReflexive(aClause)) {
                aReflexive = true;
            }
            else {
                final String aClausePredicate = aClause.getHead().getName();
                // This branch only handles clauses whose head is the predicate being rewritten.
                Preconditions.checkArgument(thePredicate.equals(aClausePredicate), "Multiple predicates: %s != %s", thePredicate, aClausePredicate);
                final List<PropertyPath> aPredicatePath = computePredicatePath(aClause);
                final int aPathLength = aPredicatePath.size();

                // Head-first is tested before head-last. A chain that starts and ends with the
                // predicate is therefore treated as a suffix rule, with the last element kept in
                // the suffix.
                if (isPredicatePath(aPredicatePath.get(0), thePredicate)) {
                    aSuffixPaths.add(createSequencePath(aPredicatePath.subList(1, aPathLength)));
                }
                else if (isPredicatePath(aPredicatePath.get(aPathLength - 1), thePredicate)) {
                    aPrefixPaths.add(createSequencePath(aPredicatePath.subList(0, aPathLength - 1)));
                }
                else {
                    // The head predicate may occur only at either end of the chain. An occurrence
                    // in the middle cannot be expressed as prefix*, core or suffix*.
                    Preconditions.checkArgument(!containsPredicatePath(aPredicatePath, thePredicate), "Unsupported cycle in the rules: %s", aClause);

                    aCorePaths.add(createSequencePath(aPredicatePath));
                }
            }
        }

        return createPropertyPath(aCorePaths, aPrefixPaths, aSuffixPaths, aTransitive, aReflexive, aSymmetric);
    }

    private boolean isPredicatePath(PropertyPath thePath, String thePredicate) {
        return thePath instanceof PredicatePath
            && ((PredicatePath) thePath).getPredicate().toString().equals(thePredicate);
    }

    private boolean containsPredicatePath(Iterable<PropertyPath> thePath, String thePredicate) {
        for (PropertyPath aPath : thePath) {
            if (isPredicatePath(aPath, thePredicate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Orders the body atoms into a chain that starts at the head's first argument. Each atom is
     * entered forward when it holds the current variable first, and inverted when it holds it
     * second. For example, head p(x,y) with body q(x,z), r(y,z) gives [q, ^r].
     */
    private List<PropertyPath> computePredicatePath(final Clause theClause) {
        final Term aHead = theClause.getHead();
        final List<Term> aBody = Lists.newArrayList(theClause.getBody());
        final PropertyPath[] aPredicates = new PropertyPath[aBody.size()];

        // The chain's end is not checked against the head's second argument. Only connectivity
        // from the first argument is enforced.
        Term var = aHead.getArgument(0);

        // assume the rule body is safe and connected
        for (int i = 0; i < aPredicates.length; i++) {
            int aNextPredIndex = findTermWithVar(aBody, var, i);
            Preconditions.checkArgument(aNextPredIndex != -1, "Unsupported rule: %s",
                    (theClause instanceof ObjectClause ? ((ObjectClause) theClause).original() : theClause));

            final boolean aInverse = aNextPredIndex < 0;

            if (aInverse) {
                // This undoes findTermWithVar's encoding. For example, -5 becomes 3.
                aNextPredIndex = -aNextPredIndex - 2;
            }

            // Move the found next term to the i-th position
            // Note that i-th position ensures already placed terms stay at {0, ... ,i-1}
            Collections.swap(aBody, i, aNextPredIndex);

            final Term aTerm = aBody.get(i);

            PropertyPath aPath = createPredicatePath(aTerm.getName());

            if (aInverse) {
                aPath = new InversePath(aPath);
            }

            aPredicates[i] = aPath;

            // The next link continues from whichever argument was not matched.
            var = aTerm.getArgument(aInverse ? 0 : 1);
        }

        return Arrays.asList(aPredicates);
    }

    /**
     * The search only covers positions from theStartIndex on, because earlier positions already
     * hold the chained atoms. A forward match returns its index at once. A backward-only match is
     * encoded as -i-2, and the last one found wins. That keeps -1 free for "not found": index 0
     * becomes -2, and index 3 becomes -5.
     */
    private int findTermWithVar(List<Term> theTerms, Term theVar, int theStartIndex) {
        int aIndex = -1;

        // start scanning from the given index
        for (int i = theStartIndex; i < theTerms.size(); i++) {
            final Term aTerm = theTerms.get(i);

            // Any non-binary atom scanned from the start index onward aborts the rewrite, even if
            // the chain would never reach it.
            Preconditions.checkArgument(aTerm.getArity() == 2, "Unsupported rule body atom: %s", aTerm);

            if (aTerm.getArgument(0).equals(theVar)) {
                // positive found
                return i;
            }

            if (aTerm.getArgument(1).equals(theVar)) {
                // negative found
                aIndex = -i - 2;
            }
        }

        return aIndex;
    }

    /**
     * Returns a cached path if there is one. Otherwise it expands a predicate that has clauses,
     * through the rewrite recursion. Predicates without clauses, and the current predicate, stay
     * atomic.
     */
    private PropertyPath createPredicatePath(final String thePredicate) {
        PropertyPath aPath = mComputedPaths.get(thePredicate);
        if (aPath == null) {
            // Predicates that have clauses are rewritten in turn, except the predicate
            // currently being rewritten, to avoid infinite recursion
            if (mClauses.containsKey(thePredicate) && !thePredicate.equals(currentPredicate())) {
                aPath = rewrite(thePredicate);
            }
            else {
                aPath = new PredicatePath(Values.iri(thePredicate));
            }
        }

        return aPath;
    }

    /**
     * A single-element list is returned unwrapped. An empty list goes to SequencePath, whose
     * constructor rejects it.
     */
    private PropertyPath createSequencePath(final List<PropertyPath> thePaths) {
        return thePaths.size() == 1 ? thePaths.get(0) : new SequencePath(thePaths);
    }

    private PropertyPath createAlternativePath(List<PropertyPath> thePaths) {
        return thePaths.size() == 1 ? thePaths.get(0) : new AlternativePath(thePaths);
    }

    private PropertyPath createPropertyPath(final List<PropertyPath> theCorePaths,
                                            final List<PropertyPath> thePrefixPaths,
                                            final List<PropertyPath> theSuffixPaths,
                                            final boolean theTransitive,
                                            final boolean theReflexive,
                                            final boolean theSymmetric) {

        final List<PropertyPath> aPaths = Lists.newArrayList();

        if (!thePrefixPaths.isEmpty()) {
            aPaths.add(new ZeroOrMorePath(createAlternativePath(thePrefixPaths)));
        }

        // symmetry has to be applied before (to be able to repeat a sequence)
        PropertyPath aCorePath = createAlternativePath(theCorePaths);

        // Symmetry wraps the core before repetition is added, so that (p|^p)+ can change direction
        // at every step.
        if (theSymmetric) {
            aCorePath = new AlternativePath(Lists.<PropertyPath>newArrayList(aCorePath, new InversePath(aCorePath)));
        }

        if (theTransitive) {
            if (theReflexive) {
                aCorePath = new ZeroOrMorePath(aCorePath);
            }
            else {
                aCorePath = new OneOrMorePath(aCorePath);
            }
        }
        else if (theReflexive) {
            // Reflexive without transitive allows zero or one step only.
            aCorePath = new ZeroOrOnePath(aCorePath);
        }

        aPaths.add(aCorePath);

        if (!theSuffixPaths.isEmpty()) {
            aPaths.add(new ZeroOrMorePath(createAlternativePath(theSuffixPaths)));
        }

        return createSequencePath(aPaths);
    }

    /**
     * A property path is a representation of an SPARQL property path for retrieving graphs reachable via it.
     *
     * <p>Each implementation corresponds to a particular expression, and more specifically to either an
     * atomic IRI <code>PredicatePath(a)</code> or a recursive operations to combine them
     * <code>InversePath(pp)</code> inverting the direction of the given path, <code>pp</code>.
     * <code>ZeroOrMorePath, OneOrMorePath, ZeroOrOnePath</code> corresponding to <code>pp*, pp+, pp?</code>
     * respectively and <code>SequencePath(pp1,...,ppn)</code> and <code>AlternativePath(pp1,...,ppn)</code>
     * to <code>pp1/.../ppn</code> and <code>pp1|...|ppn</code> respectively.</p>
     */
    static abstract class PropertyPath {

        /**
         * Normalize the path and return the simplified form or null if the path can be removed.
         * @param theParents the enclosing paths of this path
         * @return the simplified property path
         */
        protected abstract PropertyPath simplify(Predicate<String> theEmptyPredicate, Deque<PropertyPath> theParents);
    }

    /**
     * Property Path to represent an atomic property (i.e., an IRI).
     */
    static class PredicatePath extends PropertyPath {

        private final IRI mPredicate;

        private PredicatePath(final IRI thePredicate) {
            mPredicate = thePredicate;
        }

        IRI getPredicate() {
            return mPredicate;
        }

        @Override
        protected PropertyPath simplify(Predicate<String> theEmptyPredicate, Deque<PropertyPath> theParents) {
            // Paths are tested against the empty predicate by their full IRI string.
            return theEmptyPredicate.apply(mPredicate.toString()) ? null : this;
        }

        @Override
        public String toString() {
            // Only the local name is printed, so IRIs from different namespaces with the same
            // local name print alike.
            return mPredicate.localName();
        }

        @Override
        public boolean equals(final Object theOther) {
            if (this == theOther) {
                return true;
            }
            if (theOther == null || getClass() != theOther.getClass()) {
                return false;
            }
            final PredicatePath theThat = (PredicatePath) theOther;
            return mPredicate.equals(theThat.mPredicate);
        }

        @Override
        public int hashCode() {
            return Objects.hash(mPredicate);
        }
    }

    /**
     * Base class for paths that wrap one inner path. Simplification rebuilds the node only when
     * the inner path's identity changes.
     */
    static abstract class UnaryPath extends PropertyPath {

        private final PropertyPath mPath;

        private UnaryPath(final PropertyPath thePath) {
            mPath = thePath;
        }

        PropertyPath getPath() {
            return mPath;
        }

        @Override
        protected PropertyPath simplify(Predicate<String> theEmptyPredicate, Deque<PropertyPath> theParents) {
            // The parent deque holds only ancestors; this node is popped again before any subclass
            // examines its result.
            theParents.push(this);
            final PropertyPath aPath = mPath.simplify(theEmptyPredicate, theParents);
            theParents.pop();

            // if inner path becomes null : return null
            // if path unchanged : return this
            // if path has changed : return create new
            return aPath == null ? null : aPath == mPath ? this : create(aPath);
        }

        protected abstract PropertyPath create(final PropertyPath thePath);

        @Override
        public String toString() {
            return mPath instanceof PredicatePath ? mPath.toString() : "(" + mPath + ")";
        }

        @Override
        public boolean equals(final Object theOther) {
            if (this == theOther) {
                return true;
            }
            if (theOther == null || getClass() != theOther.getClass()) {
                return false;
            }
            final UnaryPath theThat = (UnaryPath) theOther;
            return mPath.equals(theThat.mPath);
        }

        @Override
        public int hashCode() {
            // The class is part of the hash and of equality, so ^p, p*, p+ and p? over the same p
            // are all distinct.
            return Objects.hash(mPath, getClass());
        }
    }

    /**
     * Property Path to represent an inversion, i.e., ^p
     */
    static class InversePath extends UnaryPath {

        private InversePath(final PropertyPath thePath) {
            super(thePath);
        }

        /**
         * Besides the generic step, this removes a double inverse and pushes an inverse into an
         * alternative. For example, ^(a|b) becomes ^a|^b, with duplicate branches removed.
         */
        @Override
        protected PropertyPath simplify(final Predicate<String> theEmptyPredicate, final Deque<PropertyPath> theParents) {
            final PropertyPath pp = super.simplify(theEmptyPredicate, theParents);

            if (!(pp instanceof InversePath)) {
                return pp;
            }

            final PropertyPath arg = ((InversePath) pp).getPath();

            // A double inverse cancels out
            // Applying an invert over a disjunction is pushing the invert inwards
            if (arg instanceof InversePath) {
                return ((InversePath) arg).getPath();
            }
            else if (arg instanceof AlternativePath) {
                final List<PropertyPath> args = ((AlternativePath) arg).getPaths();

                // The new branches are built with create and are not simplified again.
                return new AlternativePath(args.stream()
                                            .map(this::create)
                                            .distinct()
                                            .collect(Collectors.toList()));
            }
            else {
                return pp;
            }
        }

        @Override
        protected PropertyPath create(final PropertyPath thePath) {
            return new InversePath(thePath);
        }

        @Override
        public String toString() {
            return '^' + super.toString();
        }
    }

    /**
     * mMinRecursion is 0 for * and 1 for +. It is the minimum number of repetitions that
     * simplification compares between nested repetitions.
     */
    static abstract class RecursivePath extends UnaryPath {

        protected final int mMinRecursion;

        private RecursivePath(final PropertyPath thePath, final int theMinRecursion) {
            super(thePath);

            mMinRecursion = theMinRecursion;
        }

        @Override
        protected PropertyPath simplify(Predicate<String> theEmptyPredicate, Deque<PropertyPath> theParents) {
            final PropertyPath aPath = super.simplify(theEmptyPredicate, theParents);

            // Look for an enclosing recursive path through inverses and alternatives
            if (aPath instanceof RecursivePath) {
                // Ancestors are visited from the innermost outward. The walk stops at the first
                // ancestor that is neither an inverse nor an alternative, so a repetition inside a
                // sequence is never merged.
                final Iterator<PropertyPath> aParents = theParents.iterator();

                while (aParents.hasNext()) {
                    final PropertyPath aParent = aParents.next();

                    if (aParent instanceof RecursivePath) {
                        // Nested recursive operations: if the enclosing one is at most as restrictive,
                        // drop this repetition and return the inner path
                        return (((RecursivePath) aParent).mMinRecursion <= mMinRecursion) ? ((RecursivePath) aPath).getPath() : aPath;
                    }

                    // For example, (p+)* simplifies to p*, because 0 <= 1. (p*)+ is kept, because
                    // 1 > 0.
                    if (!(aParent instanceof InversePath || aParent instanceof AlternativePath)) {
                        break;
                    }
                }
            }

            return aPath;
        }
    }

    /**
     * Property Path to represent a zero-or-more repetition, i.e., p*
     */
    static class ZeroOrMorePath extends RecursivePath {

        private ZeroOrMorePath(final PropertyPath thePath) {
            super(thePath, 0);
        }

        @Override
        protected PropertyPath create(final PropertyPath thePath) {
            return new ZeroOrMorePath(thePath);
        }

        @Override
        public String toString() {
            return super.toString() + '*';
        }
    }

    /**
     * Property Path to represent a one-or-more repetition, i.e., p+
     */
    static class OneOrMorePath extends RecursivePath {

        private OneOrMorePath(final PropertyPath thePath) {
            super(thePath, 1);
        }

        @Override
        protected PropertyPath create(final PropertyPath thePath) {
            return new OneOrMorePath(thePath);
        }

        @Override
        public String toString() {
            return super.toString() + '+';
        }
    }


    /**
     * Property Path to represent an optional path, i.e., p?
     */
    static class ZeroOrOnePath extends UnaryPath {

        private ZeroOrOnePath(final PropertyPath thePath) {
            super(thePath);
        }

        @Override
        protected PropertyPath create(final PropertyPath thePath) {
            return new ZeroOrOnePath(thePath);
        }

        @Override
        public String toString() {
            return super.toString() + '?';
        }
    }

    static abstract class NaryPath extends PropertyPath {

        private final List<PropertyPath> mPaths;

        private NaryPath(final List<PropertyPath> thePaths) {
            // Empty n-ary paths are rejected, so callers must never build one from an empty list.
            Preconditions.checkArgument(!thePaths.isEmpty());

            mPaths = thePaths;
        }

        List<PropertyPath> getPaths() {
            return mPaths;
        }

        protected PropertyPath simplify(Predicate<String> theEmptyPredicate, Deque<PropertyPath> theParents, final boolean isDisjunctive) {
            boolean aSimplified = false;

            theParents.push(this);

            // Alternatives collect into a hash set, which removes duplicates but does not keep
            // branch order. Sequences keep order in a list.
            final Collection<PropertyPath> aSimplifiedPaths =
                    isDisjunctive
                        ? Sets.<PropertyPath>newHashSetWithExpectedSize(mPaths.size())
                        : Lists.newArrayListWithCapacity(mPaths.size());

            for (PropertyPath aPath : mPaths) {
                final PropertyPath aNormalizedPath = aPath.simplify(theEmptyPredicate, theParents);

                // Change is detected by identity. If no child changed, this same node is returned
                // without deduplication.
                aSimplified |= aNormalizedPath != aPath;

                if (aNormalizedPath != null) {
                    aSimplifiedPaths.add(aNormalizedPath);
                }
                else if (!isDisjunctive) {
                    // In a sequence, an empty element makes the entire sequence empty,
                    // unless it is a zero-or-more path, which is simply dropped
                    if (!(aPath instanceof ZeroOrMorePath)) {
                        aSimplifiedPaths.clear();
                        break;
                    }
                }
            }

            theParents.pop();

            // Null means empty. A single survivor is returned without a wrapper.
            return !aSimplified ? this
                    : aSimplifiedPaths.isEmpty() ? null
                    : aSimplifiedPaths.size() == 1 ? aSimplifiedPaths.iterator().next()
                    : create(toList(aSimplifiedPaths));
        }

        /**
         * A set is copied into an immutable list. A list is passed on as it is.
         */
        private List<PropertyPath> toList(Collection<PropertyPath> collection) {
            return collection instanceof List ? (List<PropertyPath>) collection : ImmutableList.copyOf(collection);
        }

        protected abstract PropertyPath create(List<PropertyPath> thePaths);

        public String toString(char theSeparator) {
            return Joiner.on(theSeparator).join(mPaths);
        }
    }

    /**
     * Property Path to represent a sequence of property paths, i.e., p1/p2/.../pn
     */
    static class SequencePath extends NaryPath {

        public SequencePath(final List<PropertyPath> thePaths) {
            super(thePaths);
        }

        @Override
        protected PropertyPath create(final List<PropertyPath> thePaths) {
            return new SequencePath(thePaths);
        }

        @Override
        protected PropertyPath simplify(final Predicate<String> theEmptyPredicate, final Deque<PropertyPath> theParents) {
            return simplify(theEmptyPredicate, theParents, false);
        }

        @Override
        public String toString() {
            return toString('/');
        }
    }

    /**
     * Property Path to represent an alternation of property paths, i.e., p1|p2|...|pn
     */
    static class AlternativePath extends NaryPath {

        public AlternativePath(final List<PropertyPath> thePaths) {
            super(thePaths);
        }

        @Override
        protected PropertyPath create(final List<PropertyPath> thePaths) {
            return new AlternativePath(thePaths);
        }

        @Override
        protected PropertyPath simplify(final Predicate<String> theEmptyPredicate, final Deque<PropertyPath> theParents) {
            // Nested alternatives are merged one level and duplicates removed. For example,
            // (a|b)|c|a becomes a|b|c.
            final PropertyPath pp = simplify(theEmptyPredicate, theParents, true);

            if (!(pp instanceof AlternativePath)) {
                return pp;
            }

            // Flatten nested alternative paths
            return new AlternativePath(((AlternativePath) pp).getPaths()
                                            .stream()
                                            .flatMap(p -> p instanceof AlternativePath ? ((AlternativePath) p).getPaths().stream() : Stream.of(p))
                                            .distinct()
                                            .collect(Collectors.toList()));
        }

        @Override
        public String toString() {
            return toString('|');
        }
    }

}

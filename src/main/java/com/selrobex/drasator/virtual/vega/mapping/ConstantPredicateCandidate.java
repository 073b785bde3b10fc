/*
 * Pairs one triples map's subject map with a fixed predicate map and an object map as a candidate
 * for matching a triple pattern. bindQuery starts from a per-thread query for the triples map,
 * then constrains or binds the subject, object and predicate in that order, and converts a
 * surviving query to a conjunctive query. Once any step fails, the Optional stays empty. compareTo
 * orders candidates by kind, then by the predicate, subject and object strings.
 */
package com.selrobex.drasator.virtual.vega.mapping;

import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.SimpleVarInfo;
import com.selrobex.drasator.virtual.vega.ConjunctiveQueries;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelQuery;

import java.util.Optional;
import java.util.function.Function;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.function.TriFunction;

import shadow.com.google.common.google.common.base.Preconditions;

public class ConstantPredicateCandidate implements MappingCandidate {
    private final TriplesMap mTriplesMap;

    private final PrimitiveTermMap mPredicate;

    private final PrimitiveTermMap mObjectMap;

    ConstantPredicateCandidate(TriplesMap theTriplesMap, PrimitiveTermMap thePredicate, PrimitiveTermMap theObjectMap) {
        mTriplesMap = theTriplesMap;
        mPredicate = thePredicate;
        // Only the object map is null-checked here.
        mObjectMap = Preconditions.checkNotNull(theObjectMap);
    }

    @Override
    public String toString() {
        return String.format("%s -> %s -> %s", mTriplesMap.getSubjectMap(), mPredicate, mObjectMap);
    }

    @Override
    public Optional<? extends RelQuery> bindQuery(RelBuilderContext relBldCtx, QueryTerm subj, QueryTerm pred, QueryTerm obj) {
        // bind subject, then object, then predicate
        TriFunction<QueryTerm, PrimitiveTermMap, SimpleVarInfo.VarPosition, Function<Optional<? extends RelQuery>, Optional<? extends RelQuery>>> bind
                = (qt, tm, pos) -> qOpt -> qOpt.flatMap(q -> q.constrainOrBind(qt, tm, pos));

        // The starting query comes from MappingCandidate.getThreadLocal for this triples map.
        Optional<? extends RelQuery> relQuery = Optional.of(MappingCandidate.getThreadLocal(relBldCtx, mTriplesMap));
        relQuery = bind.apply(subj, mTriplesMap.getSubjectMap(), SimpleVarInfo.VarPosition.SUBJECT).apply(relQuery);
        relQuery = bind.apply(obj, mObjectMap, SimpleVarInfo.VarPosition.OBJECT).apply(relQuery);
        relQuery = bind.apply(pred, mPredicate, SimpleVarInfo.VarPosition.PREDICATE).apply(relQuery);

        return relQuery.map(q -> ConjunctiveQueries.toCq(relBldCtx, q));
    }

    @Override
    public int compareTo(@Nonnull MappingCandidate o) {
        int c = compareOrder(o);
        // todo: use TermMap.compareTo
        if (c == 0) {
            // A zero from compareOrder is taken to mean the other candidate is also this class. If
            // it is not, the cast throws ClassCastException.
            ConstantPredicateCandidate other = (ConstantPredicateCandidate) o;
            c = mPredicate.toString().compareTo(other.mPredicate.toString());
            if (c == 0) {
                c = mTriplesMap.getSubjectMap().toString().compareTo(other.mTriplesMap.getSubjectMap().toString());
            }
            if (c == 0) {
                c = mObjectMap.toString().compareTo(other.mObjectMap.toString());
            }
        }
        return c;
    }

    @Override
    public Implementations order() {
        return Implementations.CONSTANT;
    }
}

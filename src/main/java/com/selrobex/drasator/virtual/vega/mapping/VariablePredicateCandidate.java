/*
 * Binds a triple pattern whose predicate is a variable against one triples map, producing a
 * relational query. When the object is constant, or the map has exactly one predicate-object map,
 * it unions one constant-predicate query per predicate-object map. Otherwise it builds a single
 * flat query over the triples map and constrains or binds the subject. A nested builder then adds
 * a pair of freshly named columns for every predicate-object map and wraps the flat query in a
 * multiplexed projection that maps each pair back onto the pattern's predicate and object
 * variables.
 */
package com.selrobex.drasator.virtual.vega.mapping;

import com.carrotsearch.hppc.ObjectIntHashMap;
import com.carrotsearch.hppc.ObjectIntMap;
import com.selrobex.common.base.ArbitrarySortedMapComparator;
import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.plan.EmbeddedTriplePattern;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.SimpleVarInfo;
import com.selrobex.drasator.virtual.vega.MultiplexedProjection;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.selrobex.drasator.virtual.vega.RelQueryVarInfo;
import com.drasator.stark.IRI;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.ImmutableSet;

public class VariablePredicateCandidate implements MappingCandidate {

    private final TriplesMap mTriplesMap;

    VariablePredicateCandidate(TriplesMap theTriplesMap) {
        mTriplesMap = theTriplesMap;
    }

    /**
     * Turns each predicate-object entry into a ConstantPredicateCandidate and binds the same
     * pattern through it. Entries whose binding comes back empty are dropped, and the rest are
     * unioned. If that union is empty, the result is an empty Optional rather than an empty query.
     */
    private Optional<RelQuery> unionOfPredicates(RelBuilderContext relBldCtx, QueryTerm subj, QueryTerm pred, QueryTerm obj) {

        List<RelQuery> queries = mTriplesMap.getPredicateObjectMaps().entries().stream()
    .map(Pair.fromMapEntry())
        .map(Pair.pairBiFunction((predTm, objTm) ->
            new ConstantPredicateCandidate(mTriplesMap, predTm, objTm)))
        .map(q -> q.bindQuery(relBldCtx, subj, pred, obj))
        .filter(Optional::isPresent)
        .map(Optional::get)
        .collect(Collectors.toList());

        RelQuery union = RelQuery.unionOf(relBldCtx, queries);
        return union.isEmpty() ? Optional.empty() : Optional.of(union);
    }

    @Override
    public Optional<? extends RelQuery> bindQuery(RelBuilderContext relBldCtx, QueryTerm subj, QueryTerm pred, QueryTerm obj) {

        // Callers must only route patterns with a variable predicate here; any other predicate
        // fails with IllegalArgumentException.
        Preconditions.checkArgument(pred.isVariable());

        // With a constant object, each predicate-object map can be tested against the constant on
        // its own, so no multiplexing is needed.
        if (obj.isConstant()) {
            return unionOfPredicates(relBldCtx, subj, pred, obj);
        }

        // shortcut this case since the two queries will produce the same rows
        if (mTriplesMap.getPredicateObjectMaps().size() == 1) {
            return unionOfPredicates(relBldCtx, subj, pred, obj);
        }

        // Collects the variables that the flat query binds directly, either the subject variable
        // or the variable arguments of an embedded pattern. They are later declared as subject
        // variables and passed through the projection unchanged.
        ImmutableSet.Builder<Integer> directVars = ImmutableSet.builder();
        // ?s ?p o where o is a variable
        Optional<? extends RelQuery> initialQuery = Optional.of(MappingCandidate.getThreadLocal(relBldCtx, mTriplesMap));

        if (subj.isConstant()) {
            // Restricting to the constant subject can leave no match, in which case the Optional
            // becomes empty and the method returns empty below.
            initialQuery = initialQuery.flatMap(q -> q.constrain(mTriplesMap.getSubjectMap(), subj.getValue().value()));
        } else if (subj instanceof EmbeddedTriplePattern) {
            // An embedded triple pattern can only match a subject map that produces statements;
            // any other kind of subject map rules this candidate out.
            if (mTriplesMap.getSubjectMap().getType() != TermMap.TermMapType.STATEMENT) {
                return Optional.empty();
            }
            EmbeddedTriplePattern embeddedTriplePattern = (EmbeddedTriplePattern) subj;
            embeddedTriplePattern.getArgs().stream()
                .map(QueryTerm.class::cast)
                .filter(QueryTerm::isVariable)
                .map(QueryTerm::getName)
                .forEach(directVars::add);
            StatementTermMap stmtTm = (StatementTermMap) mTriplesMap.getSubjectMap();

            // Each component of the embedded pattern is matched against the corresponding term map
            // of the statement map. If any step yields empty, the later steps are skipped and the
            // whole query becomes empty.
            initialQuery = initialQuery
                .flatMap(q -> q.constrainOrBind(embeddedTriplePattern.getSubject(), stmtTm.getSubjectTermMap(), SimpleVarInfo.VarPosition.SUBJECT))
                .flatMap(q -> q.constrainOrBind(embeddedTriplePattern.getPredicate(), stmtTm.getPredicateTermMap(), SimpleVarInfo.VarPosition.PREDICATE))
                .flatMap(q -> q.constrainOrBind(embeddedTriplePattern.getObject(), stmtTm.getObjectTermMap(), SimpleVarInfo.VarPosition.OBJECT));
        } else {
            directVars.add(subj.getName());
            initialQuery = initialQuery.flatMap(q -> q.bind(subj.getName(), mTriplesMap.getSubjectMap(), SimpleVarInfo.VarPosition.SUBJECT));
        }
        if (initialQuery.isEmpty()) {
            return Optional.empty();
        }

        MultiplexedProjectionBuilder builder = new MultiplexedProjectionBuilder(relBldCtx, initialQuery.get(), pred.getName(), obj.getName());

        // Entries are visited in key-then-value order, so the column names the builder assigns,
        // including which duplicate receives a numeric suffix, follow that order and not the map's
        // iteration order.
        mTriplesMap.getPredicateObjectMaps().entries().stream()
            .sorted(Map.Entry.<PrimitiveTermMap, PrimitiveTermMap>comparingByKey().thenComparing(Map.Entry.comparingByValue()))
            .forEach(Functional.mapEntryBiConsumer(builder::add));

        return Optional.of(builder.build(directVars.build()));
    }

    @Override
    public Implementations order() {
        return MappingCandidate.Implementations.VARIABLE;
    }

    @Override
    public int compareTo(@Nonnull MappingCandidate o) {
        if (o == this) {
            return 0;
        }
        // Candidates are ranked first by their implementation order. Equal order is taken to mean
        // the other candidate is also a VariablePredicateCandidate, so the cast below relies on
        // that.
        int c = compareOrder(o);
        if (c == 0) {
            VariablePredicateCandidate other = (VariablePredicateCandidate) o;
            return Objects.compare(mTriplesMap, other.mTriplesMap, TriplesMap.COMPARATOR);
        } else {
            return c;
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName()
                + " "
                + mTriplesMap.toString();
    }

    /**
     * Holds the flat query as it grows. Each added predicate-object pair binds two new columns
     * onto it and records how those columns map back to the predicate and object variables.
     */
    private static class MultiplexedProjectionBuilder {

        private final RelBuilderContext mRelBldCtx;
        private RelQuery flatQuery;
        private final int predVar;
        private final int objVar;
        /**
         * Counts how many times each base column name has been issued, so that repeated names get
         * a numeric suffix.
         */
        private final ObjectIntMap<String> varCount = new ObjectIntHashMap<>();
        /**
         * One flat-to-projected variable map per added pair. The set is ordered by the given
         * comparator, so maps that the comparator treats as equal are stored only once.
         */
        private final Set<SortedMap<Integer, Integer>> projSet = new TreeSet<>(new ArbitrarySortedMapComparator());

        private MultiplexedProjectionBuilder(RelBuilderContext relBldCtx, RelQuery initialQuery, int predVar, int objVar) {
            mRelBldCtx = relBldCtx;
            this.flatQuery = initialQuery;
            this.predVar = predVar;
            this.objVar = objVar;
        }

        public MultiplexedProjection build(ImmutableSet<Integer> directVars) {
            RelQueryVarInfo expandedVarInfo = getExpandedVarInfo(directVars);
            return new MultiplexedProjection(mRelBldCtx, flatQuery, expandedVarInfo, directVars, projSet);
        }

        /**
         * Declares the direct variables, the predicate variable and the object variable as
         * assured. Their positions are recorded as subject, predicate and object respectively.
         */
        private RelQueryVarInfo getExpandedVarInfo(ImmutableSet<Integer> directVars) {
            Set<Integer> assuredVars = ImmutableSet.<Integer>builder()
                .addAll(directVars)
                .add(predVar)
                .add(objVar)
                .build();
            RelQueryVarInfo expandedVarInfo = new RelQueryVarInfo(ImmutableMap.of(), assuredVars);
            directVars.forEach(expandedVarInfo::addSubjectVar);
            expandedVarInfo.addPredicateVar(predVar);
            expandedVarInfo.addObjectVar(objVar);
            return expandedVarInfo;
        }

        /**
         * Derives a readable name from the predicate term map: the local name of a constant IRI,
         * the column name, or the first column of a template. Any other term map type throws
         * IllegalArgumentException.
         */
        public void add(PrimitiveTermMap predTm, PrimitiveTermMap objTm) {
            SortedMap<Integer, Integer> flatVarToProjVar = new TreeMap<>();
            String predName;
            switch (predTm.getType()) {
                case CONSTANT:
                    predName = ((IRI) ((ConstantTermMap) predTm).getConstant()).localName();
                    break;
                case COLUMN:
                    predName = ((ColumnTermMap) predTm).getColumn().getName();
                    break;
                case TEMPLATE:
                    predName = ((TemplateTermMap) predTm).getTemplate().getColumnName(0);
                    break;
                default:
                    throw new IllegalArgumentException();
            }
            bind(flatVarToProjVar, predName, predVar, predTm, SimpleVarInfo.VarPosition.PREDICATE);
            bind(flatVarToProjVar, predName, objVar, objTm, SimpleVarInfo.VarPosition.OBJECT);
            // The map pairs the two new flat columns with predVar and objVar, so the projection
            // can present every pair under the same two variables.
            projSet.add(flatVarToProjVar);
        }

        /**
         * Names the new column after the projected variable plus the predicate name. For a
         * variable named p and a predicate named name, the first call yields p_name and stores
         * count 1. The second call yields p_name_1 and stores 2, and the third yields p_name_2.
         */
        private void bind(SortedMap<Integer, Integer> flatVarToProjVar, String predName, Integer var, PrimitiveTermMap tm,
                SimpleVarInfo.VarPosition varPosition) {
            String flatVarName = mRelBldCtx.getVarName(var);
            String varName = flatVarName + "_" + predName;
            if (varCount.containsKey(varName)) {
                int count = varCount.get(varName);
                varCount.put(varName, count + 1);
                varName = (varName + "_" + count);
            } else {
                varCount.put(varName, 1);
            }
            int flatVar = mRelBldCtx.addVar(varName);
            flatVarToProjVar.put(flatVar, var);
            // The bind result is unwrapped with get, so a bind that yields empty throws
            // NoSuchElementException here.
            flatQuery = flatQuery.bind(flatVar, tm, true, varPosition).get();
        }

    }
}

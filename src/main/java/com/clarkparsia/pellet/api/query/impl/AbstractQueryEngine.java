/*
 * Implements query execution by double dispatch: execute hands the query to its own accept, which
 * calls back the matching visit overload. Each visit overload asks the subclass's abstract execute
 * for a stream of variable bindings and turns that stream into the query's result type. ASK
 * becomes a boolean, CONSTRUCT and DESCRIBE become axiom iterators, and SELECT becomes a result
 * set. Subclasses supply binding evaluation and may override describe to give axioms for an
 * entity.
 */
package com.clarkparsia.pellet.api.query.impl;

import com.clarkparsia.pellet.api.query.AskQuery;
import com.clarkparsia.pellet.api.query.Binding;
import com.clarkparsia.pellet.api.query.ConstructQuery;
import com.clarkparsia.pellet.api.query.DescribeQuery;
import com.clarkparsia.pellet.api.query.Query;
import com.clarkparsia.pellet.api.query.QueryEngine;
import com.clarkparsia.pellet.api.query.QueryVisitor;
import com.clarkparsia.pellet.api.query.ResultSet;
import com.clarkparsia.pellet.api.query.SelectQuery;
import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.entity.Entity;
import com.clarkparsia.pellet.api.term.entity.NamedEntity;
import com.clarkparsia.pellet.api.term.entity.Variable;
import com.clarkparsia.pellet.api.term.query.QueryAtom;
import com.clarkparsia.pellet.util.Substitution;
import com.clarkparsia.pellet.util.terms.TermCollector;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import shadow.com.google.common.google.common.base.Function;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterators;
import shadow.com.google.common.google.common.collect.Lists;

public abstract class AbstractQueryEngine implements QueryEngine, QueryVisitor<Object>
{
    @Override
    public <ResultType> ResultType execute(Query<ResultType> theQuery) {
        // The unchecked cast holds only because each visit overload returns the type its query
        // kind is declared with: Boolean for ASK, Iterator<Axiom> for CONSTRUCT and DESCRIBE,
        // ResultSet for SELECT.
        return (ResultType) theQuery.accept(this);
    }

    @Override
    public Boolean visit(AskQuery query) {
        // convert solutions to a boolean: true if there is at least one solution
        Iterator<Binding> results = execute(query, query.getVariables(), false);

        // Only the first solution is requested, so a lazy binding iterator need not compute the
        // rest.
        return results.hasNext();
    }

    @Override
    public Iterator<Axiom> visit(ConstructQuery query) {
        Iterator<Binding> results = execute(query, query.getVariables(), false);

        final Set<Axiom> template = query.getConstructTemplate();

        // For one binding, the Guava transform lazily applies that binding as a substitution to
        // every template axiom.
        Function<Binding, Iterator<Axiom>> transform = new Function<Binding, Iterator<Axiom>>() {
            @Override
            public Iterator<Axiom> apply(Binding theBind) {
                return Iterators.transform(template.iterator(),
                                           Substitution.createUniformSubstitution(theBind));
            }
        };

        // Output is one template copy per binding, in binding order; with template {?x type C} and
        // bindings ?x->a, ?x->b it yields "a type C" then "b type C".
        return Iterators.concat(Iterators.transform(results, transform));
    }

    @Override
    public Iterator<Axiom> visit(DescribeQuery query) {
        QueryAtom body = query.getBody();

        // With no body there are no bindings, so variables in the describe set cannot be resolved
        // and contribute nothing.
        if (body == null) {
            final Set<Entity> entities = query.getDescribeEntities();

            return Iterators.concat(Iterators.transform(entities.iterator(), new Function<Entity, Iterator<Axiom>>() {
                @Override
                public Iterator<Axiom> apply(Entity theEntity) {
                    return theEntity.isVariable()
                           ? ImmutableSet.<Axiom>of().iterator()
                           : describe((NamedEntity) theEntity);
                }
            }));
        }
        else {
            // The describe set's named entities come first, then values found for its variables.
            // The loop below reads every binding before any entity is described.
            List<NamedEntity> entities = Lists.newArrayList(TermCollector.collect(query.getDescribeEntities(), NamedEntity.class));

            Iterator<Binding> results = execute(query, query.getVariables(), false);

            while (results.hasNext()) {
                Binding b = results.next();

                for (Entity e : query.getDescribeEntities()) {
                    if (e.isVariable()) {
                        Term entity = b.apply((Variable) e);

                        // Values that are not named entities are skipped, so they are never passed
                        // to describe.
                        if (entity instanceof NamedEntity) {
                            entities.add((NamedEntity) entity);
                        }
                    }
                }
            }

            return Iterators.concat(Iterators.transform(entities.iterator(), new Function<Entity, Iterator<Axiom>>() {
                @Override
                public Iterator<Axiom> apply(Entity theEntity) {
                    return theEntity.isVariable() ? ImmutableSet.<Axiom>of().iterator() : describe((NamedEntity) theEntity);

                }
            }));
        }
    }

    /**
     * Default yields no axioms, which makes DESCRIBE return an empty iterator unless a subclass
     * overrides this.
     */
    protected Iterator<Axiom> describe(@SuppressWarnings("unused") NamedEntity theEntity) {
        return ImmutableSet.<Axiom>of().iterator();
    }

    @Override
    public ResultSet visit(SelectQuery query) {
        Iterator<Binding> results = execute(query, query.getSelectVariables(), query.isDistinct());

        // The result set reports every body variable for a select-all query, otherwise only the
        // listed ones. The copy keeps the reported set from changing if the query is edited later.
        final Set<Variable> selectVars = ImmutableSet.copyOf(query.isSelectAll() ? query.getVariables() : query.getSelectVariables());

        return new ResultSetStream(selectVars, results);
    }

    /**
     * Must return one binding per solution of theQuery restricted to theVars, with duplicates
     * removed when theDistinct is true.
     */
    protected abstract Iterator<Binding> execute(Query<?> theQuery, Set<Variable> theVars, boolean theDistinct);
}

/*
 * Turns binding tuples into RDF-style statements and hands them to a consumer. emit receives a
 * ScanNode template and a tuple, and grounds its subject, predicate and object against the tuple.
 * The statement is passed on only when every term is valid and the subject and predicate have the
 * required kinds. forChild keeps the same bindings, while forNestedChild uses
 * bindings.addChild(spec); both keep the same consumer.
 */
package com.selrobex.drasator.virtual.vega.json;

import com.selrobex.drasator.plan.EmbeddedTriplePattern;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.Lists;

public class PathBindingStatementGenerator extends PathBinder {

    private static final Logger LOGGER = LoggerFactory.getLogger(PathBindingStatementGenerator.class);

    /**
     * Receives every statement built, including those from generators derived through forChild or
     * forNestedChild.
     */
    private final Consumer<Statement> mStatementConsumer;

    public PathBindingStatementGenerator(PathBindingSpec spec, VarDepGraph deps, BindingsNode bindings, Consumer<Statement> statementConsumer) {
        super(spec, deps, bindings);
        mStatementConsumer = statementConsumer;
    }

    @Override
    public PathBindingStatementGenerator forChild(PathBindingSpec spec, VarDepGraph deps) {
        return new PathBindingStatementGenerator(spec, deps, bindings, mStatementConsumer);
    }

    @Override
    public PathBinder forNestedChild(PathBindingSpec spec, VarDepGraph deps) {
        return new PathBindingStatementGenerator(spec, deps, bindings.addChild(spec), mStatementConsumer);
    }

    /**
     * Constants give their own value; variables give their binding, or the ERROR binding's value
     * when the tuple lacks them. An embedded triple pattern is grounded part by part into a
     * statement value. A ClassCastException or IllegalArgumentException during statement creation
     * becomes ValueOrError.Error instead of propagating.
     */
    private static ValueOrError groundQueryTerm(BindingsTuple tuple, QueryTerm qt) {
        if (qt.isConstant()) {
            return qt.getValue();
        } else if (qt.isVariable()) {
            return tuple.getTuple().getOrDefault(qt.getName(), BindingsTuple.Binding.ERROR).val;
        } else if (qt instanceof EmbeddedTriplePattern) {
            EmbeddedTriplePattern embTp = (EmbeddedTriplePattern) qt;
            ValueOrError subj = groundQueryTerm(tuple, embTp.getSubject());
            ValueOrError pred = groundQueryTerm(tuple, embTp.getPredicate());
            ValueOrError obj = groundQueryTerm(tuple, embTp.getObject());
            try {
                return ValueOrError.General.of(Values.statement((Resource) subj.value(), (IRI) pred.value(), obj.value()));
            } catch (ClassCastException | IllegalArgumentException ex) {
                LOGGER.debug("Invalid value for statement creation", ex);
                return ValueOrError.Error;
            }
        } else {
            throw new IllegalStateException("Unrecognized term type: " + qt);
        }
    }

    @Override
    protected void emit(Object template, BindingsTuple tuple) {
        // Any template other than a ScanNode throws ClassCastException here.
        ScanNode scan = (ScanNode) template;

        List<ValueOrError> stmtTerms = Lists.newArrayList(
                groundQueryTerm(tuple, scan.getSubject()),
                groundQueryTerm(tuple, scan.getPredicate()),
                groundQueryTerm(tuple, scan.getObject())
        );

        Statement stmt = valsToStatement(stmtTerms);

        if (stmt != null) {
            // An embedded statement in subject position is also sent on its own, before the outer
            // statement.
            if (stmt.subject() instanceof Statement) {
                mStatementConsumer.accept((Statement) stmt.subject());
            }

            mStatementConsumer.accept(stmt);
        }
    }

    /**
     * Returns null, so emit drops the triple, when any term is an error, the subject is not a
     * Resource, or the predicate is not an IRI. The object may be any value.
     */
    private static Statement valsToStatement(List<ValueOrError> vals) {
        if (vals.stream().anyMatch(ValueOrError::isError)) {
            return null;
        }

        if (vals.get(0).value() instanceof Resource
                && vals.get(1).value() instanceof IRI) {
            LOGGER.debug("Creating statement: {}", vals);
            return Values.statement(
                    (Resource) vals.get(0).value(),
                    (IRI) vals.get(1).value(),
                    vals.get(2).value());
        } else {
            return null;
        }
    }
}

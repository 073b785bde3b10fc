/*
 * Wraps one sh:sparql query. validate binds $this to a focus node and hands the path and value of
 * each solution to a consumer. isUnsupported should be checked before validate, because the
 * checker made by unsupported throws on validate. close releases whatever the checker holds.
 */
package com.selrobex.drasator.icv.shacl.validator;

import com.selrobex.drasator.plan.filter.expr.Constant;
import com.drasator.stark.Value;

import java.util.function.BiConsumer;

/**
 * Evaluates the query of a SHACL-SPARQL constraint (sh:sparql) for a focus node: each solution is a violation.
 */
interface SPARQLChecker extends AutoCloseable {

    /**
     * A checker for a query that cannot be evaluated, e.g. because it does not parse
     *
     * @param theMessage why the query cannot be evaluated
     */
    static SPARQLChecker unsupported(final String theMessage) {
        // The one message serves twice: isUnsupported returns it, and validate throws it inside an
        // UnsupportedOperationException. close has nothing to release.
        return new SPARQLChecker() {
            @Override
            public String isUnsupported() {
                return theMessage;
            }

            @Override
            public void validate(final Constant theThis, final BiConsumer<Value, Value> theViolationsConsumer) {
                throw new UnsupportedOperationException(theMessage);
            }

            @Override
            public void close() {
            }
        };
    }

    /**
     * Null when the query can be evaluated, else the reason why not
     */
    default String isUnsupported() {
        // Null by default, so only a checker that cannot run needs to override this.
        return null;
    }

    /**
     * Evaluates the query with $this bound to the focus node and passes the path and the value of each
     * solution (null when unbound) to the consumer.
     */
    void validate(final Constant theThis, final BiConsumer<Value, Value> theViolationsConsumer);

    @Override
    void close();
}

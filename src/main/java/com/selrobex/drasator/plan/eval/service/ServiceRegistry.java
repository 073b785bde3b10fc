package com.selrobex.drasator.plan.eval.service;

import com.drasator.stark.IRI;

import java.util.Optional;
import java.util.function.Predicate;

/**
 * Looks up a Service able to evaluate a given service IRI.
 */
public interface ServiceRegistry {

    /**
     * Returns if the service can be evaluated by Drasator.
     * </p>
     * The implementation is still free to return a non-empty result and throw an at runtime exception, e.g. security,
     * but throwing an SQE here will fail the query.
     * </p>
     * This exists because queries like {@code SERVICE <urn:x> { ?s ?p ?o } } must be treated differently from queries
     * like {@code SERVICE <urn:x> { ?s <urn:y> ?o } } even though both could fail during index access by Drasator.
     * @param theService The service
     * @return if the service can be evaluated by Drasator
     */
    Optional<Service> canEvaluate(IRI theService,
                                  Predicate<IRI> theIRIPredicate);

    static boolean isInternalService(final IRI theService) {
        // Case-sensitive prefix test. Both http: and https: IRIs count as external, while anything
        // else, such as urn:, counts as internal.
        return !theService.toString().startsWith("http");
    }
}

/*
 * Resolves a service IRI to the first registered Service, in the injected set's iteration order,
 * that can evaluate it. Services that enforce named-graph security match only if the caller can
 * read that IRI.
 */
package com.selrobex.drasator.plan.eval.service;

import com.drasator.stark.IRI;

import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.inject.google.inject.Inject;

public final class DefaultServiceRegistry implements ServiceRegistry {

	private final ImmutableSet<Service> mServices;

	@Inject
	public DefaultServiceRegistry(Set<Service> theServices) {
		this(ImmutableSet.copyOf(theServices));
	}

	DefaultServiceRegistry(ImmutableSet<Service> theServices) {
		this.mServices = theServices;
	}

	@Override
	public Optional<Service> canEvaluate(IRI theURI, Predicate<IRI> canReadNg) {
		for (Service aService : mServices) {
			if (aService.canEvaluate(theURI)) {
				// A service that does not respect named-graph security matches without consulting
				// canReadNg at all.
				if (!aService.respectsNamedGraphSecurity() || canReadNg.test(theURI)) {
					return Optional.of(aService);
				}
			}
		}

		return Optional.empty();
	}
}

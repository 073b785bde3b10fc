/*
 * An ask query whose result is a Boolean; reasoning returns this type so calls chain.
 */
package com.selrobex.drasator.api;

/**
 * A SPARQL ask query; its result is whether the pattern has a solution.
 */
public interface BooleanQuery extends ReadQuery<Boolean> {

	@Override
	BooleanQuery reasoning(boolean theReasoning);
}

/*
 * Provides a way to explain how the reasoner reaches an axiom, returning its proofs; the NONE
 * constant gives an explainer that never produces any proof.
 */
package com.selrobex.drasator.reasoning;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorException;
import com.drasator.stark.Axiom;

import java.util.Collections;

/**
 * Interface to indicate support for explaining the reasoning behavior.
 */
public interface ReasonerExplainer {

	/**
	 * Ignores both the expression and the options and returns an empty list, so callers can
	 * iterate without a null check.
	 */
	public static final ReasonerExplainer NONE = (expr, options) -> Collections.emptyList();

    Iterable<Proof> explain(Axiom theExpression, Options theOptions) throws DrasatorException;

}

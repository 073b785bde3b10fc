/*
 * One rewriting stage: it takes a clause set with options and a cancel check, and returns the
 * clause set it produces.
 */
package com.clarkparsia.blackout;

import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancelCheck;

import java.util.Set;

/**
 * One stage of query rewriting: a transformation of a set of clauses.
 */
interface ClauseRewriter {

	Set<Clause> rewrite(Set<Clause> theClauses, Options theOptions, CancelCheck theCancelCheck) throws IllegalRewritingException;
}

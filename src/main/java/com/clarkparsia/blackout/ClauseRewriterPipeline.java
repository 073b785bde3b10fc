/*
 * Runs a fixed sequence of clause rewriters, each taking the previous stage's output set as its
 * input, and returns the last stage's result. Most stages are gated by a RewriterOptions flag and
 * hand the input back unchanged when it is off, but saturation, unfolding and view introduction
 * always run. The inner stages read the knowledge base, the clausification result and the
 * empty-term checker captured by the constructor. Cancellation is polled after every stage.
 */
package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.reasoning.blackout.ClauseFormatUtil;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Sets;

final class ClauseRewriterPipeline implements ClauseRewriter {

	private static final Logger LOGGER = LoggerFactory.getLogger(ClauseRewriterPipeline.class);
	
	private final KnowledgeBase mKB;
	
	private final ClausificationResult mClausificationResult;
	
	private final EmptyTermChecker mOracle;
	
	/**
	 * Order is significant: EmptyEDBPruner appears twice, so its pruning is applied again to the
	 * output of the view stage, and Sorter is last so nothing reorders its result. The non-static
	 * inner stages are built before the constructor body runs, but they only read the outer fields
	 * inside rewrite, by which time those fields are set.
	 */
	private final ClauseRewriter[] mPipeline = {
		new DependencyGraphPruner(),
		new EmptyEDBPruner(),
		new RedundantAtomPruner(),
		new SaturationClauseRewriter(),
		new UnfoldingClauseRewriter(),
		new CondensationClauseRewriter(),
		new ViewClauseRewriter(),
		new EmptyEDBPruner(),
		new Sorter()
	};

	ClauseRewriterPipeline(final ClausificationResult theClausificationResult,
			               final EmptyTermChecker theEmptyTermChecker) {
		mClausificationResult = theClausificationResult;
		mOracle = theEmptyTermChecker;
		// The knowledge base handed to the redundant-atom, saturation and unfolding stages is
		// always the one held by the clausification result.
		mKB = theClausificationResult.getKnowledgeBase();
	}
	
	public Set<Clause> rewrite(Set<Clause> theClauses, Options theOptions, CancelCheck theCancelCheck) throws IllegalRewritingException {
		Set<Clause> aResult = theClauses;
		
		for (ClauseRewriter aRewriter: mPipeline) {
			aResult = aRewriter.rewrite(aResult, theOptions, theCancelCheck);
			// Polled between stages, so a cancellation requested during a stage is noticed at the
			// latest once that stage returns.
			theCancelCheck.check();
			
			// The guard avoids formatting clauses when tracing is off, and the limit caps the dump
			// at the first 1000 clauses in iteration order.
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("After {}\n{}", aRewriter, ClauseFormatUtil.formatClauses(Iterables.limit(aResult, 1000)));
			}
		}		
		
		return aResult;
	}
	
	private static class Sorter implements ClauseRewriter {
		public Set<Clause> rewrite(final Set<Clause> theClauses,
				                   final Options theOptions,
                                   final CancelCheck theCancelCheck) {
	        if (!theOptions.get(RewriterOptions.SORT_RESULT)) {
				return theClauses;
			}
			else {
				// The sorted immutable copy is copied into a LinkedHashSet so the result keeps the
				// comparator's order while remaining a mutable Set.
				return Sets.newLinkedHashSet(ClauseUtilities.orderCompound().immutableSortedCopy(theClauses));
			}
        }	
	}
	
	private class DependencyGraphPruner implements ClauseRewriter {
		public LinkedHashSet<Clause> rewrite(final Set<Clause> theClauses,
				                             final Options theOptions,
                                             final CancelCheck theCancelCheck) {
	        if (!theOptions.get(RewriterOptions.DEPENDENCY_GRAPH_OPTIMIZATION)) {
				// With the optimization off, the result is the plain union of the input clauses
				// and every clause from the clausification result. It is presized for both counts,
				// and the input clauses come first in iteration order. Clauses present in both
				// collapse to one entry.
				LinkedHashSet<Clause> aResult = Sets.newLinkedHashSetWithExpectedSize(theClauses.size() + mClausificationResult.size());		
				aResult.addAll(theClauses);
				Iterables.addAll(aResult, mClausificationResult.getClauses());
				return aResult;
			}
			else {
				return Optimizer.pruneWithDependencyGraph(theClauses, mClausificationResult, theCancelCheck);
			}
        }	
	}
	
	private class EmptyEDBPruner implements ClauseRewriter {
		public Set<Clause> rewrite(final Set<Clause> theClauses,
				                   final Options theOptions, 
                                   final CancelCheck theCancelCheck) {
	        if (!theOptions.get(RewriterOptions.EMPTY_EDBS_OPTIMIZATION)) {
				return theClauses;
			}
			else {
				return Optimizer.pruneEmptyEDBs(theClauses, mOracle, theCancelCheck);
			}
        }	
	}
	
	private class RedundantAtomPruner implements ClauseRewriter {
		public Set<Clause> rewrite(final Set<Clause> theClauses,
				                   final Options theOptions, 
                                   final CancelCheck theCancelCheck) {
	        if (!theOptions.get(RewriterOptions.REDUNDANT_ATOMS_OPTIMIZATION)) {
				return theClauses;
			}
			else {
				return Optimizer.pruneRedundantAtoms(theClauses, mKB, theCancelCheck);
			}
        }	
	}
	
	private class SaturationClauseRewriter implements ClauseRewriter {
		public LinkedHashSet<Clause> rewrite(final Set<Clause> theClauses,
				                             final Options theOptions, 
                                             final CancelCheck theCancelCheck) {
	        // Not option-gated; the SATURATION_TIMEOUT option is passed through as the time bound,
	        // together with a fresh saturate selection function per call.
	        return Saturator.saturate(theClauses,
	        		                  new SelectionFunctionSaturate(),
	        		                  mOracle,
	                                  mKB,
	                                  theCancelCheck,
	                                  theOptions.get(RewriterOptions.SATURATION_TIMEOUT),
	                                  theOptions);
        }	
	}
	
	private class UnfoldingClauseRewriter implements ClauseRewriter {
		public LinkedHashSet<Clause> rewrite(final Set<Clause> theClauses,
				                             final Options theOptions, 
                                             final CancelCheck theCancelCheck) {
			return Saturator.unfoldGreedily(theClauses, mOracle, mKB, theOptions, theCancelCheck);
        }	
	}
	
	private static class CondensationClauseRewriter implements ClauseRewriter {
		public Set<Clause> rewrite(final Set<Clause> theClauses,
				                   final Options theOptions, 
                                   final CancelCheck theCancelCheck) {
	        if (!theOptions.get(RewriterOptions.CONDENSATION_OPTIMIZATION)) {
				return theClauses;
			}
			else {
				// Condensation is bounded by the CONDENSATION_TIMEOUT option value.
				return Optimizer.condensate(theClauses, theOptions.get(RewriterOptions.CONDENSATION_TIMEOUT), theCancelCheck);
			}
        }	
	}
	
	//for idbs which are possibly inexistent it is useful to have a view that one can query to see whether the predicate is inexistent or not	
	private static class ViewClauseRewriter implements ClauseRewriter {
		public LinkedHashSet<Clause> rewrite(final Set<Clause> theClauses,
				                             final Options theOptions, 
                                             final CancelCheck theCancelCheck) {
			// Receives the view-defining clauses first, then every input clause rewritten to use
			// views, so both kinds share one ordered set.
			LinkedHashSet<Clause> result = Sets.newLinkedHashSet();

			//Create view for all idb predicates
			Set<String> IDBs = Sets.newHashSet();
			for (Clause clause : theClauses) {
				final Term head = clause.getHead();
				theCancelCheck.check();

				// Any clause whose head is not a query head marks its predicate name as an IDB.
				// Auxiliary class assertions are recorded too, so later references to them get
				// views, but they get no defining clause.
				if (head.mType != TermType.QUERY_HEAD) {
					IDBs.add(head.getName());

					if (head.mType != TermType.AUXILIARY_CLASS_ASSERTION) { 
						Term headWithVariables = null;

						// Only unary and binary heads get a defining clause, built over fresh
						// variables 0 and 1. For example, a head P(a) yields view(P(x0)) :- P(x0),
						// and a head of arity 3 yields no defining clause.
						if (head.getArity() == 1) {
							headWithVariables = TermFactory
									.atom(head.getName(), head.getType(), TermFactory.variable(0));
						} else if (head.getArity() == 2) {
							headWithVariables = TermFactory.atom(head.getName(), head.getType(),
									TermFactory.variable(0), TermFactory.variable(1));
						}

						if (headWithVariables != null) {
							Term view = getViewAtom(headWithVariables);
							
							//Alternatively we can add a clause for every clause with the given predicate, but that's a bit expensive to do.
							result.add(ClauseBuilder.newClause().original(head).head(view).body(headWithVariables).buildClause());
						}
					}
				}
			}

			//Change every idb in the body of the clause to a view atom
			for (Clause clause : theClauses) {
				// This pass must follow the first loop, because it needs the complete IDB name
				// set; a body atom whose predicate is defined by a clause seen later is still
				// replaced.
				result.add(introduceViews(clause, IDBs));
			}
			
			return result;
		}
		
		private ViewAtom getViewAtom(final Term theTerm) {
			return TermFactory.view(theTerm);
		}
		
		private Clause introduceViews(final Clause theClause, final Set<String> theIDBs) {

			final Term head = theClause.getHead();
			Term newHead = head;
			// Every non-query head name was collected in the first pass, so those heads always
			// become view atoms. A query head is wrapped only if its name equals some IDB name.
			if (theIDBs.contains(head.getName())) {
				newHead = getViewAtom(head);
			}

			List<Term> newBodyAtoms = Lists.newArrayList();
			for (Term bodyAtom : theClause.getBody()) {
				if (theIDBs.contains(bodyAtom.getName())) {
					Term newBodyAtom = getViewAtom(bodyAtom);
					newBodyAtoms.add(newBodyAtom);
				}
				else {
				    newBodyAtoms.add(bodyAtom);
				}
			}

			// The input clause is recorded as the original so the rewritten clause keeps a link to
			// it.
			return ClauseBuilder.newClause().original(theClause).head(newHead).body(newBodyAtoms).buildClause();
		}		
	}
}

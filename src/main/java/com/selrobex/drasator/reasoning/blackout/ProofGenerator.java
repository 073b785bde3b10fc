/*
 * Builds an explanation tree of MutableProof nodes showing why a query clause holds for a
 * solution, by walking the clause's derivation of inferred clauses back to asserted axioms. The
 * entry point creates a generator that binds the query body, then descends main and side premises,
 * computing each premise's substitution by unification. Each rule application becomes an INFERRED
 * node with ASSERTED children for its source axiom and for body atoms found in the query body.
 * Body atoms not found there wait in a map keyed by the atom until a premise whose head equals it
 * is processed and attached beneath. Property atoms whose view can be rewritten as a property path
 * are explained instead by shortest paths found in the index, with each edge either asserted or
 * re-derived by querying the view's other clauses.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.carrotsearch.hppc.LongHashSet;
import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.FunctionalTerm;
import com.clarkparsia.blackout.InferredClause;
import com.clarkparsia.blackout.ObjectClause;
import com.clarkparsia.blackout.OrtizTermFactory;
import com.clarkparsia.blackout.QueryBuilder;
import com.clarkparsia.blackout.Substitution;
import com.clarkparsia.blackout.Term;
import com.clarkparsia.blackout.TermFactory;
import com.clarkparsia.blackout.TermType;
import com.selrobex.drasator.ContextSets;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.operator.util.Pathfinder;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.reasoning.MutableProof;
import com.selrobex.drasator.reasoning.ProofType;
import com.selrobex.drasator.reasoning.ProofWriter;
import com.selrobex.drasator.reasoning.ReasoningUtils;
import com.drasator.stark.Axiom;
import com.drasator.stark.Axioms;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Instances are created only by generateProof, one per proof, because the query body list is
 * consumed while the tree is built.
 */
class ProofGenerator {
	private static final Logger LOGGER = LoggerFactory.getLogger(ProofGenerator.class);

	/**
	 * Query body atoms with the solution binding applied; addNodeForBodyAtoms removes each atom
	 * once a clause matches it.
	 */
	private final List<Term> mBodyTerms;
	/**
	 * Maps each bound query variable to a constant; it stays empty when the solution has no
	 * bindings.
	 */
	private final Substitution mSub;
	private final PropertyPathRewriter mPropertyPathRewriter;
	private final ConnectableConnection mReasoningConn;
	private final IndexConnection mConn;
	/**
	 * Translates between index node IDs and values; loaded once in the constructor.
	 */
	private final MappingDictionary mDict;

	/**
	 * Turns the clause of a query result and its solution into a proof; theAdditionalClauses
	 * supply the rules for rewriting recursive views, and a non-null constraint marks the proof as
	 * a violation.
	 */
	public static MutableProof generateProof(final Clause theClause, final Solution theBinding, final Axiom theConstraint, final Set<Clause> theAdditionalClauses, final ConnectableConnection theConn) {
		PropertyPathRewriter aPropertyPathRewriter = RecursiveReasoningUtils.createRewriter(theAdditionalClauses);
		// The clause must be an ObjectClause whose original is a Clause, or the casts throw
		// ClassCastException.
		Clause theQueryClause = (Clause) ((ObjectClause) theClause).original();

		if (LOGGER.isDebugEnabled()) LOGGER.debug("Derivation\n{}", derivationTree(theQueryClause, 0, ""));

		ProofGenerator generator = new ProofGenerator(theQueryClause, theBinding, aPropertyPathRewriter, theConn);
		MutableProof proof = generator.getProofNode(theQueryClause, theConstraint);
		// A root with a null or empty expression and exactly one child adds nothing, so that child
		// becomes the root; a constraint root has an expression and is kept.
		if ((proof.getExpression() == null || !proof.getExpression().iterator().hasNext()) && Iterables.size(proof.getChildren()) == 1) {
			proof = Iterables.getOnlyElement(proof.getMutableChildren());
		}

		if (LOGGER.isDebugEnabled()) LOGGER.debug("Proof\n{}", ProofWriter.toString(proof));

		return proof;
	}

	private ProofGenerator(final Clause theQueryClause, final Solution theBinding, final PropertyPathRewriter thePropertyPathRewriter, final ConnectableConnection theConn) {
		mPropertyPathRewriter = thePropertyPathRewriter;
		mReasoningConn = theConn;
		mConn = theConn.as(IndexConnection.class).get();
		mBodyTerms = new ArrayList<Term>();
		mSub = new Substitution();
		// The reader is needed only to fetch the dictionary and is closed right after;
		// IndexException is rethrown unchecked.
		try (IndexReader aReader = mConn.getReader()) {
			mDict = aReader.getMappings();
		}
		catch (IndexException e) {
			throw new RuntimeException(e);
		}

		// With no bindings the body is used as is, variables included.
		if (theBinding.size() == 0) {
			mBodyTerms.addAll(theQueryClause.getBody());
		}
		else {
			theBinding.forEach(c -> {
				// A binding carries either a value or only a dictionary ID; an ID with no value
				// leaves the variable unbound.
				Value aValue = c.value != null ? c.value : mDict.getValue(c.valueID);
				if (aValue != null) {
					mSub.put(TermFactory.variable(c.name), OrtizTermFactory.constant(ReasoningUtils.convertToValue(aValue)));
				}
			});

			// Applying the binding here lets later equality checks against substituted clause
			// bodies find these atoms.
			for (Term aTerm : theQueryClause.getBody()) {
				mBodyTerms.add(aTerm.apply(mSub));
			}
		}
		LOGGER.debug("query {}\nsub {}\n", theQueryClause, mSub);
	}

	private MutableProof getProofNode(final Clause theClause, final Axiom theConstraint) {
		Map<Term, MutableProof> parents = Maps.newHashMap();
		MutableProof root = getProofNode(theClause, mSub, mBodyTerms, parents);
		// A constraint turns the root into a VIOLATED node that shows the constraint axiom.
		if (theConstraint != null) {
			root.setType(ProofType.VIOLATED);
			root.setExpression(theConstraint);
		}

		// Entries left in parents are body atoms that no processed clause head matched; their
		// waiting nodes go directly under the root so they still appear.
		if (!parents.isEmpty()) {
			LOGGER.debug("Unresolved terms: {}", parents.keySet());
			for (MutableProof aNode : parents.values()) {
				addChild(root, aNode);
			}
		}
		return root;
	}

	/**
	 * A node without an expression is only a grouping, so its children are spliced into the parent
	 * instead.
	 */
	private void addChild(final MutableProof aParent, final MutableProof aNode) {
		if (aNode.getExpression() != null) {
			aParent.addChild(aNode);
		}
		else {
			aParent.addChildren(aNode.getMutableChildren());
		}
	}

	/**
	 * Returns the proof node for a clause under a substitution. An inferred clause adds no node of
	 * its own: it returns its main premise's node, while the side premise's node is linked through
	 * theParents. A leaf clause yields an INFERRED node for its instantiated head.
	 */
	private MutableProof getProofNode(final Clause theClause, final Substitution theSub, final List<Term> theBodyTerms, Map<Term, MutableProof> theParents) {
		MutableProof aNode = null;
		if (theClause instanceof InferredClause) {
			InferredClause aInferredClause = (InferredClause) theClause;
			Clause aMain = aInferredClause.mainPremise();
			Clause aSide = aInferredClause.sidePremise();

			// A premise resolved against itself needs no new substitution, so the clause is
			// explained once with the current one.
			if (aMain.equals(aSide)) {
				aNode = getProofNode(aMain, theSub, theBodyTerms, theParents);
			}
			else {
				LOGGER.debug("clause {}", theClause);
				LOGGER.debug("sub {}", theSub);
				LOGGER.debug("side {}", aSide);
				// The side substitution comes first because computeMainSubstitution takes bindings
				// for atoms that unify with the side head from it.
				Substitution aSideSub = computeSideSubstitution(aInferredClause, theSub);
				LOGGER.debug("sub {}", aSideSub);
				LOGGER.debug("main {}", aMain);
				Substitution aMainSub = computeMainSubstitution(aInferredClause, theSub, aSideSub);
				LOGGER.debug("sub {}\n", aMainSub);

				// Main is explained before side: main's body atoms missing from the query body are
				// registered in theParents, and the side's head must find that entry to attach
				// beneath it. In reverse order the side node would stay unattached, which is also
				// why the side call's result is unused.
				aNode = getProofNode(aMain, aMainSub, theBodyTerms, theParents);
				getProofNode(aSide, aSideSub, theBodyTerms, theParents);
			}
		}
		else {
			// A leaf clause's instantiated head is the fact this node proves.
			Term aHead = theClause.getHead().apply(theSub);

			// Null for heads that are neither class nor property assertions.
			Axiom aExpression = getExpression(aHead, theSub);
			aNode = new MutableProof(aExpression, ProofType.INFERRED);
			addNodeForOriginal(theClause, aNode);
			addNodeForBodyAtoms(theClause, theSub, aNode, theBodyTerms, theParents);
			// If an earlier clause waits on exactly this head atom, this node becomes its premise.
			MutableProof aParent = theParents.remove(aHead);
			if (aParent != null) {
				addChild(aParent, aNode);
			}
		}
		return aNode;
	}

	/**
	 * Follows the chain of ObjectClause wrappers to the first axiom and adds it as an ASSERTED
	 * child; a chain that ends in anything else adds nothing.
	 */
	private void addNodeForOriginal(Clause theClause, MutableProof theNode) {
		Object aOriginal = theClause;
		while (aOriginal instanceof ObjectClause) {
			aOriginal = ((ObjectClause) aOriginal).original();
			if (aOriginal instanceof com.clarkparsia.pellet.api.term.axiom.Axiom) {
				com.clarkparsia.pellet.api.term.axiom.Axiom aOriginalAxiom = (com.clarkparsia.pellet.api.term.axiom.Axiom) aOriginal;
				theNode.addChild(new MutableProof(ReasoningUtils.convertToExpression(aOriginalAxiom), ProofType.ASSERTED));
				break;
			}
		}
	}

	/**
	 * Adds children for each body atom of a leaf clause that the query body contains, and
	 * registers every other atom in theParents so a later premise can supply it.
	 */
	private void addNodeForBodyAtoms(final Clause theClause, final Substitution theSub, final MutableProof theNode, final List<Term> theBodyTerms, final Map<Term, MutableProof> theParents) {
		for (Term aBodyTerm : theClause.getBody()) {
			Term aTerm = aBodyTerm.apply(theSub);
			// remove takes out one equal atom, so each query atom is credited to one clause; a
			// duplicate in another clause falls through to theParents.
			boolean inQueryBody = theBodyTerms.remove(aTerm);
			if (inQueryBody) {
				// A property whose name plus _VIEW is known to the rewriter is a recursive view,
				// explained by paths through the index.
				String aViewName = aTerm.getName() + "_VIEW";
				if (aTerm.getType() == TermType.PROPERTY_ASSERTION && mPropertyPathRewriter.canRewrite(aViewName)) {
					try {
						// The predicate term itself converts to the property IRI.
						Resource aStartNode = (Resource) createValue(aTerm.getArgument(0), theSub);
						IRI p = (IRI) createValue(aTerm, theSub);
						Value aEndNode = createValue(aTerm.getArgument(1), theSub);

						PropertyPathRewriter.PropertyPath aPropertyPath = mPropertyPathRewriter.rewrite(Values.iri(aViewName));

						// Fresh plan variables stand for the path's two ends; their names are used
						// later to read each edge's endpoint IDs from the solutions.
						PlanVarInfo.Builder aVarInfoBuilder = PlanVarInfo.builder();
						Variable aStartVar = aVarInfoBuilder.getNewVariable();
						Variable aEndVar = aVarInfoBuilder.getNewVariable();
						PropertyPathPlanNode aNode = (PropertyPathPlanNode) RecursiveReasoningUtils.convertPropertyPath(aPropertyPath,
						                                                                                                aStartVar, aEndVar,
						                                                                                                null,
						                                                                                                QueryDataset.Scope.All,
						                                                                                                aVarInfoBuilder,
						                                                                                                mDict,
						                                                                                                new LongHashSet());

						ExecutionContext theExecutionCxt = ExecutionContext.create(ConnectableIndex.of(mConn), Plan.create(aNode, QueryDataset.ALL_LOCAL, aVarInfoBuilder.build()));
						// Both ends are fixed to the atom's constants and no length limit is set,
						// so the finder only looks for routes between them.
						Pathfinder aPathfinder = new Pathfinder(theExecutionCxt, aNode.getPath(),
						                                        aStartVar, Expressions.constant(aStartNode, mDict.getID(aStartNode)),
						                                        aEndVar, Expressions.constant(aEndNode, mDict.getID(aEndNode)),
						                                        Integer.MAX_VALUE,
						                                        null,
						                                        QueryDataset.ALL_LOCAL,
						                                        QueryDataset.Scope.All);


						Collection<Clause> aClauses = mPropertyPathRewriter.getClauses(aViewName);
						// The view's transitivity rule whose head is the view itself, or null when
						// there is none.
						Clause aTransitivityClause = Iterables.tryFind(aClauses, c -> RecursiveReasoningUtils.isTransitive(c) && c.getHead().getName().equals(aViewName)).orNull();

						MutableProof aPathInference = null;
						// Each shortest path becomes one alternative derivation of the atom.
						for (List<Solution> aPath : aPathfinder.findShortestPath()) {
							MutableProof aNewPathInference = new MutableProof(getExpression(aStartNode, p, aEndNode), ProofType.INFERRED);
							// A single-edge path needs no transitivity step, so only longer paths
							// cite that rule.
							if (aPath.size() > 1 && aTransitivityClause != null) {
								addNodeForOriginal(aTransitivityClause, aNewPathInference);
							}

							for (Solution aEdge : aPath) {
								long aStartID = aEdge.get(aStartVar.getName());
								long aEndID = aEdge.get(aEndVar.getName());
								boolean isAsserted;
								// An edge counts as asserted when the triple is stored in local
								// contexts; a fresh reader is opened for each edge and closed
								// after the lookup.
								try (IndexReader aEdgeReader = mConn.getReader()) {
									isAsserted = Indexes.ask(aEdgeReader, aStartID, mDict.getID(p), aEndID, QuadContexts.LOCAL);
								}
								MutableProof aEdgeInference = new MutableProof(getExpression((Resource) mDict.getValue(aStartID), p, mDict.getValue(aEndID)), isAsserted ? ProofType.ASSERTED : ProofType.INFERRED);
								aNewPathInference.addChild(aEdgeInference);
								if (!isAsserted) {
									// An inferred edge is explained by the first non-transitive
									// view clause whose body can be satisfied with the edge's
									// endpoints.
									for (Clause aClause : aClauses) {
										if (aClause != aTransitivityClause) {
											Substitution aSub = new Substitution();
											// The head's first and second arguments are bound to
											// the edge's start and end values as individual
											// constants; both casts require those arguments to be
											// variables.
											aSub.put((com.clarkparsia.blackout.Variable) aClause.getHead().getArgument(0), TermFactory.constant(mDict.getValue(aStartID).toString(), TermType.INDIVIDUAL));
											aSub.put((com.clarkparsia.blackout.Variable) aClause.getHead().getArgument(1), TermFactory.constant(mDict.getValue(aEndID).toString(), TermType.INDIVIDUAL));

											// A query with no head arguments only tests whether
											// the instantiated body has a solution.
											Clause aQueryClause = QueryBuilder.newQuery().headArgs().body(aClause.getBody().stream().map(t -> t.apply(aSub)).collect(Collectors.toList())).build();
											try (SolutionIterator<?> i = BlackoutEvalUtils.executeQueryClause(aQueryClause, ContextSets.LOCAL, mReasoningConn, ImmutableSet.of(aClause))) {
												// no match for this clause, try the next one
												if (!i.hasNext()) {
													continue;
												}
												addNodeForOriginal(aClause, aEdgeInference);
												Solution soln = i.next();
												// The substitution is rebuilt from the first
												// solution alone, so each edge shows one derivation.
												aSub.clear();
												soln.forEach(c -> aSub.put(TermFactory.variable(c.name), OrtizTermFactory.constant(ReasoningUtils.convertToValue(mDict.getValue(c.valueID)))));

												List<Term> aQueryBody = new ArrayList<Term>();
												for (Term aQueryTerm : aQueryClause.getBody()) {
													aQueryBody.add(aQueryTerm.apply(aSub));
												}

												// A fresh parents map keeps this sub-proof's
												// unresolved atoms out of the outer tree; they are
												// dropped.
												MutableProof proof = getProofNode(aQueryClause, aSub, aQueryBody, Maps.newHashMap());
												if (proof.getExpression() == null || !proof.getExpression().iterator().hasNext()) {
													for (MutableProof child : proof.getMutableChildren()) {
														aEdgeInference.addChild(child);
													}
												}
												else {
													aEdgeInference.addChild(proof);
												}
											}
											// Reached only after a matching clause, ending the
											// search so each edge gets one explanation.
											break;
										}
									}
								}
							}

							// The first path is attached to the node and each later path becomes
							// the alternate of the one before, e.g. three paths give node to P1,
							// P1 alternate P2, P2 alternate P3.
							if (aPathInference == null) {
								theNode.addChild(aNewPathInference);
							}
							else {
								aPathInference.setAlternate(aNewPathInference);
							}
							aPathInference = aNewPathInference;
						}
						return;
					}
					catch (IndexException e) {
						throw new RuntimeException(e);
					}
				}
				else {
					// Other atoms matched in the query body are leaves taken as asserted; atoms of
					// other types give no expression and no node.
					Axiom aChildExpression = getExpression(aTerm, theSub);
					if (aChildExpression != null) {
						theNode.addChild(new MutableProof(aChildExpression, ProofType.ASSERTED));
					}
				}
			}
			else {
				// Not in the query body, so another premise must derive this atom; the node waits
				// under it until a clause with this head attaches, and a later waiter for the same
				// atom replaces this one.
				theParents.put(aTerm, theNode);
			}
		}
	}

	/**
	 * Binds the main premise's variables: body atoms that unify with the side head take values
	 * through the side substitution, the others through the first parent body atom they unify
	 * with; atoms matching neither add nothing. E.g. main body atom q(?x), side head q(?u) and
	 * side substitution {?u to a} give {?x to ?u}, then ?x to a.
	 */
	private Substitution computeMainSubstitution(final InferredClause theParentClause, final Substitution theParentSub, final Substitution theSideSub) {
		Clause aMain = theParentClause.mainPremise();
		Term aSideTerm = theParentClause.sidePremise().getHead();

		Substitution aMainSub = new Substitution();
		for (Term aMainTerm : aMain.getBody()) {
			Substitution aNewSub = mostGeneralUnifier(aMainTerm, aSideTerm);
			if (aNewSub != null) {
				aMainSub.putAll(composeSubstitution(aMainTerm.getVariables(), aNewSub, theSideSub));
			}
			else {
				for (Term aParentTerm : theParentClause.getBody()) {
					aNewSub = mostGeneralUnifier(aMainTerm, aParentTerm);
					if (aNewSub != null) {
						aMainSub.putAll(composeSubstitution(aMainTerm.getVariables(), aNewSub, theParentSub));
						break;
					}
				}
			}
		}

		return aMainSub;
	}

	/**
	 * Matches each side body atom to the first still unused parent body atom it unifies with,
	 * consuming that atom so two side atoms can't share it, then composes the merged unifier with
	 * the parent substitution over the side's variables.
	 */
	private Substitution computeSideSubstitution(final InferredClause theParentClause, final Substitution theParentSub) {
		Clause aSide = theParentClause.sidePremise();
		Substitution aChildSub = new Substitution();

		List<Term> aParentTerms = Lists.newArrayList(theParentClause.getBody());
		for (Term aChildTerm : aSide.getBody()) {
			// Bindings found so far are applied so that shared variables must agree across atoms.
			aChildTerm = aChildTerm.apply(aChildSub);
			for (Iterator<Term> i = aParentTerms.iterator(); i.hasNext();) {
				Term aParentTerm = i.next();

				Substitution aNewSub = mostGeneralUnifier(aChildTerm, aParentTerm);
				if (aNewSub != null) {
					i.remove();
					aChildSub.putAll(aNewSub);
					break;
				}
			}
		}

		return composeSubstitution(aSide.getVariables(), aChildSub, theParentSub);
	}

	/**
	 * Resolves theSub1 one step through theSub2, e.g. {?x to ?y} with {?y to a, ?z to b} over
	 * variables {?x, ?z} gives {?x to a, ?z to b}. Variables in theVars that theSub1 does not bind
	 * take theSub2's value directly, and theSub1 entries outside theVars are kept too.
	 */
	private Substitution composeSubstitution(final Iterable<com.clarkparsia.blackout.Variable> theVars, final Substitution theSub1, final Substitution theSub2) {
		Set<com.clarkparsia.blackout.Variable> aVars = Sets.newHashSet(theVars);
		Substitution aFinalSub = new Substitution();
		for (Map.Entry<com.clarkparsia.blackout.Variable, Term> aEntry : theSub1.entrySet()) {
			com.clarkparsia.blackout.Variable aVar = aEntry.getKey();
			aVars.remove(aVar);
			Term aValue = aEntry.getValue();
			if (aValue instanceof com.clarkparsia.blackout.Variable && theSub2.containsKey(aValue)) {
				aValue = theSub2.get(aValue);
			}
			aFinalSub.put(aVar, aValue);
		}
		for (com.clarkparsia.blackout.Variable aVar : aVars) {
			aFinalSub.put(aVar, theSub2.get(aVar));
		}

		return aFinalSub;
	}

	/**
	 * Turns an assertion atom into a one-statement axiom: a class atom gives its argument rdf:type
	 * the class, and a property atom gives its first argument, the property, and its second
	 * argument. Other atom types give null.
	 */
	private Axiom getExpression(final Term theTerm, Substitution theSubstitution) {
		Resource s;
		IRI p;
		Value o;
		if (theTerm.getType() == TermType.CLASS_ASSERTION) {
			s = (Resource) createValue(theTerm.getArgument(0), theSubstitution);
			p = RDF.TYPE;
			o = createValue(theTerm, theSubstitution);
		}
		else if(theTerm.getType() == TermType.PROPERTY_ASSERTION) {
			s = (Resource) createValue(theTerm.getArgument(0), theSubstitution);
			p = (IRI) createValue(theTerm, theSubstitution);
			o = createValue(theTerm.getArgument(1), theSubstitution);
		}
		else {
			return null;
		}
		return getExpression(s, p, o);
  }

	private Axiom getExpression(final Resource s,final IRI p,final Value o) {
		return Axioms.fromStatements(Values.statement(s, p, o));
	}

	private Value createValue(Term theTerm, Substitution theSubstitution) {
		// Variables are resolved through the substitution first; other terms are converted
		// directly.
		if (theTerm.getType() == TermType.VARIABLE) {
			theTerm = theSubstitution.get(theTerm);
		}

		// An unbound variable gives a blank node rather than null, so an expression can still be
		// built.
		if (theTerm == null) {
			return Values.bnode("?" + System.identityHashCode(theTerm));
		}

	  return BlackoutEvalUtils.createValue(theTerm);
  }

	/**
	 * Renders the inferred-clause tree as indented text for debug logging: one tab per depth, the
	 * wrapped original on one line, then the clause, followed by the main and side premises one
	 * level deeper.
	 */
	private static String derivationTree(final Clause clause, int level, String title) {
		StringBuilder result = new StringBuilder();
		for (int i =0; i < level; i++) {
			result.append("\t");
		}

		Object object = null;
		if (clause instanceof ObjectClause) {
			object = ((ObjectClause) clause).original();
		}
		result.append(title);
		if (object != null) {
			result.append("Original: ").append(object.toString().replace('\n', ' '));
			result.append("\n");
			for (int i =0; i < level; i++) {
				result.append("\t");
			}
		}
		result.append("Clause: ").append(clause.toString());
		result.append("\n");

		if (clause instanceof InferredClause) {
			level++;
			result.append(derivationTree(((InferredClause) clause).mainPremise(), level, "Main:"));
			result.append(derivationTree(((InferredClause) clause).sidePremise(), level, "Side: "));
		}

		return result.toString();
	}

  /**
   * Returns the bindings for term1's variables that make it equal to term2, or null when none
   * exist; bindings for term2's variables are gathered separately and discarded. E.g. p(?x, a)
   * against p(b, ?y) yields {?x to b}.
   */
  public static Substitution mostGeneralUnifier(final Term term1, final Term term2) {
    Substitution result = new Substitution();
    Substitution reverse = new Substitution();

    if (mostGeneralUnifier(term1, term2, result, reverse)) {
      return result;
    }
    else {
      return null;
    }
  }

  /**
   * Attempts to unifiy a term with another term
   *
   * @param term1       a term
   * @param term2       another term
   * @param substitution the substitution map to properly unify the terms.
   * @param reverse    the reverse map of the substitution map.
   * @return true if the unification is successful; false otherwise.
   */
  private static boolean mostGeneralUnifier(Term term1, Term term2, final Substitution substitution, final Substitution reverse) {
    // Earlier bindings, e.g. from a previous argument, are applied first so a repeated variable in
    // term1 must unify consistently.
    term1 = term1.apply(substitution);

    if (term1.equals(term2)) {
      return true;
    }

    // Compound terms unify only with the same name and arity, argument by argument, with all
    // arguments sharing the same maps.
    if (term1 instanceof FunctionalTerm && term2 instanceof FunctionalTerm) {
      if (term1.getArity() == term2.getArity() && ((FunctionalTerm) term1).getName().equals(((FunctionalTerm) term2).getName())) {
        for (int index = 0; index < term1.getArity(); index++) {
          if (!mostGeneralUnifier(term1.getArgument(index), term2.getArgument(index), substitution, reverse)) {
            return false;
          }
        }

        return true;
      }
      else {
        return false;
      }
    }

    // From here on at least one side must be a variable; for example two different constants never
    // unify.
    if (!(term1 instanceof com.clarkparsia.blackout.Variable) && !(term2 instanceof com.clarkparsia.blackout.Variable)) {
      return false;
    }

    if (term1 instanceof com.clarkparsia.blackout.Variable) {
      com.clarkparsia.blackout.Variable variable1 = (com.clarkparsia.blackout.Variable) term1;
      // Occurs check: binding ?x to a term that contains ?x would need an infinite term.
      if (contains(term2, variable1)) {
        return false;
      }
      else {
        extendSubstitution(substitution, variable1, term2);
      }
    }

    // When both terms are variables each map gets a binding, term1's in substitution and term2's
    // in reverse.
    if (term2 instanceof com.clarkparsia.blackout.Variable) {
      com.clarkparsia.blackout.Variable variable2 = (com.clarkparsia.blackout.Variable) term2;
      if (contains(term1, variable2)) {
        return false;
      }
      else {
        extendSubstitution(reverse, variable2, term1);
      }
    }

    return true;
  }

  /**
   * Refuses to rebind a variable: Preconditions.checkState throws IllegalStateException when it is
   * already mapped.
   */
  public static void extendSubstitution(Substitution substitution, com.clarkparsia.blackout.Variable variable, Term term) {
    Preconditions.checkState(!substitution.containsKey(variable));
    substitution.put(variable, term);
  }


  /**
   * Checks whether the given term occurs anywhere inside the parent term.
   */
  private static final boolean contains(final Term parent, final Term term) {
    // Recurses through the arguments from last to first; a term with no arguments matches only by
    // equality.
    if (parent.equals(term)) {
      return true;
    }

    for (int index = parent.getArguments().size() - 1; index >= 0; index--) {
      if (contains(parent.getArgument(index), term)) {
        return true;
      }
    }

    return false;
  }
}

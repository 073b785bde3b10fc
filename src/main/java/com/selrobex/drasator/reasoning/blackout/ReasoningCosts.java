/*
 * Estimates the result count (cardinality) and execution cost of reasoning plan nodes so the
 * planner can compare plans. estimate dispatches on the node's reasoning operator type to one
 * estimator per kind. Each estimator sets the node's cardinality and then its cost, always as
 * defaultReasoningOverhead() times that cardinality. Estimators draw on the reasoner's knowledge
 * base (entity counts and, once classification has run, the class hierarchy), on index
 * triple-pattern statistics, and on the costing context's distinct subject and object counts. When
 * a pattern is not recognised, the node falls back to its argument's cardinality and cost.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.kb.ReasoningTask;
import com.clarkparsia.pellet.api.term.impl.entity.NamedClassImpl;
import com.clarkparsia.pellet.hierarchy.HierarchyNode;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ReasoningOperatorType;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.SingletonNode;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.reasoning.ConnectableReasonerConnection;
import com.drasator.stark.IRI;
import com.drasator.stark.OWL;
import com.drasator.stark.Value;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.RDFS;

import java.util.Collection;
import java.util.function.Function;

public final class ReasoningCosts {

	public static void estimate(ReasoningPlanNode theNode,
	                            Costs.CostingContext theContext) {
		switch (theNode.getReasoningOpType()) {
			case TBox:
				estimateSchemaNode(theNode, theContext);
				break;
			case TOP:
				estimateTop(theNode, theContext);
				break;
			case Hybrid_Property:
				estimatePropertyNode(theNode, theContext);
				break;
			case Hybrid_Type:
			case Hybrid_Type_Direct:
				estimateTypeNode(theNode, theContext);
				break;
			case SameAs:
				// If the argument is not a singleton, execution falls through into the
				// Canonicalize/Expand/Pellet group and uses defaultEstimate. Only the singleton
				// case breaks out early.
				if (PlanNodes.nodeOrScopeUnwrapped(theNode.getArg()) instanceof SingletonNode) {
					// estimate from the owl:sameAs statistics when the argument is a singleton
					IndexReader aReader = theContext.getReader();
					Cardinality aCardinality = aReader.getStatistics()
					                                  .getTriplePatternStatistics()
					                                  .estimate(aReader, Expressions.variable(1), Expressions.constant(OWL.SAMEAS, aReader.getMappings().getID(OWL.SAMEAS)), Expressions.variable(2), QuadContexts.LOCAL, theContext.getExecutionContext());
					theNode.setCardinality(aCardinality);
					// The cost covers this node only; the argument's cost is not added here,
					// unlike in defaultEstimate.
					theNode.setCost(defaultReasoningOverhead() * aCardinality.value());

					break;
				}
			case Canonicalize:
			case Expand:
			case Pellet:
				defaultEstimate(theNode);
				break;
			default:
				break;
		}
	}

	/**
	 * Estimate the cardinality and cost of a TBox node.
	 *
	 * @param theNode the operator node
	 * @param theContext the costing context
	 */
	private static void estimateSchemaNode(ReasoningPlanNode theNode,
	                                       Costs.CostingContext theContext) {

		// NaN marks "no pattern recognised". The check after the branches sends such nodes to
		// defaultEstimate, so every branch that knows an estimate must assign a number.
		double aCardinality = Double.NaN;

		Accuracy aAccuracy = Accuracy.POSSIBLY_OFF;

		KnowledgeBase aKb = getKB(theContext);

		// Terms are read as subject, predicate and object at indexes 0, 1 and 2. Only a constant
		// predicate allows a schema-specific estimate.
		if (theNode.getTerms().get(1).isConstant()) {

			// The cast assumes a constant predicate always holds an IRI.
			IRI aPredicate = (IRI) theNode.getTerms().get(1).getValue().value();
			if (aPredicate.equals(RDF.TYPE)) {
				if (theNode.getTerms().get(2).isConstant()) {
					Value aObject = theNode.getTerms().get(2).getValue().value();
					if (aObject.equals(OWL.CLASS)) {
						aCardinality = aKb.getClasses().size();
						aAccuracy = Accuracy.ACCURATE;
					}
					else if (aObject.equals(OWL.NAMED_INDIVIDUAL)) {
						// The number of distinct subjects in the data stands in for the individual
						// count. The accuracy stays POSSIBLY_OFF.
						aCardinality = theContext.getDistinctSubjects();
					}
					else if (aObject.equals(OWL.OBJECTPROPERTY)) {
						aCardinality = aKb.getObjectProperties().size();
						aAccuracy = Accuracy.ACCURATE;
					}
					else if (aObject.equals(OWL.DATATYPEPROPERTY)) {
						aCardinality = aKb.getDataProperties().size();
						aAccuracy = Accuracy.ACCURATE;
					}
					else if (aObject.equals(OWL.ANNOTATIONPROPERTY)) {
						aCardinality = aKb.getAnnotationProperties().size();
						aAccuracy = Accuracy.ACCURATE;
					}
					else if (aObject.toString().endsWith("Property")) {
						// This is whole-number division of property counts, the same as for
						// domain/range below. For example, 7 object and 4 data properties give
						// (7+4)/2 = 5, not 5.5.
						aCardinality = (aKb.getObjectProperties().size() + aKb.getDataProperties().size()) / 2;
					}
				}
			}
			else if (aPredicate.equals(RDFS.SUBCLASSOF)) {
				QueryTerm aSub = theNode.getTerms().get(0);
				QueryTerm aSuper = theNode.getTerms().get(2);
				if (aSub.isConstant()) {
					if (aSuper.isConstant()) {
						// With both ends fixed, the answer is exactly one match or none, so it is
						// counted as 1 and marked ACCURATE.
						aCardinality = 1.0;
						aAccuracy = Accuracy.ACCURATE;
					}
					else {
						aCardinality = estimateHierarchy(aKb, (Constant) aSub, c -> aKb.getClassHierarchy().get(new NamedClassImpl(c.getValue().value().toString())), HierarchyNode::getSupers, RDFS.SUBCLASSOF, theContext);
					}
				}
				else {
					if (aSuper.isConstant()) {
						aCardinality = estimateHierarchy(aKb, (Constant) aSuper, c -> aKb.getClassHierarchy().get(new NamedClassImpl(c.getValue().value().toString())), HierarchyNode::getSubs, RDFS.SUBCLASSOF, theContext);
					}
					else {
						// With both ends open, each class is counted once (its reflexive subclass
						// match) plus twice the statistics estimate for stored subClassOf triples.
						aCardinality = aKb.getClasses().size() + 2*estimateBasedOnStatistics(theContext, aSub, aSuper, RDFS.SUBCLASSOF);
					}
				}
			}
			else if (aPredicate.equals(RDFS.SUBPROPERTYOF)) {
				QueryTerm aSub = theNode.getTerms().get(0);
				QueryTerm aSuper = theNode.getTerms().get(2);
				if (aSub.isConstant() && aSuper.isConstant()) {
					aCardinality = 1;
					aAccuracy = Accuracy.ACCURATE;
				}
				else if (!aSub.isVariable() && !aSuper.isVariable()) {
					aCardinality = aKb.getObjectProperties().size() + aKb.getDataProperties().size() + 2*estimateBasedOnStatistics(theContext, aSub, aSuper, RDFS.SUBPROPERTYOF);
				}
				else {
					aCardinality = estimateBasedOnStatistics(theContext, aSub, aSuper, RDFS.SUBPROPERTYOF);
				}
			}
			else if (aPredicate.equals(RDFS.DOMAIN) || aPredicate.equals(RDFS.RANGE)){
				aCardinality = (aKb.getObjectProperties().size() + aKb.getDataProperties().size()) / 2;
			}
		}

		// If no branch assigned an estimate, the argument's figures are reused.
		if (Double.isNaN(aCardinality)) {
			defaultEstimate(theNode);
		}
		else {
			theNode.setCardinality(Cardinality.of(aCardinality, aAccuracy));
			theNode.setCost(defaultReasoningOverhead() * aCardinality);
		}
	}

	private static double estimateHierarchy(KnowledgeBase theKb,
	                                        Constant theEntity,
	                                        Function<Constant, HierarchyNode<?>> theGetNode,
	                                        Function<HierarchyNode, Collection<HierarchyNode>> theRelated,
	                                        IRI thePredicate,
	                                        Costs.CostingContext theContext) {
		// Classification must be done before the hierarchy can be read. Otherwise the estimate
		// comes from stored triple statistics.
		if (theKb.isPerformed(ReasoningTask.CLASSIFICATION)) {
			HierarchyNode<?> aNode = theGetNode.apply(theEntity);
			// An entity absent from the hierarchy counts as one result. Otherwise the result is
			// twice the related nodes, e.g. 3 superclasses give 6.
			return (aNode == null) ? 1 : 2*theRelated.apply(aNode).size();
		}
		else {
			// This estimates the pattern with the given entity in subject position and a variable
			// object, then doubles it.
			return 2*estimateBasedOnStatistics(theContext, theEntity, Expressions.variable(42), thePredicate);
		}
	}

	private static double estimateBasedOnStatistics(Costs.CostingContext theContext,
	                                                QueryTerm theSub,
	                                                QueryTerm theSuper,
	                                                IRI thePredicate) {
		IndexReader aReader = theContext.getReader();
		Cardinality aCardinality = aReader.getStatistics()
		                  .getTriplePatternStatistics()
		                  .estimate(aReader, theSub, Expressions.constant(thePredicate, aReader.getMappings().getID(thePredicate)), theSuper,
		                            QuadContexts.LOCAL, theContext.getExecutionContext());
		return aCardinality.value();
	}

	private static KnowledgeBase getKB(Costs.CostingContext theContext) {
		// This requires the connection to expose a ConnectableReasonerConnection whose reasoner
		// connection is a BlackoutConnection. Any other type fails the cast with
		// ClassCastException.
		return ((BlackoutConnection) theContext.getConnection()
		                         .as(ConnectableReasonerConnection.class)
		                         .get()
		                         .getReasonerConnection()
		                         ).getKB();
	}

	private static void estimateTop(ReasoningPlanNode theNode, Costs.CostingContext theContext) {
		// The estimate is one row per distinct subject, marked POSSIBLY_OFF.
		theNode.setCardinality(Cardinality.of(theContext.getDistinctSubjects(), Accuracy.POSSIBLY_OFF));
		theNode.setCost(defaultReasoningOverhead() * theNode.getCardinality().value());
	}

	/**
	 * Estimate the cardinality and cost of a property node.
	 *
	 * @param theNode the operator node
	 * @param theContext the costing context
	 */
	private static void estimatePropertyNode(ReasoningPlanNode theNode,
	                                         Costs.CostingContext theContext) {
		final QueryTerm aSubjectTerm = theNode.getTerms().get(0);
		final QueryTerm aPredicateTerm = theNode.getTerms().get(1);
		final QueryTerm aObjectTerm = theNode.getTerms().get(2);
		final PlanNode aArg = theNode.getArg();

		double aCardinality;

		final IndexReader aReader = theContext.getReader();

		// When the argument does not bind the predicate variable, any object or data property may
		// match. The pattern estimate is then multiplied by their count, e.g. 20 properties times
		// an estimate of 50 gives 1000.
		if (!aArg.getAssuredVars().contains(aPredicateTerm.getName())) {
			KnowledgeBase aKb = getKB(theContext);
			int aPossiblePredicates = aKb.getObjectProperties().size() + aKb.getDataProperties().size();
			aCardinality = aPossiblePredicates * aReader.getStatistics()
			                                            .getTriplePatternStatistics()
			                                            .estimate(aReader, aSubjectTerm, aPredicateTerm, aObjectTerm,
			                                                      QuadContexts.LOCAL, theContext.getExecutionContext())
			                                            .value();
		}
		else {
			// Starts from the cardinality already stored on this node, so that value must be set
			// before this estimator runs.
			final double aPropCount = theNode.getCardinality().value();
			final int aOutDegree = 5, aInDegree = 5;
			if (aSubjectTerm.isConstant() && aObjectTerm.isConstant()) {
				aCardinality = aPropCount;
			} else if (aSubjectTerm.isConstant() && aObjectTerm.isVariable()) {
				aCardinality = aPropCount * aOutDegree;
			} else if (aSubjectTerm.isVariable() && aObjectTerm.isConstant()) {
				aCardinality = aPropCount * aInDegree;
			} else {
				// With both ends open, each property count is scaled by both fixed degrees, e.g.
				// 100 gives 100*5*5 = 2500.
				aCardinality = aPropCount * aInDegree * aOutDegree;
			}
		}

		theNode.setCardinality(Cardinality.of(aCardinality, Accuracy.PROBABLY_OFF));
		theNode.setCost(defaultReasoningOverhead() * theNode.getCardinality().value());
	}

	/**
	 * Estimate the cardinality and cost of a type node.
	 *
	 * @param theNode the operator node
	 * @param theContext the costing context
	 */
	private static void estimateTypeNode(ReasoningPlanNode theNode,
	                                     Costs.CostingContext theContext) {

		// The cast binds before the division, so this is integer division. For example, 12,345
		// subjects give 123, and fewer than 100 subjects give 0.
		final int aInstancesPerType = (int) theContext.getDistinctSubjects() / 100;

		// Hybrid_Type assumes 2 types per instance, and Hybrid_Type_Direct assumes 1.5.
		final double aTypesPerInstance = (theNode.getReasoningOpType() == ReasoningOperatorType.Hybrid_Type) ? 2 : 1.5;

		double aCardinality;

		QueryTerm aInstanceTerm = theNode.getTerms().get(0);
		QueryTerm aTypeTerm = theNode.getTerms().get(1);

		// A term counts as bound if it is a constant or a variable the argument guarantees to
		// bind.
		boolean aInstanceBound = aInstanceTerm.isConstant() || theNode.getArg().getAssuredVars().contains(aInstanceTerm.getName());
		boolean aTypeBound = aTypeTerm.isConstant() || theNode.getArg().getAssuredVars().contains(aTypeTerm.getName());

		if (!aInstanceBound && !aTypeBound) {
			// Nothing is bound, so every subject and half of the objects are treated as instances.
			// For example, 1000 subjects and 400 objects under Hybrid_Type give 2*(1000+200) =
			// 2400.
			aCardinality = aTypesPerInstance * (theContext.getDistinctSubjects() + (theContext.getDistinctObjects() / 2));
		}
		else if (!aInstanceBound) {
			if (aTypeTerm.isConstant()) {
				aCardinality = aInstancesPerType;
			}
			else {
				// A type variable bound by the argument yields instancesPerType rows for each
				// argument row.
				aCardinality = aInstancesPerType * theNode.getArg().getCardinality().value();
			}
		}
		else if (!aTypeBound) {
			if (aInstanceTerm.isConstant()) {
				aCardinality = aTypesPerInstance;
			}
			else {
				aCardinality = aTypesPerInstance * theNode.getArg().getCardinality().value();
			}
		}
		else {
			if (aInstanceTerm.isConstant() && aTypeTerm.isConstant()) {
				aCardinality = 1;
			}
			else if (aInstanceTerm.isVariable() && aTypeTerm.isConstant()) {
				aCardinality = aInstancesPerType;
			}
			else if (aInstanceTerm.isConstant() && aTypeTerm.isVariable()) {
				aCardinality = aTypesPerInstance;
			}
			else {
				// Both terms are bound and at least one is a variable bound by the argument. The
				// node acts as a filter, so the argument's cardinality is kept.
				aCardinality = theNode.getArg().getCardinality().value();
			}
		}

		theNode.setCardinality(Cardinality.of(aCardinality, Accuracy.POSSIBLY_OFF));
		theNode.setCost(defaultReasoningOverhead() * theNode.getCardinality().value());
	}

	private static void defaultEstimate(ReasoningPlanNode theNode) {
		// The argument's cardinality passes through unchanged, and this node's overhead is added
		// to the argument's cost. For example, an argument cost of 10 and cardinality of 50 give
		// 10 + 2*50 = 110.
		theNode.setCardinality(theNode.getArg().getCardinality());
		theNode.setCost(theNode.getArg().getCost() + defaultReasoningOverhead() * theNode.getCardinality().value());
	}

	/**
	 * This is the multiplier applied per result row in every estimator above.
	 */
	private static double defaultReasoningOverhead() {
		return 2;
	}
}

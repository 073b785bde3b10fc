/*
 * Computes, for each plan node, a map from variable index to a constraint that describes which
 * terms the variable can take, and simplifies those constraints with a small boolean algebra. Leaf
 * constraints are term maps (a template or constant a term must match, or a template it must not
 * match) and the UNCONSTRAINED and UNSATISFIABLE singletons. AND and OR combine them, and the and
 * and or factories pass every new composite through Reduce, which flattens, prunes and detects
 * conflicts with pairwise canBindSameTerm checks. gatherVariableConstraints walks the plan with a
 * visitor, storing each node's map in a shared PlanVariableConstraints after its children. It
 * combines children with OR at unions and with AND at inner joins and scopes, and
 * variableConstraintsOf starts that walk from an empty table.
 */
package com.selrobex.drasator.virtual.opt;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.ProjectionElement;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.virtual.vega.ClassOrder;
import com.selrobex.drasator.virtual.vega.ConstraintServiceQuery;
import com.selrobex.drasator.virtual.vega.FieldConstraints;
import com.selrobex.drasator.virtual.vega.FieldRef;
import com.selrobex.drasator.virtual.vega.mapping.ConstantTermMap;
import com.selrobex.drasator.virtual.vega.mapping.R2RMLUtils;
import com.selrobex.drasator.virtual.vega.mapping.TemplateTermMap;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.drasator.stark.Value;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.type.AbstractSqlType;
import org.apache.calcite.sql.type.SqlTypeName;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Represents a static abstraction for the legal values of a SPARQL variable based on the
 * plan locations that bind it.
 *
 * Constraints are propagated up the plan tree from the binding locations and can be used to
 * detect plan branches whose variables cannot bind the same terms.
 */
public interface VariableConstraint extends ClassOrder{
	
	/** Checks whether a term satisfying this constraint can also satisfy the other constraint.
	 */
	default boolean canBindSameTerm(VariableConstraint other) {
		
		// Impl ordinals rank the types: when this type ranks after the other, the question goes to
		// the other so the lower-ranked type's override decides. A lower-ranked or equally ranked
		// caller with no override answers true. Example: a TERM_MAP asked about an AND defers, so
		// the AND checks each of its conjuncts.
		if (order().compareTo(other.order()) > 0) {
			return other.canBindSameTerm(this);
		} else {
			return true;
		}
		
	}
	
	/**
	 * Among the types here only UnsatisfiableVariableConstraint overrides this to false, and
	 * Unconstrained relies on it to answer canBindSameTerm.
	 */
	default boolean satisfiable() {
		return true;
	}
	
	/** enum which imposes an order for binary operations on different constraint types of variable constraints.
	 */
	enum Impl {
		/**
		 * Declaration order matters: canBindSameTerm compares these ordinals, so moving a constant
		 * changes which type decides a mixed pair.
		 */
		AND,
		OR,
		UNCONSTRAINED,
		UNSATISFIABLE,
		NEG_TERM_MAP,
		TERM_MAP;
		
	}
	
	/**
	 * Rank of this constraint kind, read by the default canBindSameTerm to choose the deciding
	 * side.
	 */
	Impl order();
	
	/**
	 * Rewrites composite constraints into a simpler form; the overload taking VariableConstraint
	 * dispatches on the runtime type to the AND and OR overloads.
	 */
	class Reduce {
		static VariableConstraint reduce(AndVariableConstraint and) {
			// An empty conjunction constrains nothing, so it reduces to UNCONSTRAINED.
			if (and.mConstraints.size() == 0) {
				return VariableConstraint.Unconstrained.UNCONSTRAINED;
			} else if (and.mConstraints.size() == 1) {
				// A single conjunct is returned as it is, without being reduced itself.
				return Iterables.getLast(and.mConstraints);
			} else {
	
				// Test every combination of constraints to see if they are conflicting. if so, return UNSATISFIABLE.
				if (and.mConstraints.stream().anyMatch(c -> c instanceof UnsatisfiableVariableConstraint)) {
					return UnsatisfiableVariableConstraint.UNSATISFIABLE;
				}
				// The cartesian product of the list with itself yields every ordered pair, each
				// constraint against itself included, so one incompatible pair makes the whole
				// conjunction UNSATISFIABLE, for example two term maps whose compareTo rejects
				// each other.
				List<VariableConstraint> constraintsArray =  Lists.newArrayList(and.mConstraints);
				if(Lists.cartesianProduct(constraintsArray, constraintsArray).stream().anyMatch(list -> !list.get(0).canBindSameTerm(list.get(1)))){
					return UnsatisfiableVariableConstraint.UNSATISFIABLE;
				}
	
				// Then reduce each constraint and drop the unconstrained ones
				Set<VariableConstraint> constraints = and.mConstraints.stream()
						.map(Reduce::reduce)
						.filter(Functional.negate(Unconstrained.class::isInstance))
						.collect(Collectors.toSet());
	
				// Remove the disjuncts of an OR constraint which cannot bind the same term as all the other
				// constraints of the conjunction.
				Set<VariableConstraint> reducedAgainstOr = constraints.stream()
						.map((c) -> {
							// Each OR keeps only the disjuncts that every other remaining conjunct
							// can bind with; the pruned OR is not reduced here, so it may be empty
							// or hold one member until the next pass.
							if (c instanceof OrVariableConstraint) {
								Set<VariableConstraint> newDisjunction =
										((OrVariableConstraint) c)
												.mConstraints.stream()
												.filter(disjunct -> constraints.stream()
														.filter( c2 -> c2 != c)
														.allMatch((c2) -> c2.canBindSameTerm(disjunct)))
												.collect(Collectors.toSet());
								return (VariableConstraint) new OrVariableConstraint(newDisjunction);
							} else {
								return c;
							}
						}).collect(Collectors.toSet());
	
				// when we remove disjuncts, we may need to reduce the AND constraints again
				if (!reducedAgainstOr.equals(and.mConstraints)) {
					// A changed set, whether from dropped UNCONSTRAINED members, reduced children
					// or pruned disjuncts, goes through the whole reduction again, which also
					// repeats the pairwise conflict check.
					return reduce(new AndVariableConstraint(reducedAgainstOr));
				} else {
					// With nothing changed the original object is returned, so a caller may get
					// back the same instance it passed in.
					return and;
				}
			}
		}
	
		static VariableConstraint reduce(OrVariableConstraint or) {
			Set<VariableConstraint> constraints = new HashSet<>();

			for (VariableConstraint c : or.mConstraints) {
				c = reduce(c);
				// Children are reduced first; a child that collapses to UNCONSTRAINED makes the
				// whole OR unconstrained, and the remaining disjuncts are not examined.
				if (c instanceof Unconstrained) {
					return c;
				} else if (c instanceof UnsatisfiableVariableConstraint) {
					// an unsatisfiable disjunct contributes nothing to the disjunction
					continue;
				} else if (c instanceof OrVariableConstraint) {
					// flatten nested disjunctions
					constraints.addAll(((OrVariableConstraint) c).mConstraints);
				} else {
					constraints.add(c);
				}
			}

			// Example: or(UNSATISFIABLE, UNSATISFIABLE) skips every disjunct and yields
			// UNSATISFIABLE; an OR left with one disjunct is replaced by that disjunct.
			if (constraints.size() == 0) {
				return UnsatisfiableVariableConstraint.UNSATISFIABLE;
			} else if (constraints.size() == 1) {
				return Iterables.getLast(constraints);
			} else {
				return new OrVariableConstraint(constraints);
			}
		}
	
		/**
		 * Leaf constraints have nothing to simplify and are returned unchanged.
		 */
		static VariableConstraint reduce(VariableConstraint c) {
           if (c instanceof AndVariableConstraint) {
				return reduce((AndVariableConstraint) c);
			} else if (c instanceof OrVariableConstraint) {
				return reduce((OrVariableConstraint) c);
			} else {
				return c;
			}
		}
	}
	
	/**
	 * Marker type shared by AND and OR; it declares no members of its own.
	 */
	interface CompositeConstraint extends VariableConstraint {
	
	}
	
	/**
	 * Duplicate arguments collapse in the HashSet before reduction; a call with no arguments
	 * yields UNCONSTRAINED.
	 */
	static VariableConstraint and(VariableConstraint... constraints) {
		return Reduce.reduce(new AndVariableConstraint(Sets.newHashSet(constraints)));
	}
	
	/**
	 * A call with no arguments yields UNSATISFIABLE, because an OR without disjuncts reduces to
	 * it.
	 */
	static VariableConstraint or(VariableConstraint... constraints) {
		return Reduce.reduce(new OrVariableConstraint(Sets.newHashSet(constraints)));
	}
	
	/**
	 * Constraint that any term satisfies.
	 */
    class Unconstrained implements VariableConstraint {
		/**
		 * Shared instance used as the default for missing variables; hashCode depends only on the
		 * class, so every instance hashes alike.
		 */
		public static final Unconstrained UNCONSTRAINED = new Unconstrained();
	
		@Override
		public boolean canBindSameTerm(VariableConstraint other) {
			// Any satisfiable constraint is compatible with no restriction, so only UNSATISFIABLE
			// gives false here.
			return other.satisfiable();
		}
	
		@Override
		public Impl order() {
			return Impl.UNCONSTRAINED;
		}

		@Override
		public String toString() {
			return "UNCONSTRAINED";
		}
	
		@Override
		public int hashCode() {return Objects.hash(getClass());}

		@Override
		public boolean equals(Object obj) {
			return hashCode() == obj.hashCode();
		}
	}
	
	/**
	 * Constraint that no term satisfies.
	 */
	class UnsatisfiableVariableConstraint implements VariableConstraint {
		/**
		 * The constructor is private, so this is the only instance and equals compares by
		 * identity.
		 */
		static final UnsatisfiableVariableConstraint UNSATISFIABLE = new UnsatisfiableVariableConstraint();
	
		private UnsatisfiableVariableConstraint() {
		
		}
	
		@Override
		public boolean canBindSameTerm(VariableConstraint other) {
			// No term satisfies it, so it conflicts with every constraint, UNCONSTRAINED and
			// itself included.
			return false;
		}
	
		@Override
		public boolean satisfiable() {
			return false;
		}
	
		@Override
		public Impl order() {
			return Impl.UNSATISFIABLE;
		}
	
		@Override
		public String toString() {
			return "UNSATISFIABLE";
		}
	
		@Override
		public int hashCode() {
			return Objects.hash(getClass());
		}
	
		@Override
		public boolean equals(Object obj) {
			return obj == this;
		}
	}
	
	/**
	 * A disjunction of constraints.
	 */
	class OrVariableConstraint implements VariableConstraint, CompositeConstraint {
		/**
		 * Disjuncts, stored as given; Reduce reads this set directly.
		 */
		final Set<VariableConstraint> mConstraints;

		OrVariableConstraint(Set<VariableConstraint> theConstraints) {
			mConstraints = theConstraints;
		}

		@Override
		public boolean canBindSameTerm(VariableConstraint other) {
			if (other == this) {
				return true;
			}

			// A disjunction is compatible when at least one disjunct is; an empty disjunction is
			// compatible only with itself.
			return mConstraints.stream().anyMatch(other::canBindSameTerm);
		}

		@Override
		public Impl order() {
			return Impl.OR;
		}

		@Override
		public String toString() {
			return "(" + Joiner.on(" || ").join(mConstraints) + ")";
		}

		@Override
		public int hashCode() {
			return Objects.hash(getClass(), mConstraints);
		}

		@Override
		public boolean equals(Object obj) {
			return hashCode() == obj.hashCode();
		}
	}

	/**
	 * A conjunction of constraints.
	 */
	class AndVariableConstraint implements VariableConstraint, CompositeConstraint {
		/**
		 * Conjuncts, stored as given; Reduce reads this set directly.
		 */
		private final Set<VariableConstraint> mConstraints;
	
		AndVariableConstraint(Set<VariableConstraint> constraints) {
			mConstraints = constraints;
		}
	
		@Override
		public boolean canBindSameTerm(VariableConstraint other) {
			if (other == this) {
				return true;
			}
			
			// Every conjunct must be compatible with the other constraint; an empty conjunction
			// accepts anything, since allMatch over no elements is true.
			return mConstraints.stream().allMatch(other::canBindSameTerm);
			
		}
	
		@Override
		public Impl order() {
			return Impl.AND;
		}
	
		@Override
		public String toString() {
			return "(" + Joiner.on(" && ").join(mConstraints) + ")";
		}
	
	
		@Override
		public int hashCode() {
			return Objects.hash(getClass(), mConstraints);
		}
	
		@Override
		public boolean equals(Object obj) {
			return hashCode() == obj.hashCode();
		}
	}
	
	/**
	 * Constraint that a term has the formation prescribed by a term map.
	 */
	class TermMapVariableConstraint implements VariableConstraint {
		private final TermMap mTermMap;

		public TermMapVariableConstraint(TermMap theTermMap) {
			mTermMap = theTermMap;
		}

		@Override
		public boolean canBindSameTerm(VariableConstraint other) {
			if (other == this) {
				return true;
			} else if (other instanceof TermMapVariableConstraint) {
				// Two term maps are compared by the other map's compareTo against this one with a
				// fresh FieldConstraints.Builder, and its boolean is the answer.
				return
						((TermMapVariableConstraint) other)
								.mTermMap
								.compareTo(Optional.empty(), mTermMap, new FieldConstraints.Builder());
			} else {
				// Against AND, OR, UNCONSTRAINED or UNSATISFIABLE the lower-ranked side decides;
				// against a negative template the negative side decides, which makes that pair
				// symmetric.
				return VariableConstraint.super.canBindSameTerm(other);
			}
		}

		@Override
		public Impl order() {
			return Impl.TERM_MAP;
		}

		@Override
		public String toString() {
			return mTermMap.toString();
		}

		/*
		Hashing of template term maps uses only the static string segments of the template,
		equality of two template term maps uses the structural comparison of the term maps.
		 */

		@Override
		public int hashCode() {

			if (mTermMap instanceof TemplateTermMap) {
				return Objects.hash(getClass(),
						((TemplateTermMap) mTermMap).getTemplate().getStringSegments());
			} else {
				return Objects.hash(getClass(), mTermMap);
			}
		}

		@Override
		public boolean equals(Object obj) {

			if (! (obj instanceof TermMapVariableConstraint)) {
				return false;
			}

			TermMapVariableConstraint other = (TermMapVariableConstraint) obj;

			// Two templates count as equal when compareTo accepts them, not by object equality;
			// any pair that is not two templates falls back to the maps' own equals.
			if (mTermMap instanceof TemplateTermMap && other.mTermMap instanceof TemplateTermMap) {

				return mTermMap
						.compareTo(Optional.empty(), other.mTermMap,
								new FieldConstraints.Builder());
			} else {
				return mTermMap.equals(other.mTermMap);
			}
		}

		/**
		 * Builds an IRI template term map used only for comparison: every field name resolves to
		 * FieldRef(0, 0) of a non-nullable VARCHAR type with an empty type string. Example: the
		 * string a/{}/b becomes a/{PLACEHOLDER}/b, so an unnamed slot gets a field name.
		 */
		public static TemplateTermMap newTemplateTermMap(String templateString) {
			RelDataType testType = new AbstractSqlType(SqlTypeName.VARCHAR, false, Collections.emptyList()) {
				@Override
				protected void generateTypeString(StringBuilder sb, boolean withDetail) {
				}
			};

			return new TemplateTermMap(
					templateString.replaceAll("\\{}", "{PLACEHOLDER}"), // replace empty substitutions with a named placeholder
					fieldName -> new FieldRef(0, 0, testType),
					R2RMLUtils.RR.IRI,
					true, false);
		}

		public static TermMapVariableConstraint createFromTemplateString(String templateString) {
			return new TermMapVariableConstraint(newTemplateTermMap(templateString));
		}

		/**
		 * Wraps one fixed value; how it matches templates is left to the term maps' compareTo.
		 */
		public static TermMapVariableConstraint createFromConstant(Value theConstant) {
			return new TermMapVariableConstraint(new ConstantTermMap(theConstant));
		}
	}
	


/**
 * Constraint that a term has a different formation than a prescribed template.
 */
    class NegativeTermMapVariableConstraint implements VariableConstraint {
	/**
	 * Only template maps are accepted here, unlike the positive constraint, which takes any term
	 * map.
	 */
	private final TemplateTermMap mTermMap;

    NegativeTermMapVariableConstraint(TemplateTermMap theTermMap) {
        mTermMap = theTermMap;
    }

    @Override
    public boolean canBindSameTerm(VariableConstraint other) {
        if (other == this) {
            return true;
        } else if (other instanceof TermMapVariableConstraint) {
            // The negation of the positive test: a term map is compatible with NOT(t) when
            // compareTo reports that it does not match t.
            return
                    !( (TermMapVariableConstraint) other)
                            .mTermMap
                            .compareTo(Optional.empty(), mTermMap, new FieldConstraints.Builder());
        } else {
            // Two negative templates share a rank and so are always treated as compatible; against
            // AND, OR, UNCONSTRAINED or UNSATISFIABLE the lower-ranked side decides.
            return VariableConstraint.super.canBindSameTerm(other);
        }
    }

    @Override
    public Impl order() {
        return Impl.NEG_TERM_MAP;
    }

    @Override
    public String toString() {
        return String.format("NOT(%s)", mTermMap.toString());
    }

    @Override
    public int hashCode() {
        return 0xbf ^ Objects.hash(getClass(), mTermMap);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof NegativeTermMapVariableConstraint)) {
            return false;
        }
        // Unlike the positive constraint, equality here uses the template map's own equals rather
        // than compareTo.
        return mTermMap.equals(((NegativeTermMapVariableConstraint) obj).mTermMap);
    }

    public static NegativeTermMapVariableConstraint createFromTemplateString(String templateString) {
        return new NegativeTermMapVariableConstraint(TermMapVariableConstraint.newTemplateTermMap(templateString));
    }
}

    /**
     * Memo table for the plan walk: one map per visited node from variable index to constraint,
     * and a node's key being present is what marks it visited.
     */
    class PlanVariableConstraints {
		Map<PlanNode, Map<Integer, VariableConstraint>> mConstraints = new HashMap<>();

		public Map<Integer, VariableConstraint> constraints(PlanNode n) {
			// An unvisited node reads as an empty map, and constraint treats a missing variable as
			// UNCONSTRAINED.
			return mConstraints.getOrDefault(n, Collections.emptyMap());
		}

		public VariableConstraint constraint(PlanNode n, Integer v) {
			return constraints(n).getOrDefault(v, Unconstrained.UNCONSTRAINED);
		}

		public boolean isEmpty() {
			// True when nothing has been recorded or every recorded node has no variables.
			return mConstraints.isEmpty() || mConstraints.entrySet().stream().allMatch(e -> e.getValue().isEmpty());
		}

		@Override
		public String toString() {
			return mConstraints.toString();
		}
	}
	
	/**
	 * Fills the table for theNode after the children it depends on; a node already present is
	 * skipped, so a shared subtree is computed once. theLocalSubjectConstraint is passed down
	 * unchanged and read only at scan nodes.
	 */
	static void gatherVariableConstraints(PlanNode theNode, PlanVariableConstraints theConstraints, VariableConstraint theLocalSubjectConstraint) {
	
		if (theConstraints.mConstraints.containsKey(theNode)) {
			return;
		}
	
		theNode.accept(new BasePlanNodeVisitor() {
			@Override
			protected void defaultVisit(PlanNode theNode) {
				// Fallback for node kinds without their own rule: every variable the node mentions
				// becomes UNCONSTRAINED, overwriting any entry the node already had.
				theConstraints.mConstraints.put(theNode,
						(theNode.getAllVars().stream().map(v -> Pair.create(v, (VariableConstraint) Unconstrained.UNCONSTRAINED)).collect(Pair.toMap())));
			}
	
			@Override
			public void visit(ServicePlanNode theNode) {
				if (theConstraints.mConstraints.containsKey(theNode)) {
					return;
				} else {
					ServiceQuery serviceQuery = theNode.getQuery();
					if (serviceQuery instanceof ConstraintServiceQuery) {
						// A constraint-aware service query supplies its own per-variable map,
						// which is stored directly.
						theConstraints.mConstraints.put(theNode, ((ConstraintServiceQuery) serviceQuery).getVarConstraints());
					} else {
						defaultVisit(theNode);
					}
				}
	
			}
	
			@Override
			public void visit(UnionPlanNode theNode) {
				if (theConstraints.mConstraints.containsKey(theNode)) {
					return;
				}
	
				// Children are gathered first so that their maps exist when the union merges them.
				theNode.getChildNodes().forEach(n -> gatherVariableConstraints(n, theConstraints, theLocalSubjectConstraint));
	
				ImmutableSet<Integer> assured = theNode.getAssuredVars();
	
				// Child maps are merged pairwise, and a variable in two children is combined with
				// or(). Example: x bound to template T1 in one branch and T2 in the other becomes
				// or(T1, T2) when x is assured; otherwise both sides are UNCONSTRAINED and the OR
				// reduces to UNCONSTRAINED. A union without children gets an empty map.
				theConstraints.mConstraints.put(theNode,
						theNode.getChildNodes().stream()
								.map(theConstraints::constraints)
								.map(m ->
										m.entrySet().stream()
												// variables not assured by the union are unconstrained
												.collect(Collectors.toMap(Map.Entry::getKey, e -> assured.contains(e.getKey()) ? e.getValue() : Unconstrained.UNCONSTRAINED))
								)
								.reduce((a, b) ->
												Stream.concat(a.entrySet().stream(), b.entrySet().stream())
														.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (first, second) -> or(first, second)))
								).orElseGet(HashMap::new));
			}
	
			@Override
			public void visitJoin(JoinPlanNode theNode) {
				if (theConstraints.mConstraints.containsKey(theNode)) {
					return;
				}
	
	
				gatherVariableConstraints(theNode.getLeft(), theConstraints, theLocalSubjectConstraint);
				gatherVariableConstraints(theNode.getRight(), theConstraints, theLocalSubjectConstraint);
	
				// Example: x constrained to T1 on the left and T2 on the right becomes and(T1,
				// T2), which reduces to UNSATISFIABLE when the two term maps cannot bind the same
				// term; a variable on one side only keeps that side's constraint.
				if (!theNode.isOuter()) {
					// the constraints of both sides are combined by conjunction
					theConstraints.mConstraints.put(theNode,
							Stream.of(theNode.getLeft(), theNode.getRight())
									.map(theConstraints::constraints)
									.reduce((a, b) ->
											(Stream.concat(a.entrySet().stream(), b.entrySet().stream())
													.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (first, second) -> and(first, second)))
											)).orElseGet(HashMap::new));
				} else {
					// RIGHT has only optional bindings, cannot assure anything other than
					// those from LEFT (the mandatory side).
	
					Map<Integer, VariableConstraint> outerJoinConstraints =
							theConstraints.constraints(theNode.getLeft())
									.entrySet()
									.stream()
									.collect(Collectors.toMap(
											e -> e.getKey(),
											e -> e.getValue()
									));
	
					// Variables that only the optional side has become UNCONSTRAINED; a variable
					// on both sides keeps the left constraint, and the right one is ignored.
					Sets.difference(theNode.getRight().getAllVars(), theNode.getLeft().getAllVars())
							.stream().forEach(v -> outerJoinConstraints.put(v, Unconstrained.UNCONSTRAINED));
	
					theConstraints.mConstraints.put(theNode, outerJoinConstraints);
				}
			}
	
			@Override
			public void visit(ScopeNode theNode) {
				if (theConstraints.mConstraints.containsKey(theNode)) {
					return;
				}
	
	
				// Every node in the scope is gathered first, and their maps are then combined like
				// an inner join, with and() for shared variables.
				theNode.getAllNodes().forEach(n -> gatherVariableConstraints(n, theConstraints, theLocalSubjectConstraint));
	
				theConstraints.mConstraints.put(theNode,
						theNode.getAllNodes().stream()
								.map(theConstraints::constraints)
								.reduce((a, b) -> (Stream.concat(a.entrySet().stream(), b.entrySet().stream()).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (first, second) -> and(first, second))))).orElseGet(HashMap::new));
			}
	
			@Override
			public void visit(ScanNode theNode) {
				defaultVisit(theNode);
	
				if (theNode.getSubject().isVariable()) {
					// The subject variable's entry from defaultVisit is replaced by
					// theLocalSubjectConstraint; the other variables of the scan stay
					// UNCONSTRAINED.
					theConstraints.mConstraints.get(theNode).put(theNode.getSubject().getName(), theLocalSubjectConstraint);
				}
			}
	
			@Override
			public void visit(ProjectionPlanNode theNode) {
				if (theConstraints.mConstraints.containsKey(theNode)) {
					return;
				}
	
				gatherVariableConstraints(theNode.getArg(), theConstraints, theLocalSubjectConstraint);
	
				// A multiplexed projection loses all constraints: each of its variables becomes
				// UNCONSTRAINED.
				if (theNode.getProjection().isMultiplexed()) {
					defaultVisit(theNode);
					return;
				}
	
				// Only the last projection is inspected, and only identity elements, whose source
				// is the variable of the same target index, keep their argument constraint.
				// Renamed or computed targets drop out of the map, so constraint reports them as
				// UNCONSTRAINED.
				Set<Integer> varsToPreserveConstraints =
						Streams.stream(Iterables.getLast(theNode.getProjection()))
								.filter(el -> el.getProjectionSource().equals(Expressions.variable(el.getProjectionTarget())))
								.map(ProjectionElement::getProjectionTarget).collect(Collectors.toSet());
	
				// Maps.filterKeys gives a live filtered view over the argument's map rather than a
				// copy.
				theConstraints.mConstraints.put(theNode,
						Maps.filterKeys(theConstraints.constraints(theNode.getArg()), varsToPreserveConstraints::contains)
				);
			}
		});
	}
	
	/** Map of variable indices to constraint objects.
	 */
	static Map<Integer, VariableConstraint> variableConstraintsOf(PlanNode theNode) {
	
		// A fresh table on each call, so nothing carries over between calls; the root starts with
		// an UNCONSTRAINED subject constraint, which leaves scan subjects unrestricted.
		PlanVariableConstraints variableConstraints = new PlanVariableConstraints();
	
		gatherVariableConstraints(theNode, variableConstraints, Unconstrained.UNCONSTRAINED);
	
		return variableConstraints.constraints(theNode);
	}
}

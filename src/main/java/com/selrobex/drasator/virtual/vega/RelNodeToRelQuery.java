/*
 * Flattens a Calcite relational tree into one ConjunctiveQuery. Scans, and any operator the walk
 * does not absorb, become opaque inputs. Filter and inner-join conditions become field
 * constraints, and non-trivial projections become named projection expressions. Each visit handles
 * its child before itself, so the index maps always describe the row produced by the node just
 * visited, and later conditions are resolved against them. Inner joins run a second instance over
 * the right side and merge its state with shifted indexes, and wrap drives one walk on a fresh
 * instance before calling buildQuery.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Pair;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.virtual.vega.calcite.NameSensitiveProjectRemoveRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelShuttle;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.core.TableFunctionScan;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.logical.LogicalAggregate;
import org.apache.calcite.rel.logical.LogicalCalc;
import org.apache.calcite.rel.logical.LogicalCorrelate;
import org.apache.calcite.rel.logical.LogicalExchange;
import org.apache.calcite.rel.logical.LogicalFilter;
import org.apache.calcite.rel.logical.LogicalIntersect;
import org.apache.calcite.rel.logical.LogicalJoin;
import org.apache.calcite.rel.logical.LogicalMatch;
import org.apache.calcite.rel.logical.LogicalMinus;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.logical.LogicalSort;
import org.apache.calcite.rel.logical.LogicalTableModify;
import org.apache.calcite.rel.logical.LogicalUnion;
import org.apache.calcite.rel.logical.LogicalValues;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.sql.validate.SqlNameMatcher;
import org.apache.calcite.sql.validate.SqlNameMatchers;
import org.apache.calcite.util.Util;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableMap;

/**
 * Every visit returns null; results are read from the accumulated state through buildQuery and the
 * getters, so an instance serves a single tree.
 */
public class RelNodeToRelQuery implements RelShuttle {

	private final RelBuilderContext mRelBldCtx;
	private final RexBuilder mRexBld;
	/**
	 * Opaque relations in the order they were met; a FieldRef's input number is a position in this
	 * list.
	 */
	private final List<RelNode> inputs = new ArrayList<>();
	private final FieldConstraints.Builder fieldConstraints = new FieldConstraints.Builder();
	/**
	 * Maps a column position in the current row to the input field it reads; positions absent here
	 * are looked up in indexToExpr.
	 */
	private Map<Integer, FieldRef> indexToFieldRef = new HashMap<>();
	/**
	 * Maps a current-row position to a computed expression that has already been rewritten in
	 * FieldRef terms.
	 */
	private Map<Integer, RexNode> indexToExpr = new HashMap<>();
	/**
	 * A null value marks a name seen on more than one column, which resolveField then treats as
	 * not found.
	 */
	private Map<String, FieldRef> nameToFieldRef = new HashMap<>();
	/**
	 * Computed columns in the order added; a FieldRef with input -1 names one of them by its
	 * position here.
	 */
	private List<Pair<RexNode, String>> projExprs = new ArrayList<>();
	/**
	 * Total field count of the inputs added so far, used to place a new input's columns after the
	 * earlier ones in the row.
	 */
	private int mInputOffset = 0;

	public RelNodeToRelQuery(final RelBuilderContext theRelBldCtx) {
		mRelBldCtx = theRelBldCtx;
		mRexBld = theRelBldCtx.mRelBuilder.getRexBuilder();
	}

	/**
	 * @return the ConjunctiveQuery represented by the RelNodes read so far
	 */
	public ConjunctiveQuery buildQuery() {
		// Constraints are built from the builder on each call, and the query starts with an empty
		// RelQueryVarInfo, so no variable bindings or assured variables exist yet.
		return new ConjunctiveQuery(mRelBldCtx, inputs, fieldConstraints.build(), projExprs, new RelQueryVarInfo());
	}

	/**
	 * @return the map of index to FieldRef defined by this builder
	 */
	public Map<Integer, FieldRef> getIndexToFieldRef() {
		// Copied, so later visits do not change a map already handed out.
		return ImmutableMap.copyOf(indexToFieldRef);
	}

	/**
	 * @return the ordered list of project expressions defined by this builder
	 */
	public List<Pair<RexNode, String>> getProjExprs() {
		return ImmutableList.copyOf(projExprs);
	}

	private RelNode addAsInput(RelNode r) {
    // Example: after an input with 3 fields the offset is 3, so a second input's 2 fields take row
    // positions 3 and 4 with input number 1, because inputs.size() is read before the add.
    r.getRowType().getFieldList().forEach(f -> {
      FieldRef fr = FieldRef.of(inputs.size(), f);
      indexToFieldRef.put(f.getIndex() + mInputOffset, fr);
      // Once a name maps to null it stays null, because containsKey remains true for every later
      // repeat.
      if (nameToFieldRef.containsKey(f.getName())) {
        nameToFieldRef.put(f.getName(), null);
      } else {
        nameToFieldRef.put(f.getName(), fr);
      }
    });
    inputs.add(r);
    mInputOffset += r.getRowType().getFieldCount();
    return null;
	}

	public FieldRef resolveField(String fieldName) {
		return resolveField(Collections.singletonList(fieldName));
	}

	public FieldRef resolveField(List<String> qualifiedFieldName) {
		// Only the last part of a qualified name is matched, so a qualifier does not disambiguate.
		String fieldName = Util.last(qualifiedFieldName);
		FieldRef fr = nameToFieldRef.get(fieldName);

    // Also reached when the exact name is ambiguous; the scan then takes the first key in HashMap
    // order that matches ignoring case, which can be that same ambiguous key and so yield null
    // again.
    if (fr == null && !mRelBldCtx.getConfig().getParserConfig().caseSensitive()) {
      SqlNameMatcher nameMatcher = SqlNameMatchers.withCaseSensitive(false);
      fr = nameToFieldRef.keySet().stream()
		      .filter(entry -> nameMatcher.matches(entry, fieldName))
		      .findFirst()
		      .map(nameToFieldRef::get)
		      .orElse(null);
    }

		if (fr == null) {
			throw new IllegalArgumentException("field ["+ Joiner.on(".").join(qualifiedFieldName) +"] not found");
		}
		return fr;
	}

	private void addConstraint(RexNode constraint) {
		// Conversion to conjunctive normal form lets each top-level conjunct be recorded on its
		// own; returning from the lambda moves on to the next conjunct once an equality has been
		// absorbed.
		List<RexNode> conjuncts = RelOptUtil.conjunctions(RexUtil.toCnf(mRexBld, constraint));
		conjuncts.forEach(filterExpr -> {
			filterExpr = mRelBldCtx.simplify(filterExpr);
			if (filterExpr.isA(SqlKind.EQUALS)) {
				List<RexNode> operands = ((RexCall) filterExpr).getOperands();
				if (tryAddEqConstraint(operands.get(0), operands.get(1))) {
					return;
				}
			}
			// Anything not taken as an equality is stored with its row positions replaced; a
			// rejection by the builder throws IllegalStateException.
			Preconditions.checkState(fieldConstraints.addConstraint(mRelBldCtx, resolveInputs(filterExpr)));
		});
	}

  // Replace references to fields from input relations with FieldRef instances
  private RexNode resolveInputs(RexNode rexNode) {
    return rexNode.accept(new RexShuttle() {
      @Override
      public RexNode visitInputRef(RexInputRef inputRef) {
        // Row positions are replaced by the FieldRef or computed expression they stand for, so
        // stored constraints no longer depend on the row layout.
        return resolveInput(inputRef.getIndex());
      }
    });
  }

  private RexNode resolveInput(int index) {
    RexNode rexNode = indexToFieldRef.get(index);
    if (rexNode == null) {
      rexNode = indexToExpr.get(index);
      // A cast from VARCHAR to a VARCHAR of equal or greater precision is dropped, e.g.
      // VARCHAR(10) to VARCHAR(20), since the value passes through unchanged; narrowing casts are
      // kept.
      if (rexNode.getKind() == SqlKind.CAST) {
        RelDataType toType = rexNode.getType();
        RexCall call = (RexCall) rexNode;
        RexNode arg = call.getOperands().get(0);
        RelDataType fromType = arg.getType();
        if (fromType.getSqlTypeName() == SqlTypeName.VARCHAR &&
            toType.getSqlTypeName() == SqlTypeName.VARCHAR &&
            fromType.getPrecision() <= toType.getPrecision()) {
          rexNode = arg;
        }
      }
    }
    return rexNode;
  }

	/**
	 * Handles only field/literal equalities, in either order. Returning false tells the caller to
	 * keep the equality as a general constraint. Literal = literal and field = computed expression
	 * both return false. A contradiction with existing constraints throws DrasatorException.
	 */
	private boolean tryAddEqConstraint(RexNode op0, RexNode op1) {
		EnumSet<SqlKind> atomicTypes = EnumSet.of(SqlKind.INPUT_REF, SqlKind.LITERAL);
		if (!atomicTypes.contains(op0.getKind()) || !atomicTypes.contains(op1.getKind())) {
			return false;
		}

		// After resolution an operand may turn out to be a computed expression rather than a
		// FieldRef, and the checks below then send it to the general path by returning false.
		if (op0.getKind() == SqlKind.INPUT_REF) {
			op0 = Preconditions.checkNotNull(resolveInput(((RexInputRef) op0).getIndex()));
		}
		if (op1.getKind() == SqlKind.INPUT_REF) {
			op1 = Preconditions.checkNotNull(resolveInput(((RexInputRef) op1).getIndex()));
		}

    if (op0 instanceof FieldRef) {
      FieldRef op0FieldRef = (FieldRef) op0;
      if (op1 instanceof FieldRef) {
        if (!fieldConstraints.addFieldEquality(op0FieldRef, (FieldRef) op1)) {
          throw new DrasatorException("Constraint " + op0 + " = " + op1 + " is not compatible with existing constraints "
                  + fieldConstraints);
        }
      } else if (op1.getKind() == SqlKind.LITERAL) {
        if (!fieldConstraints.addConstantEquality(op0FieldRef, RexLiteralToValue.rexLiteralToValue((RexLiteral) op1))) {
          throw new DrasatorException("Constraint " + op0 + " = " + op1 + " is not compatible with existing constraints "
                  + fieldConstraints);
        }
      } else {
        return false;
      }
    } else if (op0.getKind() == SqlKind.LITERAL && op1 instanceof FieldRef) {
      if (!fieldConstraints.addConstantEquality((FieldRef) op1, RexLiteralToValue.rexLiteralToValue((RexLiteral) op0))) {
        throw new DrasatorException("Constraint " + op0 + " = " + op1 + " is not compatible with existing constraints "
                + fieldConstraints);
      }
    } else {
      return false;
    }
		return true;
	}

  /* (non-Javadoc)
   * @see org.apache.calcite.rel.RelShuttle#visit(org.apache.calcite.rel.logical.LogicalProject)
   */
  @Override
  public RelNode visit(LogicalProject project) {
    // Process project input
    project.getInput().accept(this);

    // Add project expressions
    if (NameSensitiveProjectRemoveRule.isTrivial(project)) {
			// A trivial projection leaves the row, the index maps and the names exactly as the
			// input left them.
			return null;
    }

    // Only names produced by this projection stay resolvable after it.
    nameToFieldRef.clear();

		project.getNamedProjects().forEach(namedProj -> {
			RexNode expr1 = namedProj.getKey();
			String name = namedProj.getValue();
      UnaryOperator<RexNode> transformer = this::resolveInputs;
			if (expr1 instanceof RexInputRef) {
				// An input reference is resolved here and its result is already in FieldRef terms,
				// so the transformer becomes the identity to avoid resolving it a second time.
				expr1 = Preconditions.checkNotNull(resolveInput(((RexInputRef) expr1).getIndex()));
        transformer = x -> x;
      }
			// A plain field passes through by name without a projection entry; anything else gets
			// a computed FieldRef with input -1 and its position in projExprs.
			if (expr1 instanceof FieldRef) {
				nameToFieldRef.put(name, (FieldRef) expr1);
      } else {
				FieldRef projField = new FieldRef(-1, projExprs.size(), expr1.getType());
        projExprs.add(Pair.create(transformer.apply(expr1), name));
				nameToFieldRef.put(name, projField);
      }
			
		});

		// Rebuild the index maps in terms of this projection's output; e.g. projects [$2, $0 + 1]
		// over {0: a, 1: b, 2: c} give indexToFieldRef {0: c} and indexToExpr {1: a + 1}.
		Map<Integer, FieldRef> newIndexToFieldRef = new HashMap<>();
		Map<Integer, RexNode> newIndexToExpr = new HashMap<>();
		for(int i = 0; i < project.getProjects().size(); i++) {
			RexNode expr = project.getProjects().get(i);
			if (expr.getKind() == SqlKind.INPUT_REF) {
				RexInputRef inputRef = (RexInputRef) expr;
				if (indexToFieldRef.containsKey(inputRef.getIndex())) {
					newIndexToFieldRef.put(i, indexToFieldRef.get(inputRef.getIndex()));
				} else {
        	newIndexToExpr.put(i, indexToExpr.get(inputRef.getIndex()));
				}
			} else {
				newIndexToExpr.put(i, resolveInputs(expr));
			}
		}
		indexToFieldRef = newIndexToFieldRef;
		indexToExpr = newIndexToExpr;

		return null;
	}

  /* (non-Javadoc)
   * @see org.apache.calcite.rel.RelShuttle#visit(org.apache.calcite.rel.logical.LogicalFilter)
   */
  @Override
  public RelNode visit(LogicalFilter filterNode) {
    // Process filter input
    filterNode.getInput().accept(this);

    // Add filter condition
    addConstraint(filterNode.getCondition());

    return null;
  }

  /* (non-Javadoc)
   * @see org.apache.calcite.rel.RelShuttle#visit(org.apache.calcite.rel.logical.LogicalJoin)
   */
  @Override
  public RelNode visit(LogicalJoin join) {
    // Only inner joins are flattened; every other join type stays whole as one opaque input.
    if (join.getJoinType() == JoinRelType.INNER) {
      // Process left input into this builder
      join.getLeft().accept(this);

      // Process right into new builder
      RelNodeToRelQuery rightCqBuilder = new RelNodeToRelQuery(mRelBldCtx);
      // A separate instance gives the right side its own input numbering, projection list and row
      // positions starting at zero, which are shifted while merging.
      join.getRight().accept(rightCqBuilder);

      // Add constraints from new builder to this builder. Computed column refs (input -1) are
      // offset by the left's projection count, as the right's projections are appended after it.
      int leftProjCount = projExprs.size();
      // Both shifts use the left's input count and projection count read now, before the right's
      // inputs and projections are appended below.
      UnaryOperator<FieldRef> adjustInputs = ConjunctiveQueries.incFieldRefInputBy(inputs.size()).andThen(fr -> fr.getInput() == -1 ?
              new FieldRef(-1, fr.getField() + leftProjCount, fr.getType()) : fr)::apply;
      fieldConstraints.merge(mRelBldCtx,
              rightCqBuilder.fieldConstraints.build().simpleMap(adjustInputs));

      // Add input references
      int rightInputOffset = 1 + Streams.concat(indexToFieldRef.keySet().stream(), indexToExpr.keySet().stream())
              .max(Comparator.naturalOrder()).get();
      // Right-side positions start one past the highest left position, e.g. a left row using
      // positions 0 to 3 puts the right's position 0 at 4; FieldRefs inside the right's
      // expressions are shifted as well.
      rightCqBuilder.indexToFieldRef.entrySet().stream()
              .map(Pair.fromMapEntry())
              .map(Pair.liftOverFirst(idx -> idx + rightInputOffset))
              .map(Pair.liftOverSecond(adjustInputs))
              .forEach(Pair.pairBiConsumer(indexToFieldRef::put));
      rightCqBuilder.indexToExpr.entrySet().stream()
              .map(Pair.fromMapEntry())
              .map(Pair.liftOverFirst(idx -> idx + rightInputOffset))
              .map(Pair.liftOverSecond(FieldRef.rexMapFieldRef(adjustInputs)))
              .forEach(Pair.pairBiConsumer(indexToExpr::put));
      // A name that is ambiguous on the right (null) stays ambiguous.
      rightCqBuilder.nameToFieldRef.entrySet().stream()
              .map(Pair.fromMapEntry())
              .map(Pair.liftOverSecond(fr -> fr == null ? null : adjustInputs.apply(fr)))
              .forEach(p -> nameToFieldRef.put(p.first, nameToFieldRef.containsKey(p.first) ? null : p.second));

      // Add project entries
      rightCqBuilder.projExprs.stream()
              .map(Pair.liftOverFirst(FieldRef.rexMapFieldRef(adjustInputs)))
              .forEach(projExprs::add);

      // Appended only after the merges so the counts captured above still describe the left side
      // alone.
      inputs.addAll(rightCqBuilder.inputs);

      // The join condition is added last because its row positions refer to the merged row built
      // above.
      mInputOffset += rightCqBuilder.mInputOffset;

      // Process join condition
      addConstraint(join.getCondition());

      return null;
    }
    return addAsInput(join);
  }

  /**
   * Scans, set operations, aggregates, sorts and the other node kinds below are kept whole as
   * opaque inputs, without looking inside.
   */
  @Override
  public RelNode visit(final TableScan scan) { return addAsInput(scan); }

  @Override
  public RelNode visit(final TableFunctionScan scan) { return addAsInput(scan); }

  @Override
  public RelNode visit(final LogicalValues values) {
    return addAsInput(values);
  }

  @Override
  public RelNode visit(final LogicalCorrelate correlate) {
    return addAsInput(correlate);
  }

  @Override
  public RelNode visit(final LogicalUnion union) {
    return addAsInput(union);
  }

  @Override
  public RelNode visit(final LogicalIntersect intersect) {
    return addAsInput(intersect);
  }

  @Override
  public RelNode visit(final LogicalMinus minus) {
    return addAsInput(minus);
  }

  @Override
  public RelNode visit(final LogicalAggregate aggregate) {
    return addAsInput(aggregate);
  }

  @Override
  public RelNode visit(final LogicalMatch match) {
    return addAsInput(match);
  }

  @Override
  public RelNode visit(final LogicalSort sort) {
    return addAsInput(sort);
  }

  @Override
  public RelNode visit(final LogicalExchange exchange) {
    return addAsInput(exchange);
  }

  @Override
  public RelNode visit(final LogicalTableModify modify) {
    return addAsInput(modify);
  }

  @Override
  public RelNode visit(final LogicalCalc calc) {
    return addAsInput(calc);
  }

  @Override
  public RelNode visit(final RelNode other) {
    // Fallback for any node kind without its own overload.
    return addAsInput(other);
  }

  public static RelQuery wrap(final RelBuilderContext theRelBldCtx, final RelNode rel) {
    // A fresh instance per call, since all state accumulates in the builder.
    RelNodeToRelQuery aRelNodeToRelQuery = new RelNodeToRelQuery(theRelBldCtx);
    rel.accept(aRelNodeToRelQuery);
    return aRelNodeToRelQuery.buildQuery();
  }

}

/*
 * Wraps a Calcite RelBuilder, its cluster and a SQL dialect, and offers the helpers that build,
 * type, simplify, union, join and optimize the relational plans held by RelQuery objects. The
 * constructor needs the framework config stored before the builder is made, because making it
 * creates the cluster lazily; the node factory then reuses that same cluster. The builder's node
 * stack is shared state: transformRelNode, appendField, project and addMinimalProjection push
 * nodes onto it and pop them. optimize may first trim the plan to its needed fields, then runs one
 * ordered HepPlanner pass and, unless the root is a sort, a second pass that moves sorts and
 * merges projections.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.drasator.plan.SimpleVarInfo;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.virtual.vega.calcite.Calcite;
import com.selrobex.drasator.virtual.vega.calcite.FastCastExecutor;
import com.selrobex.drasator.virtual.vega.calcite.ProjectSortTransposeRule;
import com.selrobex.drasator.virtual.vega.calcite.ReduceNullTestsAndBooleanCaseRule;
import com.selrobex.drasator.virtual.vega.calcite.RelNodeFactory;
import com.selrobex.drasator.virtual.vega.calcite.TableExpressionQuery;
import com.selrobex.drasator.virtual.vega.calcite.TableExpressionQueryNormalizeRule;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.SortedMap;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.calcite.config.CalciteConnectionConfigImpl;
import org.apache.calcite.config.CalciteConnectionProperty;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptPredicateList;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.plan.hep.HepPlanner;
import org.apache.calcite.plan.hep.HepProgramBuilder;
import org.apache.calcite.prepare.CalciteCatalogReader;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelShuttleImpl;
import org.apache.calcite.rel.logical.LogicalSort;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.rules.CoreRules;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;
import org.apache.calcite.rex.RexSimplify;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.tools.FrameworkConfig;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.util.NlsString;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;

public class RelBuilderContext {
	private static final Logger LOGGER = LoggerFactory.getLogger(RelBuilderContext.class);

	private final RelNodeFactory mRelNodeFactory;
	private final FrameworkConfig mFrameworkConfig;
	private final IRI mVgName;
	/**
	 * Public and shared by every helper here; each helper pops what it pushes, except appendField,
	 * which swaps the top node for a wider one and leaves it on the stack.
	 */
	public final RelBuilder mRelBuilder;
	/**
	 * May return null for a variable index, in which case getVarName falls back to a generated
	 * name.
	 */
	private final IntFunction<String> mVarNames;
	private final Function<String, Integer> mVarAllocator;
	private final VegaSqlDialect mDialect;
	/**
	 * A row type with no fields, so empty() yields a node with zero columns and no rows.
	 */
	private final RelDataType mEmptyRowType;
	private final BiFunction<RelBuilderContext, ConjunctiveQuery, RelQuery> mCqToSimpleRelQueryStrategy;
	private RelUnions.UnionStrategy mUnionStrategy;

	/**
	 * Created on first call to getCluster, which the constructor triggers, so findCommonType,
	 * simplifyPredicate and getTypeFactory can read the field directly.
	 */
	private RelOptCluster mCluster;

	public RelBuilderContext(FrameworkConfig theFrameworkConfig,
							 VegaSqlDialect theDialect,
							 BiFunction<RelBuilderContext, ConjunctiveQuery, RelQuery> cqToSimpleRelQueryStrategy) {
		// Names every variable "var" plus its index, rejects addVar with
		// UnsupportedOperationException and starts with the DEFAULT union strategy.
		this(theFrameworkConfig, Values.iri("virtual://UNKNOWN"), theDialect,
				v -> null, v -> {
			throw new UnsupportedOperationException();
		}, cqToSimpleRelQueryStrategy,
				RelUnions.UnionStrategy.DEFAULT);
	}

	public RelBuilderContext(final FrameworkConfig theFrameworkConfig,
							 final IRI theVgName,
							 final VegaSqlDialect theDialect,
							 final IntFunction<String> theVarNames,
							 final Function<String, Integer> theVarAllocator,
							 final BiFunction<RelBuilderContext, ConjunctiveQuery, RelQuery> cqToSimpleRelQueryStrategy,
							 final RelUnions.UnionStrategy theUnionStrategy) {
		mFrameworkConfig = theFrameworkConfig;
		mVgName = theVgName;
		mVarNames = theVarNames;
		mVarAllocator = theVarAllocator;

		// Must follow the config assignment: createRelBuilder reads mFrameworkConfig and builds
		// the cluster through getCluster.
		mRelBuilder = createRelBuilder();
		mDialect = theDialect;
		mEmptyRowType = mRelBuilder.getTypeFactory().builder().build();
		mCqToSimpleRelQueryStrategy = cqToSimpleRelQueryStrategy;
		mUnionStrategy = theUnionStrategy;
		// getCluster returns the cluster already made for the builder, so nodes from the factory
		// and the builder share one cluster.
		mRelNodeFactory = new RelNodeFactory(getCluster());

		(Thread.currentThread().getContextClassLoader()).setPackageAssertionStatus("org.apache.calcite", false);
	}


	/**
	 * Ensures that a RexNode is a boolean.
	 */
	public RexNode ensureBoolean(RexNode rexNode) {
		// Casts to BOOLEAN with nullability matched, then simplify also drops widening VARCHAR
		// casts.
		RelDataType booleanType = mRelBuilder.getTypeFactory().createSqlType(SqlTypeName.BOOLEAN);
		return simplify(mRelBuilder.getRexBuilder().ensureType(booleanType, rexNode, true));
	}

	public FrameworkConfig getConfig() {
		return mFrameworkConfig;
	}

	public IRI getVgName() {
		return mVgName;
	}

	public RelOptCluster getCluster() {
		if (mCluster == null) {
			mCluster = Calcite.buildCluster(mFrameworkConfig);
		}
		return mCluster;
	}

	private RelBuilder createRelBuilder() {
		// Case sensitivity is copied from the parser config so catalog name lookups follow the
		// same rule as parsing.
		final CalciteConnectionConfigImpl aConfig =
				new CalciteConnectionConfigImpl(new Properties())
						.set(CalciteConnectionProperty.CASE_SENSITIVE,
								String.valueOf(mFrameworkConfig.getParserConfig().caseSensitive()));
		final CalciteCatalogReader catalogReader =
				Calcite.newCatalogReader(Calcite.getRootSchema(mFrameworkConfig),
						Calcite.path(mFrameworkConfig.getDefaultSchema()),
						getCluster().getTypeFactory(), aConfig);

		return new RelBuilder(mFrameworkConfig.getContext(), getCluster(), catalogReader) {
		};
	}

	public RelNode toLocalRelNode(RelNode r) {
		// Copies the node through a factory built on this context's cluster.
		return mRelNodeFactory.copyRelNode(r);
	}

	public VegaSqlDialect getDialect() {
		return mDialect;
	}

	public String normalizeUnquotedFieldName(String fieldName) {
		// With TO_UPPER, "name" becomes "NAME"; any other casing returns the name unchanged.
		switch (mFrameworkConfig.getParserConfig().unquotedCasing()) {
			case TO_LOWER:
				return fieldName.toLowerCase();
			case TO_UPPER:
				return fieldName.toUpperCase();
			default:
				return fieldName;
		}
	}

	public String getVarName(int var) {
		String name = mVarNames.apply(var);
		if (name == null) {
			name = "var" + var;
		}
		return name;
	}

	public int addVar(String name) {
		return mVarAllocator.apply(name);
	}

	public RelUnions.UnionStrategy getUnionStrategy() {
		return mUnionStrategy;
	}

	public void setUnionStrategy(RelUnions.UnionStrategy theUnionStrategy) {
		// If the dialect rejects the requested strategy, the dialect's default is stored instead
		// and a warning is logged, so mUnionStrategy is always one the dialect supports.
		if (mDialect.supportsUnionStrategy(theUnionStrategy)) {
			mUnionStrategy = theUnionStrategy;
		} else {
			mUnionStrategy = mDialect.getDefaultUnionStrategy();
			LOGGER.warn("Database dialect does not support {} union strategy. Defaulting to {}",
					theUnionStrategy, mUnionStrategy);
		}
	}

	public RelQuery transformRelNode(RelQuery theRelQuery, Consumer<RelBuilder> aTransformer) {
		// The transformer works on the pushed node; whatever sits on top of the stack after it
		// runs is popped and becomes the new rel node, with the rest of the query kept.
		mRelBuilder.push(theRelQuery.getRelNode());
		aTransformer.accept(mRelBuilder);
		return theRelQuery.replaceRelNode(mRelBuilder.build());
	}

	public RexNode exprToConstantComparison(RexNode expr, Value value) {
		RelDataType type = expr.getType();
		if (type.getSqlTypeName() == SqlTypeName.CHAR) {
			// Compare against a VARCHAR of the same precision rather than a CHAR
			type = getCluster().getTypeFactory().createSqlType(SqlTypeName.VARCHAR, type.getPrecision());
		}

		// The dialect returns null when the value cannot be typed as the column type; a literal
		// FALSE then makes the comparison match no row instead of failing.
		RexNode rexLiteral = mDialect.valueToTypedRexNodeOrNull(this, value, type);

		if (rexLiteral == null) {
			LOGGER.trace("Cannot cast {} to {}", value, type);
			return mRelBuilder.getRexBuilder().makeLiteral(false);
		} else {
			return mRelBuilder.equals(expr, rexLiteral);
		}
	}

	public RelQuery empty() {
		// A query known to have no rows: binding, constraining and joining all yield nothing, and
		// isEmptyGuaranteed lets union drop it.
		return new AbstractRelQuery(this, new RelQueryVarInfo()) {

			@Override
			public RelNode getRelNode() {
				// Builds a fresh Values node on each call rather than caching one.
				return mRelBuilder.values(mEmptyRowType)
						.build();
			}

			@Override
			public ImmutableMap<Integer, TermMap> getVarBindings() {
				return ImmutableMap.of();
			}

			@Override
			public RelQuery unbind(int var) {
				return this;
			}

			@Override
			public boolean isEmptyGuaranteed() {
				return true;
			}

			@Override
			public Optional<? extends RelQuery> bind(int var, TermMap tm, boolean allowNull,
													 SimpleVarInfo.VarPosition theVarPosition) {
				return Optional.empty();
			}

			@Override
			public Optional<? extends RelQuery> constrain(TermMap tm, Value val) {
				return Optional.empty();
			}

			@Override
			public Optional<RelQuery> constrain(Expression expr) {
				return Optional.empty();
			}

			@Override
			public Optional<RelQuery> join(RelQuery other) {
				return Optional.empty();
			}

			@Override
			public Implementations order() {
				return RelQuery.Implementations.EMPTY;
			}

			@Override
			public int compareTo(@Nonnull RelQuery o) {
				return compareOrder(o);
			}
		};
	}

	RexNode literal(String s) {
		// The override gives string literals CHAR type with precision max(length,
		// defaultVarCharSize); with a default of 100, "abc" becomes CHAR(100) and a 150-character
		// string CHAR(150), before the dialect's VARCHAR cast.
		RexLiteral result = new RexBuilder(mRelBuilder.getTypeFactory()) {
			@Override
			protected RexLiteral makePreciseStringLiteral(String s) {
				int precision = Math.max(s.length(), getDialect().defaultVarCharSize());
				return makeLiteral(
						new NlsString(s, null, null),
						typeFactory.createSqlType(SqlTypeName.CHAR, precision),
						SqlTypeName.CHAR);
			}
		}.makeLiteral(s);

		return castVarchar(result);
	}

	public RexNode castVarchar(final RexNode expr) {
		return mDialect.castToVarchar(this, expr);
	}

	RexNode literalNull() {
		return literalNull(SqlTypeName.VARCHAR, getDialect().defaultVarCharSize());
	}

	RexNode literalNull(SqlTypeName typeName, int prec) {
		// A precision of 0 is raised to 1, so VARCHAR with 0 gives VARCHAR(1); types without
		// precision ignore prec.
		RelDataType type = typeName.allowsPrec() ? mRelBuilder.getTypeFactory().createSqlType(typeName, prec == 0 ? 1 : prec)
				: mRelBuilder.getTypeFactory().createSqlType(typeName);
		return literalNull(type);
	}

	RexNode literalNull(RelDataType type) {
		return mDialect.literalNull(mRelBuilder, type);
	}

	RexNode simplify(RexNode expr) {
		// Simplifies with no known predicates and the default executor, then strips casts that
		// only widen a VARCHAR.
		RexNode rexNode = new RexSimplify(mRelBuilder.getRexBuilder(),
				RelOptPredicateList.EMPTY, RexUtil.EXECUTOR).simplify(expr);
		return removeUnnecessaryCast(rexNode);
	}

	/**
	 * Removes unnecessary casting from a RexNode.
	 */
	private RexNode removeUnnecessaryCast(RexNode rexNode) {
		rexNode = rexNode.accept(new RexShuttle() {
			@Override
			public RexNode visitCall(RexCall call) {
				// For example CAST(x AS VARCHAR(20)) where x is VARCHAR(10) becomes x, keeping x's
				// narrower type; a narrowing cast, which may truncate, is kept.
				if (call.getKind() == SqlKind.CAST) {
					//No need to cast from varchar to varchar if the target is of greater precision
					if (call.getOperands().get(0).getType().getSqlTypeName() == SqlTypeName.VARCHAR &&
							call.getType().getSqlTypeName() == SqlTypeName.VARCHAR &&
							call.getType().getPrecision() > call.getOperands().get(0).getType().getPrecision()) {
						return call.getOperands().get(0);
					}
				}
				return super.visitCall(call);
			}
		});
		return rexNode;
	}

	public RelDataType findCommonType(RelDataType t1, RelDataType t2) {
		// leastRestrictive returns null when the types share no common type; the fallback VARCHAR
		// is wide enough for both, e.g. default size 100 with precisions 20 and 300 gives
		// VARCHAR(300).
		RelDataType commonType = mCluster.getTypeFactory().leastRestrictive(Lists.newArrayList(t1, t2));
		if (commonType == null) {
			int precision = Math.max(Math.max(getDialect().defaultVarCharSize(), t1.getPrecision()), t2.getPrecision());
			commonType = mRelBuilder.getTypeFactory().createSqlType(SqlTypeName.VARCHAR, precision);
		}
		return commonType;
	}

	public RexNode toRexLiteral(Value value, RelDataType type) {
		// The literal is made from the value alone, then cast to the requested type when the types
		// differ, without forcing nullability to match.
		RexNode rexLiteral = RelUtil.valueToRexLiteral(this, value);
		return mRelBuilder.getRexBuilder().ensureType(type, rexLiteral, false);
	}

	public RexNode ensureType(RexNode expr, RelDataType type) {
		// By Java precedence this reads (VARCHAR target and CHAR source) or ANY source or no
		// common type; in any other case the expression is returned unchanged.
		if (type.getSqlTypeName() == SqlTypeName.VARCHAR
				&& expr.getType().getSqlTypeName() == SqlTypeName.CHAR
				|| expr.getType().getSqlTypeName() == SqlTypeName.ANY
				|| mRelBuilder.getTypeFactory().leastRestrictive(Lists.newArrayList(type, expr.getType())) == null) {
			// A non-literal going to a VARCHAR whose precision differs from the dialect's default
			// goes through the dialect's own VARCHAR cast instead of a plain cast.
			if (type.getSqlTypeName() == SqlTypeName.VARCHAR && type.getPrecision() != mDialect.defaultVarCharSize() && !(expr instanceof RexLiteral)) {
				return simplify(castVarchar(expr));
			} else {
				return simplify(mRelBuilder.getRexBuilder().ensureType(type, expr, true));
			}
		} else {
			return expr;
		}
	}

	/**
	 * Simplifies the predicate, turning equality checks with a NULL-typed operand into a literal false
	 * and null checks of a NULL-typed operand into a literal true.
	 */
	public RexNode simplifyPredicate(RexNode expr) {
		// simplifyUnknownAsFalse treats an unknown result as false, as a WHERE clause does;
		// comparing with a NULL-typed operand can never be true, and such an operand is always
		// null.
		return new RexSimplify(mCluster.getRexBuilder(), RelOptPredicateList.EMPTY, new FastCastExecutor()) {
			@Override
			public RexNode simplify(RexNode e) {
				if (e.getKind() == SqlKind.EQUALS) {
					List<RexNode> operands = ((RexCall) e).getOperands();
					RexNode op0 = operands.get(0);
					RexNode op1 = operands.get(1);
					if (op0.getType().getSqlTypeName() == SqlTypeName.NULL
							|| op1.getType().getSqlTypeName() == SqlTypeName.NULL) {
						return mRelBuilder.literal(false);
					}
				} else if (e.getKind() == SqlKind.IS_NULL) {
					RexNode op = ((RexCall) e).getOperands().get(0);
					if (op.getType().getSqlTypeName() == SqlTypeName.NULL) {
						return mRelBuilder.literal(true);
					}
				}
				return super.simplify(e);
			}
		}.simplifyUnknownAsFalse(expr);
	}

	public RelQuery union(RelQuery theLeft, RelQuery theRight) {
		// A guaranteed-empty side is dropped without a union; if both are empty, theRight is
		// returned.
		if (theLeft.isEmptyGuaranteed()) {
			return theRight;
		} else if (theRight.isEmptyGuaranteed()) {
			return theLeft;
		}
		return RelUnions.getStrategy(mUnionStrategy, this).union(theLeft, theRight);
	}

	/**
	 * Each rule is added as its own program step, so steps run in the order given; any runtime
	 * failure is logged and rethrown with the plan text.
	 */
	public RelNode applyRules(final RelNode r, final RelOptRule... rules) {
		try {
			final HepProgramBuilder aHepProgramBuilder = new HepProgramBuilder();
			for (RelOptRule aRule : rules) {
				aHepProgramBuilder.addRuleInstance(aRule);
			}

			final HepPlanner h = new HepPlanner(aHepProgramBuilder.build());
			h.setRoot(r);

			return h.findBestExp();
		}
		catch (RuntimeException e) {
			LOGGER.warn("Error encountered while optimizing plan: {}", RelOptUtil.toString(r));
			throw new OptimizationException("Error encountered while optimizing plan:\n" + RelOptUtil.toString(r), e);
		}
	}

	public RelQuery join(RelQuery theLeft, RelQuery theRight) {
		// When RelQuery.join yields nothing, the result is an empty query rather than an empty
		// Optional.
		return RelQuery.join(theLeft, theRight).orElseGet(this::empty);
	}

	public void appendField(final String newName, RexNode newExpr) {
		// Needs a node on the builder's stack and newExpr written against its fields: fields (a,
		// b) become (a, b, newName), and the widened node replaces the old top.
		final List<RelDataTypeField> currFields = mRelBuilder.peek().getRowType().getFieldList();
		final List<String> names = new ArrayList<>();
		final List<RexNode> exprs = new ArrayList<>();
		for (int i = 0; i < currFields.size(); i++) {
			names.add(currFields.get(i).getName());
			exprs.add(mRelBuilder.field(i));
		}
		names.add(newName);
		exprs.add(newExpr);
		mRelBuilder.push(project(mRelBuilder.build(), exprs, names));
	}

	public RelNode project(final RelNode rn, final List<RexNode> exprs, final Iterable<String> names) {
		// fixUp adjusts the input references in exprs to the nullability of rn's fields, so the
		// projection type-checks against rn.
		List<RexNode> fixed = RexUtil.fixUp(mRelBuilder.getRexBuilder(), exprs, RelOptUtil.getFieldTypeList(rn.getRowType()));
		return mRelBuilder.push(rn).project(fixed, names).build();
	}

	/**
	 * Add a projection to the {@link RelQuery} that includes the minimum number of field references.
	 */
	public SimpleRelQuery addMinimalProjection(RelQuery theRelQuery) {
		// Only the fields that are keys of this map are projected, in ascending order. Term maps
		// that refer to field i are rewritten to fieldToProjIdx.get(i). Where no field is needed (the
		// rows bind constants only), the constant 0 is selected, as Calcite's RelFieldTrimmer does:
		// MariaDB refuses an empty select list.
		SortedMap<Integer, Integer> fieldToProjIdx = theRelQuery.getFieldToProjectionIdx();
		final RelNode relNode = mRelBuilder.push(theRelQuery.getRelNode())
				.project(fieldToProjIdx.isEmpty() ? List.of(mRelBuilder.literal(0)) : fieldToProjIdx.keySet().stream()
						.map(mRelBuilder::field)
						.collect(Collectors.toList()))
				.build();

		// If the map is {2→0, 5→1}, only fields 2 and 5 are projected, and a term map that
		// referred to field 5 now refers to field 1.
		Map<Integer, TermMap> projectedVarBinding = Maps.transformValues(theRelQuery.getVarBindings(),
				TermMap.liftOverFieldRefs(FieldRef.liftOverField(fieldToProjIdx::get))::apply);

		// PROJECT_MERGE folds the new projection into any projection directly below it; the
		// variable positions of the input query are kept.
		return new SimpleRelQuery(this, applyRules(relNode, CoreRules.PROJECT_MERGE),
				new RelQueryVarInfo(projectedVarBinding, theRelQuery.getAssuredVars())
						.mergeVarPositions(theRelQuery.getVarInfo()));
	}

	public RelQuery optimize(RelQuery theRelQuery) {
		return optimize(theRelQuery, true);
	}

	public <ResultT> ResultT metadataQuery(final Function<RelMetadataQuery, ? extends ResultT> handler) {
		// A new metadata query is made for each call, so cached metadata is not reused across
		// calls.
		return handler.apply(RelMetadataQuery.instance());
	}

	public RelBuilderContext reuseInNewThread() {
		// Builds a new builder, cluster and node factory, sharing only the config, name, dialect,
		// variable functions, strategy function and current union strategy.
		return new RelBuilderContext(mFrameworkConfig, mVgName, mDialect, mVarNames, mVarAllocator, mCqToSimpleRelQueryStrategy, mUnionStrategy);
	}

	public RelQuery optimize(RelQuery theRelQuery, boolean addProj) {
		RelQuery unoptimizedQuery = theRelQuery;
		// Trimming is skipped when the dialect needs ORDER BY at the root and the plan has such a
		// sort, since a projection placed above would leave the sort below the root, and when the
		// root is a TableExpressionQuery.
		if (addProj && !(getDialect().requiresOrderByAtRoot() && requiresOrderBy(theRelQuery, getDialect())) && !(theRelQuery.getRelNode() instanceof TableExpressionQuery)) {
			unoptimizedQuery = addMinimalProjection(theRelQuery);
		}

		List<RelOptRule> optRules = new ArrayList<>();
		// Steps run in list order; the JOIN and FILTER reduce rules run again after the null-test
		// rewrites, so those rewrites' output is reduced too.
		optRules.add(CoreRules.JOIN_REDUCE_EXPRESSIONS);
		optRules.add(ReduceNullTestsAndBooleanCaseRule.ForJoin.INSTANCE);
		optRules.add(CoreRules.JOIN_REDUCE_EXPRESSIONS);
		optRules.add(CoreRules.PROJECT_REDUCE_EXPRESSIONS);
		optRules.add(ReduceNullTestsAndBooleanCaseRule.ForProject.INSTANCE);
		optRules.add(CoreRules.FILTER_REDUCE_EXPRESSIONS);
		optRules.add(ReduceNullTestsAndBooleanCaseRule.ForFilter.INSTANCE);
		optRules.add(CoreRules.FILTER_REDUCE_EXPRESSIONS);
		optRules.add(CoreRules.FILTER_MERGE);
		optRules.add(ProjectSortTransposeRule.INSTANCE);
		optRules.add(CoreRules.PROJECT_MERGE);
		optRules.add(CoreRules.PROJECT_REMOVE);
		optRules.add(TableExpressionQueryNormalizeRule.INSTANCE);
		optRules.add(CoreRules.FILTER_AGGREGATE_TRANSPOSE);


		RelNode optimizedRelNode = applyRules(unoptimizedQuery.getRelNode(), optRules.toArray(new RelOptRule[0]));

		// Unless the root is a sort, transpose sorts with projections and merge the projections again
		if (!(optimizedRelNode instanceof LogicalSort)) {
			// The list is reused for the second pass.
			optRules.clear();
			optRules.add(CoreRules.SORT_PROJECT_TRANSPOSE);
			optRules.add(CoreRules.PROJECT_MERGE);
			optimizedRelNode = applyRules(optimizedRelNode, optRules.toArray(new RelOptRule[0]));
		}

		// Keeps the variable bindings of the query that was optimized, the trimmed one when a
		// projection was added.
		return unoptimizedQuery.replaceRelNode(optimizedRelNode);
	}

	private boolean requiresOrderBy(RelQuery theRelQuery, VegaSqlDialect theDialect) {
		MutableBoolean requiresOrderBy = new MutableBoolean(false);
		// The override returns a sort without visiting its inputs, so sorts nested under another
		// sort are not checked, and the flag holds the result for the last sort reached.
		theRelQuery.getRelNode().accept(new RelShuttleImpl() {
			@Override
			public RelNode visit(LogicalSort sort) {
				// A sort needs ORDER BY when it has sort keys, or a limit or offset that the
				// dialect only accepts together with ORDER BY.
				boolean orderBy =
						!sort.collation.getKeys().isEmpty() ||
								(sort.fetch != null && theDialect.requiresOrderByForLimit()) ||
								(sort.offset != null && theDialect.requiresOrderByForOffset());

				requiresOrderBy.setValue(orderBy);
				return sort;
			}

		});
		return requiresOrderBy.isTrue();
	}

	public RelDataTypeFactory getTypeFactory() {
		return mCluster.getTypeFactory();
	}

	public RelQuery cqToSimpleRelQuery(ConjunctiveQuery cq) {
		// Delegates to the strategy given at construction, passing this context.
		return mCqToSimpleRelQueryStrategy.apply(this, cq);
	}

	/**
	 * Thrown by applyRules with the failing plan's text and the original exception as cause.
	 */
	public static class OptimizationException extends RuntimeException {
		public OptimizationException(String message, RuntimeException cause) {
			super(message, cause);
		}
	}
}

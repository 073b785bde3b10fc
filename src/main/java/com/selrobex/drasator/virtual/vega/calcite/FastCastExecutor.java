package com.selrobex.drasator.virtual.vega.calcite;

import java.math.BigDecimal;
import java.util.List;

import org.apache.calcite.DataContext;
import org.apache.calcite.adapter.java.JavaTypeFactory;
import org.apache.calcite.linq4j.QueryProvider;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexExecutorImpl;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.NlsString;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Executor that reduces a single cast of a character or boolean literal to INTEGER at compile
 * time, delegating every other expression to the default executor.
 */
public class FastCastExecutor extends RexExecutorImpl {

	/**
	 * Has no root schema and no variables. Delegated expressions that need the type factory or
	 * query provider fail with UnsupportedOperationException.
	 */
	private static final DataContext EMPTY_DATA_CONTEXT = new DataContext() {
		@Override
		public @Nullable
		SchemaPlus getRootSchema() {
			return null;
		}

		@Override
		public JavaTypeFactory getTypeFactory() {
			throw new UnsupportedOperationException();
		}

		@Override
		public QueryProvider getQueryProvider() {
			throw new UnsupportedOperationException();
		}

		@Override
		public @Nullable
		Object get(final String name) {
			return null;
		}
	};

	public FastCastExecutor() {
		super(EMPTY_DATA_CONTEXT);
	}

	/**
	 * Reduces a list of expressions.
	 * <p>
	 * <p>If an implementation is unable to reduce one or more of the
	 * expressions, it should populate fewer than {@code constExps.size()}
	 * elements of {@code reducedValues}.</p>
	 *
	 * @param rexBuilder     Rex builder
	 * @param constExps      Constant expressions
	 * @param reducedValues  Empty list into which the expressions for the reduced
	 *                       constants are added
	 */
	@Override
	public void reduce(final RexBuilder rexBuilder,
	                   final List<RexNode> constExps,
	                   final List<RexNode> reducedValues) {
		// Only a batch of exactly one expression is reduced here. Larger batches always go to the
		// default executor.
		if (constExps.size() == 1) {
			RexNode expr = constExps.get(0);
			if (expr.getKind() == SqlKind.CAST && expr.getType().getFamily() == SqlTypeFamily.NUMERIC) {
				RexCall cast = (RexCall) expr;
				if ((cast.getType().getSqlTypeName() == SqlTypeName.INTEGER) && cast.getOperands().size() == 1 ) {
					RexNode op = cast.getOperands().get(0);
					if (op.getKind() == SqlKind.LITERAL) {
						if (op.getType().getFamily() == SqlTypeFamily.CHARACTER) {
							if (((RexLiteral) op).isNull()) {
								reducedValues.add(rexBuilder.makeNullLiteral(expr.getType()));
								return;
							}
							// Integer.parseInt accepts only plain int text. For example, "42"
							// gives 42, while " 42", "4.2" or a value beyond int range throws.
							final String stringVal = ((NlsString) ((RexLiteral) op).getValue()).getValue();
							try {
								reducedValues.add(rexBuilder.makeExactLiteral(BigDecimal.valueOf(Integer.parseInt(stringVal)),
										expr.getType()));
							} catch (NumberFormatException e) {
								// An unparsable string keeps the cast itself, so reducedValues
								// still gets exactly one entry.
								reducedValues.add(cast);
							}
							return;
						} else if (op.getType().getFamily() == SqlTypeFamily.BOOLEAN) {
							if (((RexLiteral) op).isNull()) {
								reducedValues.add(rexBuilder.makeNullLiteral(expr.getType()));
								return;
							}
							Boolean booleanVal = (Boolean) ((RexLiteral) op).getValue();
							// true gives 1 and false gives 0. This overload takes no type, so the
							// literal's type comes from the builder rather than from the cast's
							// INTEGER type.
							reducedValues.add(rexBuilder.makeExactLiteral(booleanVal ? BigDecimal.ONE : BigDecimal.ZERO));
							return;
						}
					}
				}
			}
		}

		// Everything else is reduced by the default executor.
		super.reduce(rexBuilder, constExps, reducedValues);
	}
}

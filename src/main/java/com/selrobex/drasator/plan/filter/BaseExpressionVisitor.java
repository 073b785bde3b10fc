/*
 * Default expression visitor that walks an expression tree in post-order. Every visit method
 * except the one for constants calls visitWithArgs, which sends the visitor into each argument
 * through accept and only then hands the node to defaultVisit. Subclasses therefore see children
 * before parents, which suits bottom-up work such as collecting or folding. A subclass overrides a
 * single visit method to treat one kind differently or to stop descent below it.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.EmbeddedTriplePattern;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.filter.expr.And;
import com.selrobex.drasator.plan.filter.expr.Bound;
import com.selrobex.drasator.plan.filter.expr.Coalesce;
import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.ErrorExpression;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.If;
import com.selrobex.drasator.plan.filter.expr.In;
import com.selrobex.drasator.plan.filter.expr.Not;
import com.selrobex.drasator.plan.filter.expr.Or;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.filter.expr.SameTerm;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.filter.functions.UserDefinedFunction;
import com.selrobex.drasator.plan.filter.functions.cast.CastFunction;
import com.selrobex.drasator.plan.filter.functions.datetime.DateTimeFunction;
import com.selrobex.drasator.plan.filter.functions.hash.HashFunction;
import com.selrobex.drasator.plan.filter.functions.internal.Id;
import com.selrobex.drasator.plan.filter.functions.numeric.MathFunction;
import com.selrobex.drasator.plan.filter.functions.rdfterm.GetStatement;
import com.selrobex.drasator.plan.filter.functions.rdfterm.RDFTermFunction;
import com.selrobex.drasator.plan.filter.functions.string.StringFunction;

/**
 * Base {@link ExpressionVisitor}: each visit goes through the arguments of the expression and then to
 * {@link #defaultVisit(Expression)}, which does nothing unless overridden.
 */
public class BaseExpressionVisitor implements ExpressionVisitor {

	/**
	 * Called for every expression after its arguments were visited.
	 *
	 * @param theExpr the expression
	 */
	protected void defaultVisit(Expression theExpr) {
	}

	/**
	 * Visits the arguments of the expression, then the expression itself through {@link #defaultVisit(Expression)}.
	 *
	 * @param theExpression the expression
	 */
	protected void visitWithArgs(Expression theExpression) {
		// Arguments are visited left to right in getArgs order. For And(a, b), where a and b each
		// have leaves, the order is a's leaves, a, b's leaves, b, then the And.
		for (Expression aArg : theExpression.getArgs()) {
			aArg.accept(this);
		}

		// defaultVisit runs after all arguments, so when it sees a node every node below it has
		// already been handled.
		defaultVisit(theExpression);
	}

	@Override
	public void visit(Aggregate theAggregate) {
		// Aggregates are walked like any other expression, so their argument expressions are
		// visited too.
		visitWithArgs(theAggregate);
	}

	@Override
	public void visit(Variable theExpr) {
		// Variables go through visitWithArgs, unlike constants, so an override of that method also
		// sees them.
		visitWithArgs(theExpr);
	}

	@Override
	public void visit(ErrorExpression theExpr) {
		visitWithArgs(theExpr);
	}

	/**
	 * A constant has no arguments: it goes to {@link #defaultVisit(Expression)} only, not through
	 * {@link #visitWithArgs(Expression)}, which visitors override for expressions over arguments (folding, rewriting).
	 */
	@Override
	public void visit(Constant theExpr) {
		defaultVisit(theExpr);
	}

	@Override
	public void visit(Not theExpr) {
		visitWithArgs(theExpr);
	}

	@Override
	public void visit(SameTerm theExpr) {
		visitWithArgs(theExpr);
	}

	@Override
	public void visit(Bound theExpr) {
		visitWithArgs(theExpr);
	}

	@Override
	public void visit(And theExpr) {
		visitWithArgs(theExpr);
	}

	@Override
	public void visit(Or theExpr) {
		visitWithArgs(theExpr);
	}

	@Override
	public void visit(Compare theExpr) {
		visitWithArgs(theExpr);
	}

	@Override
	public void visit(If theExpr) {
		visitWithArgs(theExpr);
	}

	@Override
	public void visit(Coalesce theExpr) {
		visitWithArgs(theExpr);
	}

	@Override
	public void visit(Exists theExpr) {
		visitWithArgs(theExpr);
	}

	@Override
	public void visit(In theExpr) {
		visitWithArgs(theExpr);
	}

	@Override
	public void visit(Root theExpr) {
		// Root is walked as an ordinary node here; ParentAwareExpressionVisitor changes this so
		// that the root itself never reaches defaultVisit.
		visitWithArgs(theExpr);
	}

	/**
	 * Each function family has one overload, so a visitor cannot tell individual functions apart
	 * by overload alone.
	 */
	@Override
	public void visit(CastFunction theExpr) {
		visitWithArgs(theExpr);
	}

	@Override
	public void visit(DateTimeFunction theExpr) {
		visitWithArgs(theExpr);
	}

	@Override
	public void visit(HashFunction theExpr) {
		visitWithArgs(theExpr);
	}

	@Override
	public void visit(MathFunction theExpr) {
		visitWithArgs(theExpr);
	}

	@Override
	public void visit(RDFTermFunction theExpr) {
		visitWithArgs(theExpr);
	}

	@Override
	public void visit(StringFunction theExpr) {
		visitWithArgs(theExpr);
	}

	@Override
	public void visit(GetStatement theExpr) {
		visitWithArgs(theExpr);
	}

	@Override
	public void visit(EmbeddedTriplePattern theExpr) {
		// Embedded triple patterns are visited as expressions, their parts reached through
		// getArgs.
		visitWithArgs(theExpr);
	}

	@Override
	public void visit(UserDefinedFunction theExpr) {
		visitWithArgs(theExpr);
	}

	@Override
	public void visit(Id theExpr) {
		visitWithArgs(theExpr);
	}

}

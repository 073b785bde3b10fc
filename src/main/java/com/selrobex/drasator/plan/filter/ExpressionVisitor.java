/*
 * Double-dispatch target for expressions: each expression's accept calls the overload for its own
 * kind. There is one overload per concrete expression kind and one per function family. Every
 * method is abstract, so a new overload must be added to all implementations;
 * BaseExpressionVisitor is the usual base to extend.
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
 * Visitor over the kinds of {@link Expression}.
 */
public interface ExpressionVisitor {

	/**
	 * Aggregates are dispatched here like expressions, so a visitor walking a tree that contains
	 * them meets them in the same walk.
	 */
	void visit(Aggregate theAggregate);

	void visit(Variable theExpr);

	void visit(ErrorExpression theExpr);

	void visit(Constant theExpr);

	void visit(Not theExpr);

	void visit(SameTerm theExpr);

	void visit(Bound theExpr);

	void visit(And theExpr);

	void visit(Or theExpr);

	void visit(Compare theExpr);

	void visit(If theExpr);

	void visit(Coalesce theExpr);

	void visit(Exists theExpr);

	void visit(In theExpr);

	void visit(Root theExpr);

	/**
	 * From here down, each overload covers a whole family of functions; a visitor that needs one
	 * specific function must inspect the instance itself.
	 */
	void visit(CastFunction theExpr);

	void visit(DateTimeFunction theExpr);

	void visit(HashFunction theExpr);

	void visit(MathFunction theExpr);

	void visit(RDFTermFunction theExpr);

	void visit(StringFunction theExpr);

	void visit(GetStatement theExpr);

	/**
	 * Embedded triple patterns take part in expression trees and are dispatched here.
	 */
	void visit(EmbeddedTriplePattern theExpr);

	void visit(UserDefinedFunction theExpr);

	/**
	 * Id is the only overload for an internal function.
	 */
	void visit(Id theExpr);
}

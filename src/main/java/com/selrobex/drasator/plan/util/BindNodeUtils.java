/*
 * Decides which variables a set of bind expressions is sure to bind, by checking statically
 * whether each expression could raise an evaluation error. addAssuredBoundVars walks the bindings
 * in map order and calls couldRaiseError on each one. A binding that passes is added to the
 * builder and, when there is more than one binding, its coarse type from typeOf is recorded so
 * later bindings can treat it as an assured, typed variable. couldRaiseError runs a cancellable
 * visitor over the expression tree, using the var info's assured and positional variable sets plus
 * those recorded types. getAssuredVars seeds the result with the var info's already assured
 * variables.
 */
package com.selrobex.drasator.plan.util;

import com.selrobex.drasator.plan.SimpleVarInfo;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.filter.CancellableExpressionVisitor;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.Bound;
import com.selrobex.drasator.plan.filter.expr.Coalesce;
import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.ErrorExpression;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.If;
import com.selrobex.drasator.plan.filter.expr.In;
import com.selrobex.drasator.plan.filter.expr.SameTerm;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.filter.functions.ReturnsIRI;
import com.selrobex.drasator.plan.filter.functions.ReturnsString;
import com.selrobex.drasator.plan.filter.functions.datetime.DateTimeFunction;
import com.selrobex.drasator.plan.filter.functions.hash.HashFunction;
import com.selrobex.drasator.plan.filter.functions.internal.Id;
import com.selrobex.drasator.plan.filter.functions.numeric.MathFunction;
import com.selrobex.drasator.plan.filter.functions.rdfterm.BNodeFunction;
import com.selrobex.drasator.plan.filter.functions.rdfterm.GetStatement;
import com.selrobex.drasator.plan.filter.functions.rdfterm.IRIFunction;
import com.selrobex.drasator.plan.filter.functions.rdfterm.RDFTermFunction;
import com.selrobex.drasator.plan.filter.functions.string.StringFunction;
import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.mutable.MutableBoolean;

import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Sets;

public class BindNodeUtils {

	/**
	 * Coarse type recorded for an assured bound variable; isResource and isIRI read it, and
	 * GENERAL counts as neither.
	 */
	enum VarType{
		IRI, BNODE, GENERAL;
	}

	/**
	 * Add the variables which are bound by these bindings and whose expressions cannot raise an error.
	 *
	 * @param varInfo
	 * @param bindings
	 * @param varBuilder
	 */

	public static void addAssuredBoundVars(SimpleVarInfo varInfo,  Map<Integer, Expression> bindings, ImmutableSet.Builder<Integer> varBuilder) {
		// Collections.emptyMap cannot be written to, so the put below is guarded by the same size
		// test; a single binding has no later binding that could use a recorded type.
		Map<Integer, VarType> AssuredInBind = bindings.size() > 1  ? Maps.newHashMap() : Collections.emptyMap(); //optimization, careful
		// Order matters because a binding can only rely on bindings seen before it: for ?b := ?a
		// and ?a := <iri>, ?b is assured only if ?a's entry comes first.
		for(Map.Entry<Integer, Expression> entry : bindings.entrySet()){
			if(!couldRaiseError(entry.getValue(), varInfo, AssuredInBind)) {
				varBuilder.add(entry.getKey());
				if (bindings.size() > 1) {
					AssuredInBind.put(entry.getKey(), typeOf(entry.getValue()));
				}
			}
		}
	}

	public static ImmutableSet<Integer> getAssuredVars(SimpleVarInfo varInfo, Map<Integer, Expression> bindings) {
		ImmutableSet.Builder<Integer> varBuilder = ImmutableSet.builder();

		varBuilder.addAll(varInfo.getAssuredVars());
		addAssuredBoundVars(varInfo, bindings, varBuilder);

		return varBuilder.build();
	}

	/**
	 * Return a minimalist type of variable
	 * @param expr
	 * @return
	 */
	private static VarType typeOf(Expression expr){
		// Literal constants, and any expression that is neither ReturnsIRI nor BNodeFunction, fall
		// through to GENERAL.
		if(expr instanceof Constant){
			Value val = ((Constant)expr).getValue().value();
			if(val instanceof IRI){
				return VarType.IRI;
			}
			if(val instanceof BNode){
				return VarType.BNODE;
			}
		} else if(expr instanceof ReturnsIRI){
			return VarType.IRI;
		} else if(expr instanceof BNodeFunction){
			return VarType.BNODE;
		}
		return VarType.GENERAL;
	}

	/**
	 * Returns true when evaluating expr might fail; a variable counts as safe when it is among the
	 * var info's assured vars or is a key of varTypes. The visitor writes its answer into result,
	 * with setAndCancel recording true and cancelling the walk. Expression kinds without an
	 * override here get the base visitor's handling.
	 */
	public static boolean couldRaiseError(Expression expr, SimpleVarInfo varInfo, Map<Integer, VarType> varTypes) {

		// Guava's union is a view, so nothing is copied; with no recorded types only the var
		// info's set is used.
		Set<Integer> const_assuredVars = varTypes.isEmpty() ? varInfo.getAssuredVars() : Sets.union(varInfo.getAssuredVars(), varTypes.keySet());

		MutableBoolean result = new MutableBoolean(false);
		expr.accept(new CancellableExpressionVisitor<Boolean>(result) {

			// A function with no arguments sets nothing, so the result keeps its current value.
			@Override
			protected void visitWithArgs(Expression expr) {
				// any function with arguments is treated as possibly raising an error
				if (!expr.getArgs().isEmpty()) {
					setAndCancel(true);
				}
			}

			// Resets to false, then visits the arguments left to right and stops at the first one
			// that could fail, so the expression fails exactly when one of its arguments might.
			private void onlyIfArgRaisesError(Expression expr) {
				setValue(false);
				for (Expression arg : expr.getArgs()) {
					arg.accept(this);
					if (getValue()) {
						break;
					}
				}
			}

			@Override
			public void visit(Aggregate agg) {
				// Aggregates declare their own behaviour: Never and MayRaise decide outright, and
				// any other behaviour defers to the arguments.
				if (agg.getErrorBehaviour() == Aggregate.ErrorBehaviour.Never) {
					setValue(false);
				} else if (agg.getErrorBehaviour() == Aggregate.ErrorBehaviour.MayRaise) {
					setValue(true);
				} else {
					onlyIfArgRaisesError(agg);
				}
			}

			@Override
			public void visit(ErrorExpression err) {
				setAndCancel(true);
			}

			@Override
			public void visit(Variable exprVar) {
				if (!const_assuredVars.contains(exprVar.getName())) {
					setAndCancel(true);
				} else {
					setValue(false);
				}
			}

			@Override
			public void visit(Coalesce coalesce) {
				// The result is false as soon as one argument is safe; only when every argument
				// could fail is it true. An empty argument list also gives true.
				setValue(false);
				for (Expression arg : coalesce.getArgs()) {
					arg.accept(this);

					if (!getValue()) {
						setValue(false);
						return;
					}
				}
				setAndCancel(true);
			}

			@Override
			public void visit(If ifExpr) {
				onlyIfArgRaisesError(ifExpr);
			}

			@Override
			public void visit(In theExpr) {
				onlyIfArgRaisesError(theExpr);
			}

			// Hash functions that are also string functions get the string argument rules; the
			// others get the base visitor's handling.
			@Override
			public void visit(HashFunction hashFunc) {
				if (hashFunc instanceof StringFunction) {
					visit((StringFunction) hashFunc);
				} else {
					super.visit(hashFunc);
				}
			}

			@Override
			public void visit(StringFunction strFunction) {
				// Each argument must be statically a string (a string literal constant or a
				// ReturnsString expression) and must itself be safe, so any variable argument
				// makes the function possibly failing, even an assured one.
				setValue(false);
				for (Expression arg : strFunction.getArgs()) {
					if (!isString(arg)) {
						setAndCancel(true);
						return;
					}
					arg.accept(this);
					if (getValue()) {
						setAndCancel(true);
						return;
					}
				}
			}

			// The same rule as for string functions, but IRI-valued arguments are accepted too; a
			// variable counts as an IRI only through a recorded IRI type or a predicate position.
			private void visitIRIFunction(IRIFunction iriFunc) {
				setValue(false);
				for (Expression arg : iriFunc.getArgs()) {
					if (!isString(arg) && !isIRI(arg)) {
						setAndCancel(true);
						return;
					}
					arg.accept(this);
					if (getValue()) {
						setAndCancel(true);
						return;
					}
				}
			}

			@Override
			public void visit(RDFTermFunction theExpr) {
				// Other term functions that report they cannot fail are judged by their arguments;
				// the rest count as failing whenever they have any argument.
				if (theExpr instanceof IRIFunction) {
					visitIRIFunction((IRIFunction) theExpr);
				} else if (!theExpr.couldRaiseError()) {
					onlyIfArgRaisesError(theExpr);
				} else {
					visitWithArgs(theExpr);
				}
			}

			@Override
			public void visit(GetStatement theGetStatement) {
				// Arguments are subject, predicate, object and an optional fourth context. Each
				// must be safe; in addition the subject must be a resource, the predicate an IRI
				// and the context a resource. Example: a literal constant as subject makes the
				// call possibly failing even though the constant alone is safe.
				setValue(false);

				List<Expression> args = theGetStatement.getArgs();

				Expression subj = args.get(0);
				Expression predicate = args.get(1);
				Expression object = args.get(2);
				Expression context = args.size() > 3 ? args.get(3) : null;

				subj.accept(this);
				if (getValue()) {
					cancel();
					return;
				}

				if (!isResource(subj)) {
					setAndCancel(true);
					return;
				}

				predicate.accept(this);
				if (getValue()) {
					cancel();
					return;
				}

				if (!isIRI(predicate)) {
					setAndCancel(true);
					return;
				}

				object.accept(this);
				if (getValue()) {
					cancel();
					return;
				}

				if (context != null) {
					context.accept(this);
					// A context that could fail leaves true in place from its own visit; a safe
					// context must also be a resource.
					if(!getValue()) {
						if (!isResource(context)) {
							setAndCancel(true);
						} else {
							setValue(false);
						}
					}
				}
			}

			// A variable counts as a resource when an earlier binding typed it IRI or BNODE, or
			// when the var info lists it in a subject, predicate or context position; otherwise
			// only blank-node functions, IRI-returning expressions and resource constants qualify.
			private boolean isResource(Expression expr) {
				if (expr instanceof Variable) {
					int name = ((Variable) expr).getName();
					VarType type = varTypes.get(name);
					return (type == VarType.IRI || type == VarType.BNODE) ||
							(varInfo.getSubjectVars().contains(name) ||
									varInfo.getPredicateVars().contains(name) ||
									varInfo.getContextVars().contains(name));
				} else {
					return expr instanceof BNodeFunction ||
							expr instanceof ReturnsIRI ||
							expr instanceof Constant && ((Constant) expr).getValue().value() instanceof Resource;
				}
			}

			// Narrower than isResource: for a variable, only a recorded IRI type or a predicate
			// position counts.
			private boolean isIRI(Expression expr) {
				if (expr instanceof Variable) {
					int name = ((Variable) expr).getName();
					VarType type = varTypes.get(name);
					return type == VarType.IRI || varInfo.getPredicateVars().contains(name);
				} else {
					return (expr instanceof ReturnsIRI ||
							expr instanceof Constant && ((Constant) expr).getValue().value() instanceof IRI);
				}
			}

			@Override
			public void visit(DateTimeFunction theExpr) {
				visitWithArgs(theExpr);
			}

			@Override
			public void visit(MathFunction theExpr) {
				visitWithArgs(theExpr);
			}

			@Override
			public void visit(Compare theExpr) {
				// Only EQ and NE depend purely on their arguments; any other operator with
				// arguments counts as possibly failing.
				switch (theExpr.getOp()) {
					case EQ:
					case NE:
						onlyIfArgRaisesError(theExpr);
						break;
					default:
						visitWithArgs(theExpr);
						break;
				}
			}

			// These kinds are treated as safe without visiting their arguments, so for example
			// BOUND over a variable that is not assured still gives false.
			@Override
			public void visit(Exists theExpr) {
				setValue(false);
			}

			@Override
			public void visit(Constant theExpr) {
				setValue(false);
			}

			@Override
			public void visit(SameTerm theExpr) {
				setValue(false);
			}

			@Override
			public void visit(Bound theExpr) {
				setValue(false);
			}

			@Override
			public void visit(Id theId) {
				setValue(false);
			}
		});
		return result.isTrue();
	}

	/**
	 * A purely static check: a constant must be a string literal according to
	 * EvalUtil.isStringLiteral, any other expression must implement ReturnsString, and variables
	 * never qualify.
	 */
	private static boolean isString(Expression expr) {
		if (expr instanceof Constant) {
			Value value = (((Constant) expr).getValue().value());
			return value instanceof Literal && EvalUtil.isStringLiteral((Literal) value);
		} else {
			return expr instanceof ReturnsString;
		}
	}
}

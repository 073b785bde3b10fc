/*
 * Implements sameTerm by comparing dictionary ids rather than values. An argument that implements
 * ProvidesLong supplies its id directly. Any other argument is evaluated, and its value is looked
 * up with getID in the solution's dictionary. The left side is resolved before the right, so an
 * error on the left is returned before the right is touched. The result is True exactly when the
 * two ids are equal.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ProvidesLong;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.functions.Function;

import java.util.Collections;
import java.util.List;

/**
 * sameTerm expression
 */
public final class SameTerm extends AbstractExpression implements Function {
	
	private static final String NAME = "sameTerm";
	
	/**
	 * Creates an instance with no arguments, which is the form this function is registered in.
	 */
	public SameTerm() {
		super(Collections.<Expression>emptyList());
	}
	
	@Override
	public String getName() {
		return "sameTerm";
	}
	
	@Override
	public List<String> getNames() {
		return Collections.singletonList(getName());
	}
	
	/**
	 * Create a new `sameTerm` expression with both immediate sub-expressions <code>theLeftArg</code> and
	 * <code>theRightArg</code>.
	 */
	public SameTerm(final Expression theLeftArg, final Expression theRightArg) {
		super(theLeftArg, theRightArg);
	}
	
	@Override
	public ValueOrError evaluate(final ValueSolution solution) {
		MappingDictionary mappings = solution.getDictionary();
		Expression leftArg = getFirstArg();
		Expression rightArg = getSecondArg();
		long leftId;
		// Taking the id straight from a ProvidesLong argument skips evaluating its value and
		// looking it up in the dictionary.
		if (leftArg instanceof ProvidesLong) {
			leftId = ((ProvidesLong) leftArg).longValue(solution);
		}
		else {
			ValueOrError left = leftArg.evaluate(solution);
			if (left.isError()) {
				// An evaluation error is returned unchanged, as the general error rather than
				// being turned into a Boolean.
				return left;
			}
			leftId = mappings.getID(left.value());
		}
		long rightId;
		if (rightArg instanceof ProvidesLong) {
			rightId = ((ProvidesLong) rightArg).longValue(solution);
		}
		else {
			ValueOrError right = getSecondArg().evaluate(solution);
			if (right.isError()) {
				return right;
			}
			rightId = mappings.getID(right.value());
		}
		// Equal ids give True; for example, ids 42 and 42 match, while 42 and 43 do not.
		return ValueOrError.Boolean.of(leftId == rightId);
	}
	
	SameTerm(final SameTerm theSameTerm) {
		super(theSameTerm);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDescription() {
		return "Determines if two terms are the same RDF term.";
	}
	
	@Override
	public String toString() {
		return "SameTerm(" + getFirstArg() + ", " + getSecondArg() + ")";
	}
	
	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}
	
	@Override
	public SameTerm copy() {
		return new SameTerm(this);
	}
}

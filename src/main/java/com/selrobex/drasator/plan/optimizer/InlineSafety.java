package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;

import java.util.function.Predicate;

/**
 * <p>
 * An enum that represents the safety of inlining a Drasator internal ID
 * </p>
 *
 */
public enum InlineSafety {

    /**
     * Always safe
     */
    ALWAYS,

    /**
     * Maybe safe -- depends on manual analysis
     */
    MAYBE,

    /**
     * Never safe
     */
    NEVER,

    /**
     * Depends on the constant value
     */
    CONSTANT_SPECIFIC;

    /**
     * Is inlining via Drasator internal ID safe?
     *
     * @return true if always safe or safe for the specific constant, and false otherwise
     */
    public boolean isSafe() {
        // MAYBE is treated as unsafe. CONSTANT_SPECIFIC counts as safe because forExpression
        // returns it only after canCompareID accepted the value.
        return this == ALWAYS || this == CONSTANT_SPECIFIC;
    }

    public static InlineSafety forExpression(Expression theExpr, PlanVarInfo theVarInfo) {
        // A variable is ALWAYS safe only when the plan's variable info reports equality as
        // identity for it.
        return forExpression(theExpr, theVar -> theVarInfo.isVarWithEqualityAsIdentity(theVar.getName()));
    }

    /**
     * Constants whose values cannot be compared by ID, and every expression that is neither a
     * constant nor a variable, are NEVER safe.
     */
    public static InlineSafety forExpression(Expression theExpr, Predicate<Variable> theIsVarWithEqualityAsIdentity) {
        if (theExpr instanceof Constant) {
           if(canCompareID(((Constant) theExpr).getValue().value())) {
               return CONSTANT_SPECIFIC;
           }
        }
        else if (theExpr instanceof Variable) {
            return theIsVarWithEqualityAsIdentity.test((Variable) theExpr) ? ALWAYS : MAYBE;
        }

        return NEVER;
    }

    /**
     * Any value that is not a resource is cast to Literal, so callers must pass only resources or
     * literals.
     */
    public static boolean canCompareID(Value theValue) {
    	// we'll only inline when the value is a resource,
    	return (theValue instanceof Resource	
  		// or, when the value is a literal whose datatype is not in the unsafe list below.
  		// typed literals with differing lexical forms may actually be equal values,
  		// and literals that look the same may be distinct values.
        // e.g. "01"^^xsd:int vs. "1"^^xsd:int
        // e.g. "1"^^xsd:int vs. "1.0"^^xsd:decimal

  			|| isSafeDatatype(((Literal)theValue).datatype()));
    }

    public static boolean isSafeDatatype(Datatype dt) {
    	switch (dt) {
    	// these are unsafe, because their lexical form could be different
    	// from the value form:
    	//       "01"^^xsd:int vs. "1"^^xsd:int
        case INT:
        case INTEGER:
        case SHORT:
        case BYTE:
        case NON_POSITIVE_INTEGER:
        case NEGATIVE_INTEGER:
        case NON_NEGATIVE_INTEGER:
        case POSITIVE_INTEGER:
        case UNSIGNED_INT:
        case UNSIGNED_BYTE:
        case UNSIGNED_SHORT:
        case LONG:
        case UNSIGNED_LONG:
        // dates, times and durations can have several lexical forms for the same value
        case DATE:
        case TIME:
        case DATETIME:
        case DATETIMESTAMP:
        case GMONTH:
        case GMONTHDAY:
        case GYEARMONTH:
        case GYEAR:
        case GDAY:
        case DURATION:
        case DURATION_DAYTIME:
        case DURATION_YEARMONTH:
        // these and anything with lexical vs value space differences...
        case FLOAT:
        case DOUBLE:
        case DECIMAL:
        	return false;
        // Datatypes not listed, such as plain strings, count as safe.
        default:
        	return true;
    	}
    }
}

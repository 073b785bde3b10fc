package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.plan.filter.LiteralComparator;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.io.Serializable;

/**
 * Implements a SPARQL-compatible comparison function for arbitrary RDF terms.  See: https://www.w3.org/TR/sparql11-query/#OperatorMapping
 */
public final class ValueComparator implements Serializable {
    /**
     * The two instances differ only in the literal comparator used for the final literal step.
     */
    public static final ValueComparator EXTENDED = new ValueComparator(LiteralComparator.EXTENDED);
	public static final ValueComparator SPEC = new ValueComparator(LiteralComparator.SPEC);
	
	
	private final LiteralComparator mLiteralComparator;

	private ValueComparator(LiteralComparator theLiteralComparator) {
		mLiteralComparator = theLiteralComparator;
	}
	
	public LiteralComparator getLiteralComparator() {
		return mLiteralComparator;
	}
	/**
	 * Compares the <code>theValue</code> with <code>theOtherValue</code> for order.
	 * <p>
	 * According to the <a href="https://www.w3.org/TR/rdf-sparql-query/#OperatorMapping">SPARQL Operator Mapping</a>:
	 * <ul>
	 * <li>blank nodes are "comparable but not orderable," which we define lexicographically by {@link BNode#id()}</li>
	 * <li>IRIs are lexicographically compared using their Java string equivalent</li>
	 * <li>Literals use {@code literalComparator}</li>
	 * </ul>
	 * @return the value result for both operands
	 */
	public ValueOrError.Int compare(Value theValue, Value theOtherValue) {
		// Order is null, then blank nodes, IRIs, statements and literals, each group sorting after
		// the previous one. The same reference, including both null, is equal.
		if (theValue == theOtherValue) {
			return ValueOrError.Zero;
		}
		
		// null comes before everything else
		if (theValue == null) {
			return ValueOrError.MinusOne;
		}
		else if (theOtherValue == null) {
			return ValueOrError.One;
		}
		
		// sort bnodes next
		boolean aIsFirstBNode = theValue instanceof BNode;
		boolean aIsSecondBNode = theOtherValue instanceof BNode;
		
		if (aIsFirstBNode && aIsSecondBNode) {
			// compare lexical values
			return ValueOrError.Int.normalize(((BNode) theValue).id().compareTo(((BNode) theOtherValue).id()));
		}
		else if (aIsFirstBNode) {
			return ValueOrError.MinusOne;
		}
		else if (aIsSecondBNode) {
			return ValueOrError.One;
		}
		
		// uris next
		boolean aIsFirstURI = theValue instanceof IRI;
		boolean aIsSecondURI = theOtherValue instanceof IRI;
		
		if (aIsFirstURI && aIsSecondURI) {
			// compare lexical values, type wrapping doesn't matter
			return ValueOrError.Int.normalize(theValue.toString().compareTo(theOtherValue.toString()));
		}
		else if (aIsFirstURI) {
			return ValueOrError.MinusOne;
		}
		else if (aIsSecondURI) {
			return ValueOrError.One;
		}

        // statements after that
        boolean aIsFirstStatement = theValue instanceof Statement;
        boolean aIsSecondStatement = theOtherValue instanceof Statement;

        if (aIsFirstStatement && aIsSecondStatement) {
            Statement aLeft = (Statement) theValue;
            Statement aRight = (Statement) theOtherValue;

            // compare subject, predicate, object, and context as relevant.
            return compareStatements(aLeft, aRight);
        }
        else if (aIsFirstStatement) {
           return ValueOrError.MinusOne;
        }
        else if (aIsSecondStatement) {
            return ValueOrError.One;
        }

		// remaining types are RDF literals
		Literal aLit = (Literal) theValue;
		// Anything not matched above is cast to Literal, so any other Value type throws
		// ClassCastException.
		Literal aOtherLiteral = (Literal) theOtherValue;
		
		return mLiteralComparator.compare(aLit, aOtherLiteral);
	}

    /**
     * Compares subject, predicate, object and then context, returning at the first error or
     * non-zero result.
     */
    private ValueOrError.Int compareStatements(Statement theLeft, Statement theRight) {
        ValueOrError.Int cmp = compare(theLeft.subject(), theRight.subject());
        if (cmp.isError()) {
            return cmp;
        }
        else if (cmp.intValue() != 0) {
            return cmp;
        }

        cmp = compare(theLeft.predicate(), theRight.predicate());
        if (cmp.isError()) {
            return cmp;
        }
        else if (cmp.intValue() != 0) {
            return cmp;
        }

        cmp = compare(theLeft.object(), theRight.object());
        if (cmp.isError()) {
            return cmp;
        }
        else if (cmp.intValue() != 0) {
            return cmp;
        }

        boolean isLeftDefaultGraph = Values.isDefaultGraph(theLeft.context());
        boolean isRightDefaultGraph = Values.isDefaultGraph(theRight.context());

        // The default graph sorts before any named graph, and two default graphs are equal. Two
        // named contexts go through compare.
        if (isLeftDefaultGraph || isRightDefaultGraph) {
            if (!isLeftDefaultGraph) {
                return ValueOrError.Int.One;
            }
            else if (!isRightDefaultGraph) {
                return ValueOrError.Int.MinusOne;
            }
            else {
                return ValueOrError.Zero;
            }
        }
        else {
            return compare(theLeft.context(), theRight.context());
        }
    }

}

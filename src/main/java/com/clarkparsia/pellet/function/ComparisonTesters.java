/*
 * Provides the six comparison built-ins as BooleanFunction instances, which FunctionRegistry
 * registers by their Function key. The equality testers compare numbers after promotion and other
 * values by class and equals, and NOT_EQUAL inverts the outcome. The ordering testers share
 * comparesWell, which turns a comparison sign into a result using the lt and inclusive flags. They
 * order plain literals lexically, numbers after promotion, and other values through a
 * facet-restricted data range from the datatype reasoner.
 */
package com.clarkparsia.pellet.function;

import com.clarkparsia.pellet.api.term.builtins.Facets;
import com.clarkparsia.pellet.api.term.builtins.Functions;
import com.clarkparsia.pellet.api.term.builtins.Literals;
import com.clarkparsia.pellet.api.term.entity.Facet;
import com.clarkparsia.pellet.api.term.entity.Literal;
import com.clarkparsia.pellet.api.term.entity.LiteralValue;
import com.clarkparsia.pellet.api.term.entity.NamedDatatype;
import com.clarkparsia.pellet.api.term.function.Function;
import com.clarkparsia.pellet.datatypes.Datatype;
import com.clarkparsia.pellet.datatypes.DatatypeReasonerImpl;
import com.clarkparsia.pellet.datatypes.RestrictedDataRange;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Objects;

public class ComparisonTesters {
    private static final Logger LOGGER = LoggerFactory.getLogger(ComparisonTesters.class);
	public final static BooleanFunction EQUAL = new EqualityTester(Functions.EQUAL, false);

	public final static BooleanFunction GREATER_THAN = new OrderingTester(Functions.GREATER_THAN, false, false);

	public final static BooleanFunction GREATER_THAN_OR_EQUAL = new OrderingTester(Functions.GREATER_THAN_OR_EQUAL, false, true);

	public final static BooleanFunction LESS_THAN = new OrderingTester(Functions.LESS_THAN, true, false);

	public final static BooleanFunction LESS_THAN_OR_EQUAL = new OrderingTester(Functions.LESS_THAN_OR_EQUAL, true, true);

	public final static BooleanFunction NOT_EQUAL = new EqualityTester(Functions.NOT_EQUAL, true);

	private static class EqualityTester extends BooleanFunction {

		private final Function function;
		
		/**
		 * When set, the outcome of a successful comparison is inverted, turning equality into
		 * inequality.
		 */
		private boolean flip;
		
		private EqualityTester(final Function function, final boolean flip) {
			this.function = function;
			this.flip = flip;
		}
		
		@Override
		public Function getFunction() {
			return function;
		}

		@Override
		protected boolean internalEval(final FunctionArgs thePArgs) {
			Object aval = thePArgs.getObject(0);
			Object bval = thePArgs.getObject(1);
			
			// Numbers go through promotion and a comparison visitor instead of equals, so their
			// classes need not match, unlike the branch below.
			if (aval instanceof Number && bval instanceof Number) {
				final NumericPromotion aPromoter = new NumericPromotion();
			    final Number anum = (Number) aval;
			    final Number bnum = (Number) bval;
				aPromoter.promote(anum, bnum);
				final NumericComparisonVisitor v = new NumericComparisonVisitor();

				final int cmp = aPromoter.accept(v).intValue();

				// A zero comparison means equal, so EQUAL yields true and NOT_EQUAL false; any
				// other result yields flip.
				if (cmp == 0) {
					return !flip;
				}

				return (false ^ flip);
			}
			
			else if (aval != null && bval != null) {
				// Non-numeric values must share a class and be equal, so a String never equals a
				// non-String; flip then inverts the result.
				return ( (aval.getClass().equals(bval.getClass()) && aval.equals(bval)) ^ flip);
			}
			else {
				// If either value is null, both EQUAL and NOT_EQUAL return false.
				return false;
			}
		}
	}

	private static class OrderingTester extends BooleanFunction {
		private final Function function;

		private final boolean lt;
		private final boolean inclusive;

		private OrderingTester(final Function function, final boolean flip,
				final boolean inclusive) {
			this.function = function;
			this.lt = flip;
			this.inclusive = inclusive;
		}
		
		@Override
		public Function getFunction() {
			return function;
		}

		/**
		 * Maps a comparison sign to the answer. With lt=true and inclusive=true
		 * (LESS_THAN_OR_EQUAL), -1 and 0 give true and 1 gives false. With lt=false and
		 * inclusive=false (GREATER_THAN), only a positive value gives true.
		 */
		private boolean comparesWell(int comparison) {
			if (lt && (comparison < 0)) {
				return true;
			} else if (!lt && (comparison > 0)) {
				return true;
			} else if (inclusive && (comparison == 0)) {
				return true;
			} else {
				return false;
			}
		}
		
		@SuppressWarnings({"unchecked", "rawtypes"})
		@Override
		protected boolean internalEval(final FunctionArgs args) {
			final LiteralValue l1 = args.getLiteral(0);
			final LiteralValue l2 = args.getLiteral(1);
			Object l1val = Literals.getValue(l1);
			Object l2val = Literals.getValue(l2);
			
			// An unbound variable has no value to compare, so any ordering involving one is false.
			if (l1.isVariable() || l2.isVariable()) {
				return false;
			}

			if (l1val instanceof Literal) {
				if (l2val instanceof Literal) {
					Literal lit1 = (Literal)l1val;
					Literal lit2 = (Literal)l2val;
					String l1str = lit1.getLexicalValue();
					String l2str = lit2.getLexicalValue();
					String l1lang = lit1.getLanguage();
					String l2lang = lit2.getLanguage();
					String l1data = lit1.getDatatype().getName();
					String l2data = lit2.getDatatype().getName();
					if (Objects.equal(l1lang, l2lang) && Objects.equal(l1data, l2data)) { // Cannot compare if different lang tag or datatype
						// Uses String.compareTo on the lexical forms, so "apple" against "banana"
						// is negative; digits compare character by character, so "10" sorts before
						// "9".
						return comparesWell(l1str.compareTo(l2str));
					}
				}
				return false; // Failed comparing two strings.
			}
			
			if (l2val instanceof Literal) {
				return false; // Mistype. One argument is not a String like the other.
			}
			
			if (l1val instanceof Number && l2val instanceof Number) {
				final NumericPromotion aPromoter = new NumericPromotion();
			    final Number l1num = (Number) l1val;
			    final Number l2num = (Number) l2val;
				aPromoter.promote(l1num, l2num);
				final NumericComparisonVisitor v = new NumericComparisonVisitor();
				final Integer cmp = aPromoter.accept(v);
				return comparesWell(cmp);
			}
      else {
        NamedDatatype type1 = null;
        Datatype<?> d1;


        // Values that are neither plain literals nor both numbers are compared through the first
        // argument's datatype, which requires that argument to be a Literal.
        type1 = ((Literal) l1).getDatatype();
        try {
          d1 = DatatypeReasonerImpl.coreDatatypes.get(type1).getPrimitiveDatatype();
          // The facet bounds the range by the second value. For LESS_THAN it is MAX_EXCLUSIVE, a
          // range of values below l2val, so containment of l1val means l1 < l2.
          Facet f = lt ? (inclusive ? Facets.MAX_INCLUSIVE : Facets.MAX_EXCLUSIVE) : (inclusive ? Facets.MIN_INCLUSIVE : Facets.MIN_EXCLUSIVE);
          RestrictedDataRange dr = d1.asDataRange().applyConstrainingFacet(f, l2val);
          return dr.contains(l1val);
        }
        catch (Exception e) {
          LOGGER.warn("Unexpected datatype reasoner exception comparaing two literals ('{}','{}'). Treating as incomparable.", l1, l2);
          return false; // If there was an error in a data range, then treat as incomparable.
        }
      }
		}
	}
}

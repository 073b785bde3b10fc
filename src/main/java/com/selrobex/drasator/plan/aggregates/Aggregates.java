/*
 * Static helpers for aggregates: factory methods for the standard SPARQL aggregates, preparation
 * of a group's aggregates with DISTINCT handling, and rendering to explain and SPARQL text. init
 * prepares aggregates keyed by output variable. It passes each one through withDistinct, which
 * wraps distinct aggregates in a filtering decorator chosen from the input's sort order.
 */
package com.selrobex.drasator.plan.aggregates;

import com.carrotsearch.hppc.ObjectIntMap;
import com.carrotsearch.hppc.ObjectIntScatterMap;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.operator.DistinctLongsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.DistinctSolutionsFilterFactory;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.util.SPARQLRenderer;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class Aggregates {

	/**
	 * Throws, so the class cannot be instantiated, even by reflection.
	 */
	private Aggregates() {
		throw new AssertionError();
	}

	public static Aggregate count(Expression theVar, boolean theDistinct) {
		return new Count(theDistinct, theVar);
	}

	public static Aggregate min(Expression theVar, boolean theDistinct) {
		return new Min(theDistinct, theVar);
	}

	public static Aggregate max(Expression theVar, boolean theDistinct) {
		return new Max(theDistinct, theVar);
	}

	public static Aggregate sum(Expression theVar, boolean theDistinct) {
		return new Sum(theDistinct, theVar);
	}

	public static Aggregate avg(Expression theVar, boolean theDistinct) {
		return new Avg(theDistinct,theVar);
	}

	public static Aggregate sample(Expression theVar, boolean theDistinct) {
		return new Sample(theDistinct, theVar);
	}

	public static Aggregate groupConcat(Expression theVar, Expression theSep, boolean theDistinct) {
		// A null separator defaults to a single space.
		return new GroupConcat(theDistinct, (theSep == null) ? Expressions.constant(" ") : theSep, theVar);
	}

    /**
     * The result map is inverted: each prepared aggregate becomes the key and its output variable
     * the value, and initialize is called on the wrapped aggregate before it is stored.
     */
    public static ObjectIntMap<Aggregate> init(final Map<Integer, Aggregate> theAggregates, final SortType theSortType, final DistinctLongsFilterFactory theValuesFilterFactory, final DistinctSolutionsFilterFactory theSolnFilterFactory) {
		final ObjectIntMap<Aggregate> aAggregates = new ObjectIntScatterMap<>(theAggregates.size());
		theAggregates.forEach((theVar, theAgg) -> {
			Aggregate aAgg = withDistinct(theAgg, theSortType, theValuesFilterFactory, theSolnFilterFactory);
			aAgg.initialize();
			aAggregates.put(aAgg, theVar);
		});
		return aAggregates;
	}

    public static Aggregate withDistinct(final Aggregate theAggregate, final SortType theArgSortType, final DistinctLongsFilterFactory theValuesFilterFactory, final DistinctSolutionsFilterFactory theSolnFilterFactory) {
		// Non-distinct aggregates are returned unchanged. A wildcard argument gets a
		// solution-level distinct filter; a simply sorted input selects the sorted variant keyed
		// on the single sort key.
		if (theAggregate.isDistinct()) {
			if (Expressions.isWildcard(theAggregate.getArg())) {
				return theArgSortType.isSimpleSorted() ? new SortedDistinctSolutionsAggregate(theAggregate, theArgSortType.getSingleSortKey(), theSolnFilterFactory) : new DistinctSolutionsAggregate(theAggregate, theSolnFilterFactory);
			}
			else {
                // A non-wildcard argument must be a Variable, or the cast throws. The sorted
                // variant is chosen only when the input is simply sorted and its sort key compares
                // == with the variable's name; otherwise DistinctAggregate filters values through
                // theValuesFilterFactory.
                return  theArgSortType.isSimpleSorted() && theArgSortType.getSingleSortKey() == (((Variable) theAggregate.getArg()).getName()) ? new SortedDistinctAggregate(theAggregate) : new DistinctAggregate(theAggregate, theValuesFilterFactory);
            }
        }
        else {
			return theAggregate;
		}
	}

	public static String toExplainString(PlanVarInfo theInfo, Aggregate theAggregate) {
		String aName = theAggregate.getName();
        return aName + "(" + (theAggregate.isDistinct() ? "DISTINCT " : "") +
            theAggregate.getArgs().stream()
                .map(theExpr -> SPARQLRenderer.SPARQLExpressionRenderer.toSPARQLString(theInfo, theExpr))
                .collect(Collectors.joining(", ")) + ")";
	}

    public static String toSPARQLString(final PlanVarInfo theInfo, final Aggregate theAggregate) {
        // Names containing a colon are written as IRIs, so tag:drasator:api:array becomes
        // <tag:drasator:api:array>; other names are used as is.
        String aName = theAggregate.getName().contains(":") ? String.format("<%s>", theAggregate.getName()) : theAggregate.getName();
        Function<Expression, String> renderArg = SPARQLRenderer.SPARQLExpressionRenderer.render(theInfo);
        // GROUP_CONCAT puts its separator after a semicolon, so this branch renders only the first
        // argument followed by the separator.
        if (theAggregate instanceof GroupConcat) {
            return aName + "(" + (theAggregate.isDistinct() ? "DISTINCT " : "") + renderArg.apply(theAggregate.getArg()) + " ; SEPARATOR = \"" + ((GroupConcat)theAggregate).getSep() + "\")";
        }
        return aName + "(" + (theAggregate.isDistinct() ? "DISTINCT " : "") +
                theAggregate.getArgs().stream()
                        .map(renderArg)
                        .collect(Collectors.joining(", ")) + ")";
    }

    /**
     * Sets the new arguments on the result of copy() rather than on agg.
     */
    public static Aggregate copyForArguments(Aggregate agg, List<Expression> args) {
        final Aggregate newAgg = agg.copy();
        newAgg.setArgs(args);
        return newAgg;
    }
}

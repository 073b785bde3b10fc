/*
 * Groups scan nodes by the set of JSON array prefixes their variables depend on, so scans that
 * unroll the same arrays share one multimap key. For each scan, the subject, predicate and object
 * variables are traced through their binding expressions back to base variables that have a path.
 * Every path prefix ending at an array element is collected, deduplicated and wrapped as a
 * PathRef. The PathRefs form a sorted set used as the key.
 */
package com.selrobex.drasator.virtual.vega.json;

import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.filter.functions.string.TemplateFunction;
import com.selrobex.drasator.virtual.vega.mapping.UriTemplate;
import com.selrobex.drasator.virtual.vega.mongodb.PathRef;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.calcite.rel.type.RelDataType;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.HashMultimap;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.SetMultimap;

public class JsonMappingArrayGrouping {

	/**
	 * Determine which scan nodes can be satisfied by a common path map.
	 */
	public static SetMultimap<Set<PathRef>, ScanNode> arrangeScansByArrayProducts(Stream<ScanNode> scans,
																																								IntFunction<Expression> binds,
																																								ToIntFunction<String> varIds,
																																								IntFunction<ImmutableList<PathElement>> varToPath,
																																								RelDataType defaultType) {
		// Keys compare by set equality, so scans over identical array prefixes collect under one
		// key; a scan with no variables, or none reaching an array, lands under the empty set.
		SetMultimap<Set<PathRef>, ScanNode> result = HashMultimap.create();
		scans.forEach((scan) -> {
			// A HashSet removes duplicate prefixes when two terms reach the same array before the
			// PathRefs are built.
			Set<ImmutableList<PathElement>> arrays = new HashSet<>();
			Consumer<QueryTerm> c = (t) -> {
				if(t.isVariable()) {
					getArrays(binds, varIds, varToPath, t.getName()).forEach(arrays::add);
				}
			};
			c.accept(scan.getSubject());
			c.accept(scan.getPredicate());
			c.accept(scan.getObject());
			// TreeSet needs PathRef to be comparable; it orders the key set by that ordering.
			result.put(arrays.stream().map(a -> new PathRef(a, defaultType)).collect(Collectors.toCollection(TreeSet::new)), scan);
		});
		return result;
	}

	/**
	 * Derived variables (those with a binding expression) recurse into the variables they use;
	 * base variables yield each prefix of their path that ends at an Array element.
	 */
	private static Stream<ImmutableList<PathElement>> getArrays(IntFunction<Expression> binds,
																													ToIntFunction<String> varIds,
																													IntFunction<ImmutableList<PathElement>> varToPath,
																													Integer var) {
		// Variable ids are non-negative; a negative id fails with IllegalArgumentException.
		Preconditions.checkArgument(var >= 0);

		Expression expr = binds.apply(var);
		if(expr != null) { //derived var
			List<Integer> vars;
			if(expr instanceof TemplateFunction) {
				TemplateFunction tf = (TemplateFunction) expr;
				// Template placeholders are names, so each is turned into a variable id through
				// varIds before recursing.
				vars = Lists.transform(new UriTemplate(tf.getTemplateString(), false, false).getVariableNames(), varIds::applyAsInt);
			} else {
				// Only direct Variable arguments are followed; arguments that are other
				// expressions are not descended into.
				vars = expr.getArgs().stream()
					.filter(Variable.class::isInstance)
					.map(Variable.class::cast)
					.map(Variable::getName).collect(Collectors.toList());
			}
			return vars.stream().flatMap((v) -> getArrays(binds, varIds, varToPath, v));
		}
		// A base variable must have a path; a null path fails with NullPointerException.
		ImmutableList<PathElement> path = Preconditions.checkNotNull(varToPath.apply(var));
		List<ImmutableList<PathElement>> arrays = new ArrayList<>();
		List<PathElement> subPath = new ArrayList<>();
		// Example: path a(Object), b(Array), c(Object), d(Array) yields the prefixes [a,b] and
		// [a,b,c,d]; a path with no arrays yields nothing.
		for(PathElement element : path) {
			subPath.add(element);
			if(element.getType() == PathElement.Type.Array) {
				arrays.add(ImmutableList.copyOf(subPath));
			}
		}
		return arrays.stream();
	}
}

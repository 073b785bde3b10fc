package com.selrobex.drasator.virtual.vega;

import com.selrobex.drasator.plan.MutableSimpleVarInfo;
import com.selrobex.drasator.plan.SimpleVarInfo;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.ImmutableSortedMap;
import shadow.com.google.common.google.common.collect.Maps;

/**
 * Variable analysis information related to a RelQuery.
 * 
 */
public class RelQueryVarInfo extends MutableSimpleVarInfo
{

	/**
	 * A mapping from varIdx to (unevaluated) binding term map.
	 */
	private ImmutableMap<Integer, TermMap> mVarBindings;

	/**
	 * Starts with no bindings and no assured variables.
	 */
	public RelQueryVarInfo() {
		super(ImmutableSet.of());
		mVarBindings = ImmutableMap.of();
	}

	public RelQueryVarInfo(final Map<Integer, TermMap> theVarBindings,
	                       final Set<Integer> theAssuredVars) {
		super(ImmutableSet.copyOf(theAssuredVars));
		mVarBindings = ImmutableMap.copyOf(theVarBindings);
	}

	/**
	 * @return the map of variable bindings in this query expression - this is an orthogonal set to the set
	 *         of equality expressions in this query expression
	 */
	public ImmutableMap<Integer, TermMap> getVarBindings() { return mVarBindings; }

	/**
	 * Return all variables defined by this representation.
	 */
	@Override
	public ImmutableSet<Integer> getAllVars() {
		ImmutableSet.Builder<Integer> aBuilder = new ImmutableSet.Builder<>();

		// Bound variables are included even when the superclass does not track them.
		aBuilder.addAll(mVarBindings.keySet());

    aBuilder.addAll(super.getAllVars());

		return aBuilder.build();
	}

	@Override
	public RelQueryVarInfo remove(final int var) {
		// The superclass drops the variable's own state; here only its binding is removed.
		super.remove(var);
		mVarBindings = ImmutableMap.copyOf(Maps.filterKeys(mVarBindings, x -> x != var));
		return this;
	}

	/**
	 * Sort the variable bindings in this object.
	 * 
	 * @return the object whose var bindings have been sorted.
	 */
	public RelQueryVarInfo sortVarBindings() {
		// Rebuilds the bindings ordered by ascending variable id, so iteration order follows the
		// id.
		mVarBindings =
		        ImmutableSortedMap.copyOf(Map.copyOf(mVarBindings),
		                Comparator.comparing(Function.identity(), Integer::compareTo));
		return this;
	}

	@Override
	public RelQueryVarInfo mergeVarPositions(SimpleVarInfo theOther) {
		return (RelQueryVarInfo) super.mergeVarPositions(theOther);
	}

	@Override
	public RelQueryVarInfo mergeVarPositions(final SimpleVarInfo theOther,
	                                         final Predicate<Integer> theFilter) {
    return (RelQueryVarInfo) super.mergeVarPositions(theOther, theFilter);
	}

  @Override
	public RelQueryVarInfo copy() {
		// The constructor carries only bindings and assured variables, so variable positions are
		// merged in afterwards.
		return new RelQueryVarInfo(mVarBindings, mAssuredVars).mergeVarPositions(this);
	}

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof RelQueryVarInfo) {
      RelQueryVarInfo aRelQueryVarInfo = (RelQueryVarInfo) obj;
      // Two instances are equal only if both the superclass state and the bindings match.
      return super.equals(obj) &&
              getVarBindings().equals(aRelQueryVarInfo.getVarBindings());
    }
    return false;
  }

}

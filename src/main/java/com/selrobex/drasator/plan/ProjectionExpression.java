/*
 * Holds an immutable, ordered list of ProjectionElements, each mapping a source term to a target
 * variable id, and runs them in list order from one solution into another. Instances come from an
 * element iterable or from the nested Builder. Its add overloads turn plain variable ids into
 * elements, pair a source variable or QueryTerm with a target, or take ready elements, and build
 * freezes the list. getProjectedVariables and getSourceVars are lazy views re-evaluated on each
 * iteration. copy deep-copies every element, while equality and hashing depend only on the element
 * list.
 */
package com.selrobex.drasator.plan;

import com.selrobex.common.base.Copyable;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Variable;

import java.util.Iterator;
import java.util.Objects;
import java.util.stream.Stream;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Iterables;

/**
 *
 * An ordered sequence of ProjectionElements that should all be executed against
 * a single binding.
 */
public final class ProjectionExpression implements Iterable<ProjectionElement>, Copyable<ProjectionExpression> {

    /**
     * List order is the order apply runs the elements in; the list is immutable, so it never
     * changes after construction.
     */
    private final ImmutableList<ProjectionElement> mProjections;

    public ProjectionExpression(Iterable<ProjectionElement> theProjections) {
        // Copies the iterable into an immutable list, so later changes to the caller's collection
        // don't reach this expression.
        this(ImmutableList.copyOf(theProjections));
    }
    public ProjectionExpression(ImmutableList<ProjectionElement> theProjections) {
        // Stored as given, since an ImmutableList can't be modified afterwards.
        mProjections = theProjections;
    }

    /**
     * Each id becomes one element through ProjectionElement.of, in argument order; e.g. of(3, 5)
     * yields two elements, first for 3 then for 5.
     */
    public static ProjectionExpression of(int... theVars) {
        return ProjectionExpression.builder()
                                   .add(theVars)
                                   .build();
    }

    public static ProjectionExpression of(Iterable<Integer> theVars) {
        return ProjectionExpression.builder()
                                   .add(theVars)
                                   .build();
    }

    public Iterable<Integer> getProjectedVariables() {
        // One target per element in element order, so a target written by two elements appears
        // twice here.
        return Iterables.transform(mProjections, ProjectionElement::getProjectionTarget);
    }

    public Iterable<Integer> getSourceVars() {
        // Only elements whose source is a Variable contribute, so the result can be shorter than
        // size(); e.g. elements [var 1 -> 2, constant -> 3] give just [1].
        return Iterables.transform(Iterables.filter(mProjections, e -> e.getProjectionSource() instanceof Variable),
                                   e -> e.getProjectionSource().getName());
    }

    public ProjectionElement elementAt(int i) {
        return mProjections.get(i);
    }
    public int size() {
        return mProjections.size();
    }
    public Stream<ProjectionElement> stream() {
        return mProjections.stream();
    }
    @Override
    public ProjectionExpression copy() {
        // Deep copy: each element is copied, not only the list holding them.
        ImmutableList.Builder<ProjectionElement> aBuilder = ImmutableList.builder();
        for(ProjectionElement aElem : mProjections) {
            aBuilder.add(aElem.copy());
        }
        return new ProjectionExpression(aBuilder.build());
    }

    @Override
    public Iterator<ProjectionElement> iterator() {
        return mProjections.iterator();
    }

    /**
     * Apply the projection to the source solution, setting variable values in the destination solution
     *
     * @param theSourceSolution The source solution contained bound values for variables
     * @param theSolution The destination solution receiving projected bindings
     */
    public void apply(Solution theSourceSolution, Solution theSolution) {
        // All elements read from the same source solution and are applied one after another in
        // list order.
        for(ProjectionElement aElem : mProjections) {
            aElem.apply(theSourceSolution, theSolution);
        }
    }

    @Override
    public int hashCode() {
        // Hash depends only on the element list, matching equals below.
        return Objects.hash(mProjections);
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == null) {
            return false;
        }
        else if(obj == this) {
            return true;
        }
        else if(obj instanceof ProjectionExpression) {
            // Element order matters: the same elements in a different order make unequal
            // expressions.
            return mProjections.equals(((ProjectionExpression)obj).mProjections);
        }
        else {
            return false;
        }
    }

    @Override
    public String toString() {
        // Elements are joined with ", ", e.g. "a, b".
        return Joiner.on(", ").join(mProjections);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
      private final ImmutableList.Builder<ProjectionElement> mList = ImmutableList.builder();

      public Builder add(int theVar) {
          mList.add(ProjectionElement.of(theVar));
          return this;
      }
      public Builder add(int... theVars) {
          for(int aVar : theVars) {
              mList.add(ProjectionElement.of(aVar));
          }
          return this;
      }
      public Builder add(Iterable<Integer> theVars) {
          for(int aVar : theVars) {
              mList.add(ProjectionElement.of(aVar));
          }
          return this;
      }
      public Builder add(ProjectionElement theElem) {
          mList.add(theElem);
          return this;
      }
      public Builder add(int theSource, int theVar) {
          // Wraps the source id in a variable expression, so the target takes the value bound to
          // theSource rather than a constant.
          mList.add(new ProjectionElement(Expressions.variable(theSource), theVar));
          return this;
      }

      public Builder add(QueryTerm theSource, int theVar) {
          mList.add(new ProjectionElement(theSource, theVar));
          return this;
      }
      public ProjectionExpression build() {
          ImmutableList<ProjectionElement> aList = mList.build();
          // The accumulated elements are frozen in insertion order into the new expression.
          return new ProjectionExpression(aList);
      }
    }
}

/*
 * Adapts an operator whose solutions each hold a path literal into an iterator of immutable paths.
 * computeNext takes one solution, converts it with asPath, and returns that path once for each
 * unit of the solution's multiplicity. Repeat copies wait in mMultiplicityBinding between calls.
 * asPath builds one edge per edge solution through asEdge and asBindingSet, then adds start and
 * end bindings read from the requested terminal variables. Those variable names are resolved to
 * plan ids once, in the constructor. close releases the disposable mark and closes the operator.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.rdf.query.Edge;
import com.selrobex.common.rdf.query.ImmutableEdge;
import com.selrobex.common.rdf.query.ImmutablePath;
import com.selrobex.common.rdf.query.Path;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.eval.ExecutionException;
import com.selrobex.drasator.plan.eval.operator.PathLiteral;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Value;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.BindingSets;
import com.drasator.stark.query.impl.MapBindingSet;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import shadow.com.google.common.google.common.collect.AbstractIterator;

public final class OpBasedPathIteration extends AbstractIterator<Path> implements CloseableIterator<Path> {
    
    private static final BindingSet NO_BINDINGS = BindingSets.empty();
    
    private final SolutionIterator<?> mOp;
    /**
     * Holds the remaining copies of the last path when its multiplicity was above one. It is
     * drained before the operator is advanced again.
     */
    private Iterator<Path> mMultiplicityBinding;
    private final int mPathVar;
    private final String mStartVar;
    private final String mEndVar;

    private final MappingDictionary mDict;
    private final PlanVarInfo mVarInfo;
    /**
     * Names and ids form parallel arrays, so index i in one matches index i in the other. Both are
     * null when no terminal variables were requested.
     */
    private final String[] mPathStartVarNames;
    private final int[] mPathStartVars;
    private final String[] mPathEndVarNames;
    private final int[] mPathEndVars;

    public OpBasedPathIteration(SolutionIterator theOp,
                                int thePathVar, String theStartVar, String theEndVar,
                                List<String> thePathStartVars, List<String> thePathEndVars,
                                MappingDictionary theDict,
                                PlanVarInfo theVarInfo) {
        mOp = theOp;
        mPathVar = thePathVar;
        mStartVar = theStartVar;
        mEndVar = theEndVar;

        mDict = theDict;
        mVarInfo = theVarInfo;

        // Names must be resolved first because the id arrays are derived from them. An empty list
        // becomes null, and the null passes through getExtraVars and getPathBindings.
        mPathStartVarNames = getExtraVarNames(thePathStartVars);
        mPathEndVarNames   = getExtraVarNames(thePathEndVars);
        mPathStartVars     = getExtraVars(mPathStartVarNames, theVarInfo);
        mPathEndVars       = getExtraVars(mPathEndVarNames, theVarInfo);

        // Paired with markReleased in close.
        Disposables.markCreated(this);
    }

    private int[] getExtraVars(String[] thePathTerminalVars, PlanVarInfo theVarInfo) {
        // Keeps name order, so names {"s", "o"} become their two plan ids in that same order.
        return thePathTerminalVars == null ? null : Stream.of(thePathTerminalVars).mapToInt(theVarInfo::getVarId).toArray();
    }

    private String[] getExtraVarNames(List<String> thePathTerminalVars) {
        // The list must be non-null. Turning an empty list into null lets getPathBindings return
        // the shared empty binding set without allocating.
        return !thePathTerminalVars.isEmpty() ? thePathTerminalVars.toArray(new String[0]) : null;
    }

    @Override
    public void close() throws ExecutionException {
        Disposables.markReleased(this);
        mOp.close();
    }

    @Override
    protected Path computeNext() throws ExecutionException {
        // repeat the previous path as many times as its solution's multiplicity
        if (mMultiplicityBinding != null && mMultiplicityBinding.hasNext()) {
            return mMultiplicityBinding.next();
        }
        
        // Reached only when no repeats of the previous path are pending.
        if (mOp.hasNext()) {
            Solution aSoln = (Solution) mOp.next();
            long aMultiplicity = aSoln.getMultiplicity();
            Path aPath = asPath(aSoln);
            if (aMultiplicity > 1) {
                // For multiplicity 3, this iterator yields the same path object three times. The
                // first is returned now and the next two calls return the rest. Multiplicity 0 or
                // 1 returns the path once.
                mMultiplicityBinding = Stream.generate(() -> aPath).limit(aMultiplicity).iterator();
                return mMultiplicityBinding.next();
            } else {
                return aPath;
            }
        }
        else {
            // Tells AbstractIterator that iteration is finished.
            return endOfData();
        }
    }

    private Path asPath(Solution theSolution) {
        // The path variable must hold a PathLiteral, or the cast fails. The edge array is sized
        // from length() but filled from getEdges(), so the two must agree.
        PathLiteral aPathLiteral = (PathLiteral) theSolution.getValue(mPathVar, mDict).value();
        Edge[] aEdges = new Edge[aPathLiteral.length()];
        Solution[] aEdgeSolutions = aPathLiteral.getEdges();
        int i = 0;
        for(Solution aSolution : aEdgeSolutions) {
            aEdges[i] = asEdge(aSolution);
            i++;
        }

        BindingSet aStartBindings = getPathBindings(theSolution, mPathStartVarNames, mPathStartVars);
        BindingSet aEndBindings = getPathBindings(theSolution, mPathEndVarNames, mPathEndVars);

        return new ImmutablePath(Arrays.asList(aEdges), aStartBindings, aEndBindings);
    }

    private BindingSet getPathBindings(Solution theSolution, String[] theTerminalVarNames, int[] theTerminalVars) {
        if (theTerminalVarNames == null) {
            return NO_BINDINGS;
        }

        // Variables whose value is an error are left out, so the set may hold fewer entries than
        // there are names.
        MapBindingSet aPathBindings = new MapBindingSet(theTerminalVarNames.length);
        for(int i = 0; i < theTerminalVarNames.length; i++) {
            ValueOrError aTermValErr = theSolution.getValue(theTerminalVars[i], mDict);
            if (!aTermValErr.isError())
                aPathBindings.add(theTerminalVarNames[i], aTermValErr.value());
        }
        return aPathBindings;
    }

    private Edge asEdge(Solution theSolution) {
        // Every edge gets the same start and end variable names; only its bindings differ.
        return new ImmutableEdge(mStartVar, mEndVar, asBindingSet(theSolution));
    }

    private BindingSet asBindingSet(Solution theSolution) {
        MapBindingSet aBinding = new MapBindingSet();
        theSolution.forEach(theCursor -> {
            String aVar = mVarInfo.getName(theCursor.name);
            // A materialised value on the cursor wins. Otherwise a nonzero id is looked up in the
            // dictionary. Id 0, or an id the dictionary cannot resolve, leaves the variable
            // unbound.
            if (theCursor.value != null) {
                aBinding.add(aVar, theCursor.value);
            }
            else if (theCursor.valueID != 0) {
                Value aValue = mDict.getValue(theCursor.valueID);
                if (aValue != null)
                    aBinding.add(aVar, aValue);
            }
        });
        return aBinding;
    }
}

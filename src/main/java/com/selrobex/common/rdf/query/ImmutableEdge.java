package com.selrobex.common.rdf.query;

import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.query.Binding;
import com.drasator.stark.query.BindingSet;

import java.util.Objects;

/**
 * Map bindings to their pre-defined vars to generate an {@link Edge}.
 */
public class ImmutableEdge implements Edge {

    /**
     * Default weight when none is given: the literal 1.
     */
    private static final Value ONE = Values.literal(1);

    private final String mStartVar;
    private final String mEndVar;
    private final BindingSet mBindings;
    private final Value mWeight;

    /**
     * Creates an {@link Edge} using the given bindings from the given start and end variables names.
     *
     * @param theStartVar the name of the start variable
     * @param theEndVar the name of the end variable
     * @param theBindings the bindings of this edge
     */
    public ImmutableEdge(final String theStartVar, final String theEndVar, final BindingSet theBindings) {
        this(theStartVar, theEndVar, theBindings, ONE);
    }

    private ImmutableEdge(final String theStartVar, final String theEndVar, final BindingSet theBindings, final Value theWeight) {
        mStartVar = theStartVar;
        mEndVar = theEndVar;
        mBindings = theBindings;
        mWeight = theWeight;
    }

    @Override
    public Value getStart() {
        // Assumes the bindings hold a value for mStartVar.
        return mBindings.value(mStartVar).get();
    }

    @Override
    public Value getEnd() {
        return mBindings.value(mEndVar).get();
    }

    @Override
    public BindingSet getBindings() {
        return mBindings;
    }

    public Value getWeight() {
        return mWeight;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
          return true;
        }
        else if (!(obj instanceof Edge)) {
          return false;
        }

        final Edge that = (Edge) obj;

        // Matches any Edge with the same start, end and bindings. The weight is not compared.
        return Objects.equals(getStart(), that.getStart())
            && Objects.equals(getEnd(), that.getEnd())
            && Objects.equals(mBindings, that.getBindings());
    }

    @Override
    public int hashCode() {
        // Hashes the bindings only. This stays consistent with equals, because equal edges always
        // have equal bindings.
        return mBindings.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append(getStart());

        // Extra variables are printed only when there are bindings beyond start and end. For
        // example, start :a, end :b and w=5 prints ":a-[w=5]->:b".
        if (mBindings.size() > 2) {
            sb.append("-[");
            for (Binding aBinding : mBindings) {
                String aVar = aBinding.name();
                if (aVar.equals(mStartVar) || aVar.equals(mEndVar)) {
                    continue;
                }
                sb.append(aVar).append("=").append(aBinding.value());
                sb.append(",");
            }
            // Overwrites the trailing comma with the closing bracket.
            sb.setCharAt(sb.length() - 1, ']');
        }

        sb.append("->").append(getEnd());

        return sb.toString();
    }
}

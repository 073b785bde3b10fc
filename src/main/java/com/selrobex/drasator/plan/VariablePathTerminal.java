/*
 * Path terminal that stands for a single query variable, identified only by its integer id;
 * visitors dispatch to it through accept, and it prints as the matching variable expression.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.plan.filter.Expressions;

import java.util.Objects;

public class VariablePathTerminal implements PathTerminal {
    final int mVar;

    public VariablePathTerminal(int theVar) {
        mVar = theVar;
    }

    @Override
    public int getVariable() {
        return mVar;
    }

    @Override
    public <T> T accept(final PathTerminalVisitor<T> theVisitor) {
        return theVisitor.visit(this);
    }

    @Override
    public String toString() {
        return Expressions.variable(mVar).toString();
    }

    @Override
    public boolean equals(final Object atheO) {
        if (this == atheO) return true;
        // Uses an exact class comparison, so a subclass instance never equals this one even when
        // it has the same variable id.
        if (atheO == null || getClass() != atheO.getClass()) return false;
        final VariablePathTerminal athat = (VariablePathTerminal) atheO;
        return mVar == athat.mVar;

    }

    @Override
    public int hashCode() {
        return Objects.hash(mVar);
    }
}

package com.selrobex.drasator.reasoning.stride;

import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.filter.expr.Variable;

import java.util.function.IntPredicate;

/**
 * One-way unification: only variables of the first scan are substituted. Terms of the second scan,
 * variables included, are matched as they are.
 */
public class TermUnifier {

    /**
     * Tested on a variable's index; true makes that variable act like a constant in the first
     * scan.
     */
    private final IntPredicate varsNotToSubstitute;

    public TermUnifier() {
        // By default no variable is protected.
        this(varIndex -> false);
    }

    public TermUnifier(IntPredicate substituteVarTest) {
        this.varsNotToSubstitute = substituteVarTest;
    }

    /**
     * Unify <tt>scan1</tt> and <tt>scan2</tt> by generating a <tt>Substitution</tt> that maps the variables of
     * <tt>scan1</tt> to the terms in the same position (subject, predicate, or object) of <tt>scan2</tt>.
     *
     * <p>If the two triples cannot be unified then the {@code Substitution.NULL} instance will be returned.</p>
     *
     * @param scan1 A triple to unify with.
     * @param scan2 A triple to unify with.
     * @return The resulting substitution, or {@code Substitution.NULL} if they cannot be unified.
     */
    public Substitution unify(ScanNode scan1, ScanNode scan2) {
        return unify(scan1, scan2, Substitution.EMPTY);
    }

    public Substitution unify(ScanNode scan1, ScanNode scan2, Substitution substitution) {
        // Positions are unified in order and stop at the first NULL. The substitution is carried
        // along, so a repeated variable must map consistently: (?1 p ?1) against (a p b) maps ?1
        // to a, then fails on b.
        substitution = unify(scan1.getSubject(), scan2.getSubject(), substitution);
        if (substitution != Substitution.NULL) {
            substitution = unify(scan1.getPredicate(), scan2.getPredicate(), substitution);
        }
        if (substitution != Substitution.NULL) {
            substitution = unify(scan1.getObject(), scan2.getObject(), substitution);
        }

        return substitution;
    }

    private Substitution unify(QueryTerm t1, QueryTerm t2, Substitution substitution) {
        // An identical variable is recorded as mapping to itself only when it has no mapping yet.
        if (t1.equals(t2)) {
            if (t1.isVariable()) {
                if (!substitution.contains(t1.getName())) {
                    substitution = substitution.append(t1.getName(), t2);
                } else if (!t2.equals(substitution.apply(t1.getName()))) {
                    substitution = Substitution.NULL;
                }
            }
        } else if (t1.isConstant() || varsNotToSubstitute.test(t1.getName())) {
            // constants and protected variables cannot be substituted, so t1 and t2 cannot unify
            substitution = Substitution.NULL;
        } else {
            // t1 must now be a variable
            final Variable var = (Variable) t1;
            // Null means the variable has no mapping yet.
            final QueryTerm existingMapping = substitution.apply(var.getName());
            if (existingMapping == null) {
                // simply add new mapping
                substitution = substitution.append(var.getName(), t2);
            } else if (existingMapping.equals(t2)) {
                // unchanged -- valid though
            } else {
                // invalid - query terms cannot unify
                substitution = Substitution.NULL;
            }
        }

        return substitution;
    }
}

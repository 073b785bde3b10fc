/*
 * Renders Blackout terms and clauses as compact text and gives clauses a fixed order for display.
 * A term prints as a variable with a "?" prefix, or as a name cut to its local part, with
 * arguments rendered recursively inside parentheses. A clause prints as "head <- b1 ^ b2". Values
 * print the same way, but only IRIs are shortened.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.Term;
import com.clarkparsia.blackout.TermType;
import com.selrobex.common.util.NamespaceUtils;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;

import java.util.Comparator;
import java.util.List;

import shadow.com.google.common.google.common.base.Function;
import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Iterators;
import shadow.com.google.common.google.common.collect.Ordering;
import shadow.com.google.common.google.common.primitives.Ints;

public class ClauseFormatUtil {

    /**
     * Recurses through itself on the arguments, so nested terms are shortened at every level;
     * arity 0 prints without parentheses.
     */
    public static Function<Term, String> TERM_FORMATTER = new Function<Term, String>() {

        @Override
        public String apply(Term theTerm) {
            if (theTerm.getType() == TermType.VARIABLE) {
                return "?" + theTerm.toString();
            }
            final String aName = formatURI(theTerm.getName());
            if (theTerm.getArity()==0) {
                return aName;
            }
            return aName + "(" + Joiner.on(", ").join(Iterables.transform(theTerm.getArguments(), this)) + ")";
        }
    };

    public static Function<Clause, String> CLAUSE_FORMATTER = aClause -> {
        final StringBuilder sb = new StringBuilder();
        sb.append(TERM_FORMATTER.apply(aClause.getHead())).append(" <- ");
        Joiner.on(" ^ ").appendTo(sb, Iterators.transform(aClause.getBody().iterator(), TERM_FORMATTER));
        return sb.toString();
    };

    /**
     * Orders clauses by head name, and clauses with equal head names by body size, shortest first.
     */
    public final static Ordering<Clause> CLAUSE_SORTER = Ordering.from(new Comparator<Clause>() {
        @Override
        public int compare(Clause c1, Clause c2) {
            final int cmp = c1.getHead().getName().compareTo(c2.getHead().getName());
            return cmp!=0 ? cmp : Ints.compare(c1.getBody().size(), c2.getBody().size());
        }
    });

    /**
     * Returns a new sorted list and leaves the input iterable unchanged.
     */
    public static List<Clause> sortedCopy(final Iterable<Clause> theClauses) {
        return CLAUSE_SORTER.sortedCopy(theClauses);
    }

    public static String formatClauses(final Iterable<Clause> theClauses) {
        return Joiner.on("\n").join(Iterables.transform(theClauses, CLAUSE_FORMATTER));
    }

    public static String formatClause(final Clause theClause) {
        return CLAUSE_FORMATTER.apply(theClause);
    }

    public static String formatTerm(final Term theTerm) {
        return TERM_FORMATTER.apply(theTerm);
    }

    public static String formatValue(final Value theValue) {
        // Only IRIs are shortened; literals and blank nodes print through their own toString.
        return theValue instanceof IRI
                ? (formatURI(theValue.toString()))
                : theValue.toString();
    }

    /**
     * Cuts the string at the index where NamespaceUtils reports the local name starts; a negative
     * index leaves the URI whole.
     */
    public static String formatURI(final String aURI) {
        final int aIndex = NamespaceUtils.findNameStartIndex(aURI);
        return aIndex<0 ? aURI : aURI.substring(aIndex);
    }
}

/*
 * Builds SPARQL query strings for schema questions: all classes, all object properties, all
 * datatype properties, and classes that are subclasses of owl:Nothing. It also builds a
 * single-class satisfiability ask and turns select results into IRI lists. The templates are
 * format strings whose %s receives a variable name or, for the ask query, a serialized term.
 */
package com.selrobex.drasator.api.reasoning;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.SelectQuery;
import com.drasator.stark.Axiom;
import com.drasator.stark.Axioms;
import com.drasator.stark.IRI;
import com.drasator.stark.OWL;
import com.drasator.stark.query.BindingSets;
import com.drasator.stark.query.SelectQueryResult;
import com.drasator.stark.query.sparql.SPARQL;
import com.drasator.stark.vocabs.RDFS;

import java.util.Collection;
import java.util.stream.Collectors;

public final class ReasoningAPIUtils {

    /**
     * With variable name "property" this yields select * { ?property a <datatype-property IRI> };
     * the "?" is in the template, so callers pass the bare name.
     */
    private static final String QUERY_DP = "select * { ?%s a <" + OWL.DATATYPEPROPERTY + "> }";
    private static final String QUERY_OP = "select * { ?%s a <" + OWL.OBJECTPROPERTY + "> }";
    private static final String QUERY_CLASSES = "select * { ?%s a <" + OWL.CLASS + "> }";
    private static final String QUERY_UNSATS = "select * { ?%s <" + RDFS.SUBCLASSOF + "> <" + OWL.NOTHING + "> }";
    /**
     * Unlike the select templates there is no "?" here, because %s receives a concrete serialized
     * term rather than a variable name.
     */
    private static final String QUERY_SAT = "ask { %s <" + RDFS.SUBCLASSOF + "> <" + OWL.NOTHING + "> }";

    private ReasoningAPIUtils() {
        // Throws even if the private constructor is reached through reflection, so the class is
        // never instantiated.
        throw new AssertionError();
    }

    public static String getSatisfiabilityQuery(final IRI theClass) {
        return getSatisfiabilityQuery(Axioms.namedClass(theClass));
    }

    public static String getSatisfiabilityQuery(final Axiom.ClassExpression theExpr) {
        // The expression's main node, serialized as a SPARQL term, fills the subject slot of the
        // ask query.
        return String.format(QUERY_SAT, SPARQL.toQueryString(theExpr.mainNode()));
    }

    public static String getAllClassesQuery(final String theVarName) {
        return String.format(QUERY_CLASSES, theVarName);
    }

    public static String getAllUnsatisfiableClassesQuery(final String theVarName) {
        return String.format(QUERY_UNSATS, theVarName);
    }

    public static String getAllObjectPropertiesQuery(final String theVarName) {
        return String.format(QUERY_OP, theVarName);
    }

    public static String getAllDataPropertiesQuery(final String theVarName) {
        return String.format(QUERY_DP, theVarName);
    }

    public static Collection<IRI> toURICollection(final SelectQuery theQuery, final String theVarName) throws DrasatorException {
        // Try-with-resources closes the result even when mapping fails. Values that are not IRIs,
        // including null, fail the instanceof test and are dropped. The list keeps any duplicates
        // the query returns.
        try (SelectQueryResult aResult = theQuery.execute()) {
            return aResult.stream()
                .map(BindingSets.select(theVarName))
                .filter(v -> v instanceof IRI)
                .map(IRI.class::cast)
                .collect(Collectors.toList());
        }
    }
}

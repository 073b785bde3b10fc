/*
 * Turns a collection of scan nodes (triple patterns) into a Blackout conjunctive query. `clausify`
 * first infers a type for every query term through `TypeOracle` and builds a term translator from
 * those types. It then converts each scan into an atom, picking the atom kind by the predicate's
 * type and, for type-like predicates, by the object's type. The query head is the translator's
 * variables and the body the set of atoms. The private helpers read `mTermTypes` and
 * `mTermTranslator`, which `clausify` sets, so it must run first; each call replaces both fields.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.QueryBuilder;
import com.clarkparsia.blackout.Term;
import com.clarkparsia.blackout.TermFactory;
import com.clarkparsia.blackout.TermType;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.DrasatorPropertyFunctions;
import com.selrobex.drasator.plan.util.QueryTermRenderer;
import com.drasator.stark.Literal;
import com.drasator.stark.OWL;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Clausify the query pattern into query terms for Blackout
 */
final class ScansClausifier {

    /**
     * Every message built by `notSupported` starts with this prefix, followed by the reason and
     * the rendered pattern.
     */
    private static final String ERR_PREFIX = "Reasoning disabled for the query. ";
    private static final String ERR_UNBOUND_PRED = "Unbound predicate not supported in this pattern";
    private static final String ERR_VAR_TYPE = "Types of query variables cannot be determined";
    private static final String ERR_PRED_TYPE = "Type of the predicate cannot be determined";

    private final TypeOracle mOracle;
    private final PlanVarInfo mPlanVarInfo;

    // initialized in clausify
    private Map<QueryTerm, TypeOracle.VariableType> mTermTypes;
    /**
     * Set in `clausify` from `mTermTypes`; it maps plan query terms to Blackout terms and supplies
     * the head variables.
     */
    private BlackoutTermTranslator mTermTranslator;

    ScansClausifier(final KnowledgeBase theKB,
                    final IndexReader theIndexReader,
                    final PlanVarInfo theInfo) {
        // One oracle is built per clausifier from the knowledge base and the index, and every
        // `clausify` call reuses it.
        mOracle = new TypeOracle(theKB, theIndexReader);
        mPlanVarInfo = theInfo;
    }

    QueryClausificationResult clausify(final Collection<ScanNode> theScans) throws UnsupportedQueryException {
        // Types are inferred over all scans together, so a variable shared by several scans gets
        // one type.
        mTermTypes = mOracle.inferTypes(Lists.newArrayList(theScans), mPlanVarInfo);
        mTermTranslator = new BlackoutTermTranslator(mTermTypes);
        // A set, so equal atoms produced by different scans are kept once.
        Set<Term> mBodyTerms = Sets.newHashSet();
        for (ScanNode aNode : theScans) {
            Term aTerm = createQueryTerm(aNode);
            // A null atom means the scan cannot be expressed, such as a class pattern with a
            // literal object. Then the whole result is null rather than an exception, and callers
            // must handle that.
            if (aTerm == null) {
                return null;
            }
            mBodyTerms.add(aTerm);
        }
        return new QueryClausificationResult(
                QueryBuilder.newQuery(theScans)
                        .headArgs(mTermTranslator.getBlackoutVars())
                        .body(mBodyTerms)
                        .build(),
                mTermTranslator.getVars());
    }

    private Term createQueryTerm(final ScanNode theScan) throws UnsupportedQueryException {
        // Dispatches on the predicate's inferred type. `IS_A` and `INDIVIDUAL_TO_CLASS` share one
        // handler, and the three property-to-class/datatype kinds collapse into one atom type.
        // Every other type is rejected as unsupported.
        switch (mTermTypes.get(theScan.getPredicate())) {
            case PROPERTY:
                return processProperty(theScan);
            case IS_A:
            case INDIVIDUAL_TO_CLASS:
                return processIndividualToClass(theScan);
            case CLASS_TO_CLASS:
                return processTBoxAtom(TermType.CLASS_TO_CLASS_ASSERTION, theScan);
            case PROPERTY_TO_PROPERTY:
                return processTBoxAtom(TermType.PROPERTY_TO_PROPERTY_ASSERTION, theScan);
            case PROPERTY_TO_CLASS:
            case PROPERTY_TO_DATATYPE:
            case PROPERTY_TO_CLASS_OR_DATATYPE:
                return processTBoxAtom(TermType.PROPERTY_TO_CLASS_OR_DATATYPE_ASSERTION, theScan);
            default:
                throw notSupported(ERR_PRED_TYPE, theScan);
        }
    }

    private Term processProperty(final ScanNode theScan) throws UnsupportedQueryException {
        Term theSubjectTerm = getTermForSubject(theScan);
        Term thePredicateTerm = getTerm(theScan.getPredicate());
        Term theObjectTerm = getTerm(theScan.getObject());
        // A constant predicate gives an atom named after the property over (subject, object). A
        // variable predicate gives a generic `FACT` atom carrying the predicate as its middle
        // argument, unless the object is itself typed as a property, which is rejected.
        if (theScan.getPredicate().isConstant()) {
            return TermFactory.atom(thePredicateTerm.getName(),
                                    TermType.PROPERTY_ASSERTION,
                                    ImmutableList.of(theSubjectTerm, theObjectTerm));
        } else if (mTermTypes.get(theScan.getObject()) != TypeOracle.VariableType.PROPERTY) {
            return TermFactory.atom("FACT",
                                    TermType.FACT_PROPERTY_ASSERTION,
                                    ImmutableList.of(theSubjectTerm, thePredicateTerm, theObjectTerm));
        } else {
            throw notSupported(ERR_UNBOUND_PRED, theScan);
        }
    }

    private Term processIndividualToClass(final ScanNode theScan) throws UnsupportedQueryException {
        QueryTerm thePredicate = theScan.getPredicate();
        QueryTerm theObject = theScan.getObject();
        // Membership patterns need a constant predicate, because its value decides below between
        // direct-type and plain-type atoms.
        if (!thePredicate.isConstant()) {
            throw notSupported(ERR_UNBOUND_PRED, theScan);
        }
        Term theSubjectTerm = getTermForSubject(theScan);
        Term thePredicateTerm = getConstant(thePredicate);
        Term theObjectTerm = getTerm(theObject);
        Value thePredicateValue = thePredicate.getValue().value();
        // A class-metaclass object gives a TBOX class-to-class atom when it is constant and a TYPE
        // class-type atom when it is a variable. The property-metaclass branch below mirrors this
        // with property atoms.
        if (mTermTypes.get(theObject) == TypeOracle.VariableType.CLASS_METACLASS) {
            if (theObject.isConstant()) {
                return TermFactory.atom("TBOX",
                                        TermType.CLASS_TO_CLASS_ASSERTION,
                                        theSubjectTerm,
                                        thePredicateTerm,
                                        theObjectTerm);
            } else {
                return TermFactory.atom("TYPE",
                                        TermType.CLASS_TYPE_ASSERTION,
                                        theSubjectTerm,
                                        theObjectTerm);
            }
        } else if (mTermTypes.get(theObject) == TypeOracle.VariableType.PROPERTY_METACLASS) {
            if (theObject.isConstant()) {
                return TermFactory.atom("TBOX",
                                        TermType.PROPERTY_CHARACTERISTIC_ASSERTION,
                                        theSubjectTerm,
                                        thePredicateTerm,
                                        theObjectTerm);
            } else {
                return TermFactory.atom("TYPE",
                                        TermType.PROPERTY_TYPE_ASSERTION,
                                        theSubjectTerm,
                                        theObjectTerm);
            }
        } else if (theObject.isConstant()) {
            // `theObjectValue` is compared with `owl:NamedIndividual` in both sub-branches below.
            Value theObjectValue = theObject.getValue().value();
            if (theObject.getValue().value() instanceof Literal) {
                // literal objects are not supported here
                return null;
            } else if (thePredicateValue.equals(DrasatorPropertyFunctions.directType) 
		    || thePredicateValue.equals(TypeOracle.DIRECTTYPE)
		    || thePredicateValue.equals(TypeOp.DIRECT_TYPE)) {
                // just handle specially
                if (theObjectValue.equals(OWL.NAMED_INDIVIDUAL)) {
                    // ok that's not helpful for blackout, but we know it's equivalent to owl:Thing
                    return TermFactory.atom("DIRECT_TYPE",
                                            TermType.DIRECT_TYPE_ASSERTION,
                                            theSubjectTerm,
                                            TermFactory.constant(OWL.THING.toString(), TermType.CLASS_CONSTANT));
                } else {
                    return TermFactory.atom("DIRECT_TYPE",
                                            TermType.DIRECT_TYPE_ASSERTION,
                                            theSubjectTerm,
                                            theObjectTerm);
                }
            } else {
                // With a constant class, the atom is named after the class and applied to the
                // subject. `owl:NamedIndividual` is replaced by `owl:Thing`, as in the direct-type
                // branch above.
                if (theObjectValue.equals(OWL.NAMED_INDIVIDUAL)) {
                    return TermFactory.atom(OWL.THING.toString(), TermType.CLASS_ASSERTION, theSubjectTerm);
                } else {
                    return TermFactory.atom(theObjectTerm.getName(), TermType.CLASS_ASSERTION, theSubjectTerm);
                }
            }
        } else {
            // With a variable class, any of the three direct-type predicate values gives a
            // `DIRECT_TYPE` atom; every other predicate gives a generic `TYPE` atom.
            if (thePredicateValue.equals(DrasatorPropertyFunctions.directType) 
		    || thePredicateValue.equals(TypeOracle.DIRECTTYPE)
		    || thePredicateValue.equals(TypeOp.DIRECT_TYPE)) {
                return TermFactory.atom("DIRECT_TYPE",
                                        TermType.DIRECT_TYPE_ASSERTION,
                                        theSubjectTerm,
                                        theObjectTerm);
            } else {
                return TermFactory.atom("TYPE",
                                        TermType.TYPE_ASSERTION,
                                        theSubjectTerm,
                                        theObjectTerm);
            }
        }
    }

    private Term processTBoxAtom(final TermType theAtomType, final ScanNode theScan)
        throws UnsupportedQueryException {
        // The predicate must be constant, because it is placed as the middle argument of a TBOX
        // atom over (subject, predicate, object).
        if (!theScan.getPredicate().isConstant()) {
            throw notSupported(ERR_UNBOUND_PRED, theScan);
        }
        Term theSubjectTerm = getTermForSubject(theScan);
        Term thePredicateTerm = getConstant(theScan.getPredicate());
        Term theObjectTerm = getTerm(theScan.getObject());
        return TermFactory.atom("TBOX", theAtomType, theSubjectTerm, thePredicateTerm, theObjectTerm);
    }

    /**
     * A constant subject must be an RDF resource, so literal subjects are rejected; variable
     * subjects pass unchanged.
     */
    private Term getTermForSubject(final ScanNode theScan) throws UnsupportedQueryException {
        QueryTerm aTerm = theScan.getSubject();
        // no literal subject in RDF 1.0
        if (aTerm.isConstant() && !(aTerm.getValue().value() instanceof Resource)) {
            throw notSupported("Literal not valid as subject", theScan);
        }
        return getTerm(aTerm);
    }

    private Term getTerm(final QueryTerm theTerm) {
        return mTermTranslator.getTerm(theTerm);
    }

    /**
     * Delegates to the translator just as `getTerm` does. Its callers pass only predicates they
     * have already checked to be constant.
     */
    private Term getConstant(final QueryTerm theVariable) {
        return mTermTranslator.getTerm(theVariable);
    }

    /**
     * Builds the exception but does not throw it; each caller throws the result. The message has
     * the form prefix + reason + ": {" + rendered subject, predicate and object + "}".
     */
    private UnsupportedQueryException notSupported(final String theReason, final ScanNode theScan) {
        String aScanStr = new QueryTermRenderer(mPlanVarInfo).render(theScan.getSubject(),
                                                                     theScan.getPredicate(),
                                                                     theScan.getObject());
        return new UnsupportedQueryException(ERR_PREFIX + theReason + ": {" + aScanStr + "}");
    }
}

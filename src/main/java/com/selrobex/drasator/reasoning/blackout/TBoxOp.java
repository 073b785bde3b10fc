/*
 * Evaluates one triple pattern over schema vocabulary by turning each binding from the argument
 * operator into a query against the knowledge base. computeNext pulls argument bindings one at a
 * time and asks getSolutions for the matching results. getSolutions reads the predicate ID, either
 * constant or taken from the binding, and builds query atoms. They are chosen by the rdf:type
 * object, by mTermType, or by rdfs:domain/rdfs:range. It joins several atoms with queryOr and runs
 * the query through PelletUtils, and preserveArgBindings merges each result with the argument
 * binding into the single reusable mSolution.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.TermType;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.query.QueryFactory;
import com.clarkparsia.pellet.api.query.SelectQuery;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.entity.AnnotationProperty;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.entity.NamedEntity;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.query.QueryAtom;
import com.clarkparsia.pellet.rdf.RDFTerm;
import com.clarkparsia.pellet.stark.StarkRDFFactory;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.DrasatorPropertyFunctions;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.ReasoningOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.impl.AbstractUnaryOperator;
import com.selrobex.drasator.plan.eval.operator.impl.Solutions;
import com.selrobex.drasator.reasoning.pellet.PelletUtils;
import com.drasator.stark.IRI;
import com.drasator.stark.OWL;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.RDFS;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Iterators;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * An operator which is responsible for all queries involving TBox triples
 */
class TBoxOp extends AbstractUnaryOperator implements ReasoningOperator {

	private static final Logger LOGGER = LoggerFactory.getLogger(TBoxOp.class);
	/**
	 * Subject, predicate and object of the pattern; only subject and object ever become output
	 * variables, never the predicate.
	 */
	private final QueryTerm mSubject;
	private final QueryTerm mPredicate;
	private final QueryTerm mObject;
	/**
	 * Pending results for the current argument binding; it starts empty so that the first
	 * computeNext call pulls from the argument.
	 */
	private Iterator<Solution> mSolutionIteratorForCurrentSubject;

    /*
	 * SPARQL and stark terms for direct and strict sub class / sub property axioms.
	 */
    public static final IRI DIRECT_SUBCLASSOF = StarkRDFFactory.INSTANCE.getPredicate(RDFTerm.SPARQL_directSubClassOf);
    public static final IRI DIRECT_SUBPROPERTYOF = StarkRDFFactory.INSTANCE.getPredicate(RDFTerm.SPARQL_directSubPropertyOf);
    public static final IRI STRICT_SUBCLASSOF = StarkRDFFactory.INSTANCE.getPredicate(RDFTerm.SPARQL_strictSubClassOf);
    public static final IRI STRICT_SUBPROPERTYOF = StarkRDFFactory.INSTANCE.getPredicate(RDFTerm.SPARQL_strictSubPropertyOf);
    /**
     * mTermType picks the branch in getSolutions whenever the predicate is not rdf:type;
     * mReasonerState may be null, in which case getVocabularyId uses only the mapping dictionary.
     */
    private final KnowledgeBase mKB;
	private final TermType mTermType;
	private final BlackoutReasonerState mReasonerState;
	/**
	 * One mutable solution reused for every merged result, null when the argument has no
	 * variables.
	 */
	private final Solution mSolution;

	/**
	 * theTerms must hold at least three terms, in subject, predicate, object order.
	 */
	protected TBoxOp(final KnowledgeBase theKB, final BlackoutReasonerState theState, final ExecutionContext theConn,
                     final List<QueryTerm> theTerms, final Operator theArg, final SortType theSortType,
                     final TermType theTermType) {
		super(theConn, theArg, theSortType);

		mReasonerState = theState;
		mSubject = theTerms.get(0);
		mPredicate = theTerms.get(1);
		mObject = theTerms.get(2);
		mSolutionIteratorForCurrentSubject = ImmutableSet.<Solution>of().iterator();
		mKB = theKB;
		mTermType = theTermType;
		// The output variables are the subject and object variables only, later unioned with the
		// argument's variables to size mSolution.
		final ImmutableSet.Builder<Integer> varBuilder = ImmutableSet.builder();
		if (mSubject.isVariable()) {
			varBuilder.add(mSubject.getName());
		}
		if (mObject.isVariable()) {
			varBuilder.add(mObject.getName());
		}
		final Set<Integer> vars = varBuilder.build();


		// With no argument variables there is nothing to merge, so mSolution stays null and
		// preserveArgBindings passes query results through unchanged.
		if (!theArg.getVars().isEmpty()) {
			mSolution = mExecutionContext.getSolutionFactory().variables(Sets.union(vars, theArg.getVars())).newSolution();
		}
		else {
			mSolution = null;
		}
	}

	@Override
	public AbstractUnaryOperator copyForArgument(final Operator theArg) {
		return new TBoxOp(mKB, mReasonerState, mExecutionContext, Arrays.asList(mSubject, mPredicate, mObject), theArg,
		                  mSortType, mTermType );
	}

	@Override
	public Set<Integer> getVars() {
		ImmutableSet.Builder<Integer> builder = ImmutableSet.builder();
		if (!mSubject.isConstant()) {
			builder.add(mSubject.getName());
		}
		if (!mObject.isConstant()) {
			builder.add(mObject.getName());
		}
        builder.addAll(mArg.getVars());
		return builder.build();
	}

	@Override
	public Set<Integer> getBoundVars() {
		// Every reported variable is treated as bound by this operator.
		return getVars();
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		checkCanceled();

		// If we've exhausted the current solutions from the current subject
		while (!mSolutionIteratorForCurrentSubject.hasNext()) {

			// If we don't have any more subjects
			if (!getArg().hasNext()) {
				return endOfData();
			}

			// Advance to the next subject
			mSolutionIteratorForCurrentSubject = getSolutions(getArg().next());
		}

		// Return the next solution for the current subject
		return mSolutionIteratorForCurrentSubject.next();
 	}

	/**
	 * Prefers the reasoner state's vocabulary map, read through its inverse from IRI to ID, and
	 * falls back to the mapping dictionary when the state is null or has no entry.
	 */
	private long getVocabularyId(IRI theVocabTerm) {
		// Try to look up the vocabulary mapping in ReasonerState
        Long id = mReasonerState != null
                        ? this.mReasonerState.getVocabularyMappings().inverse().get(theVocabTerm)
                        : null;

        // Return it if we found it, else look up in the mapping dictionary
        if (id != null) {
        	return id;
        } else {
        	return getMappings().getID(theVocabTerm);
        }
    }

	/**
	 * @return	the pellet solutions of the pellet query, combined with the arg bindings
	 */
	private Iterator<Solution> getSolutions(final Solution theSolution) {
		// Builds one or more query atoms for a single argument binding, then runs them as one
		// select query.
		final MappingDictionary dict = getMappings();
		QueryTerm s = mSubject;
		QueryTerm o = mObject;
		// Get the predicate as a long
		long predicateValue = mPredicate.isConstant()
		                      ? mPredicate.getIndex()
		                      : theSolution.get(mPredicate.getName());
		List<QueryAtom> ortizQueries = Lists.newArrayList();
		long typeId = getVocabularyId(RDF.TYPE);
		// For rdf:type the object decides the kind of atom: a class or annotation property
		// declaration, or a property characteristic.
		if (predicateValue == typeId) {
			long objectValue = o.isConstant() ? o.getIndex() : theSolution.get(o.getName());
			// owl:Class asks for a class declaration of the subject.
			if (objectValue == getVocabularyId(OWL.CLASS)) {
				ClassExpression ortizSubjectValue =
					PelletUtils.mapToEntity(s, theSolution, dict, ClassExpression.class);
				// create Ortiz expression
				QueryAtom ortizQuery = ((NamedEntity)ortizSubjectValue).declaration();
				ortizQueries.add(ortizQuery);
			}
			else if  (objectValue == getVocabularyId(OWL.ANNOTATIONPROPERTY) ) {
				AnnotationProperty ortizSubjectValue = PelletUtils.mapToEntity(s, theSolution, dict,
																	   AnnotationProperty.class);
				QueryAtom ortizDPQuery = ((NamedEntity)ortizSubjectValue).declaration();
				ortizQueries.add(ortizDPQuery);
			}
			else {
				// The subject is mapped both as a data property and as an object property because
				// its kind is only settled below against the knowledge base.
				DataProperty ortizSubjectDP = PelletUtils.mapToEntity(s, theSolution, dict, DataProperty.class);
				ObjectProperty ortizSubjectOP = PelletUtils.mapToEntity(s, theSolution, dict, ObjectProperty.class);
				QueryAtom ortizDPQuery;
				QueryAtom ortizOPQuery;
				ortizDPQuery = null;
				ortizOPQuery = null;
				// Functional applies to both kinds, so both atoms are set; each later test sets
				// only one of them.
				if (objectValue == getVocabularyId(OWL.FUNCTIONALPROPERTY) ) {
					ortizDPQuery = ortizSubjectDP.functional();
					ortizOPQuery = ortizSubjectOP.functional();
				}
				else if (objectValue == getVocabularyId(OWL.OBJECTPROPERTY) ) {
					ortizOPQuery = ((NamedEntity)ortizSubjectOP).declaration();
				}
				else if (objectValue == getVocabularyId(OWL.DATATYPEPROPERTY) ) {
					ortizDPQuery = ((NamedEntity)ortizSubjectDP).declaration();
				}
				else if (objectValue == getVocabularyId(OWL.SYMMETRICPROPERTY) ) {
					ortizOPQuery = ortizSubjectOP.symmetric();
				}
				else if  (objectValue == getVocabularyId(OWL.ASYMMETRIC) ) {
					ortizOPQuery = ortizSubjectOP.asymmetric();
				}
				else if  (objectValue == getVocabularyId(OWL.TRANSITIVEPROPERTY) ) {
					ortizOPQuery = ortizSubjectOP.transitive();
				}
				else if  (objectValue == getVocabularyId(OWL.REFLEXIVE) ) {
					ortizOPQuery = ortizSubjectOP.reflexive();
				}
				else if  (objectValue == getVocabularyId(OWL.IRREFLEXIVE) ) {
					ortizOPQuery = ortizSubjectOP.irreflexive();
				}
				else if  (objectValue == getVocabularyId(OWL.INVERSEFUNCTIONALPROPERTY) ) {
					ortizOPQuery = ortizSubjectOP.inverseFunctional();
				}

				// The data property atom is kept unless the KB lists the subject as an object
				// property, and the object property atom is kept unless it lists the subject as a
				// data property; an unknown subject keeps both.
				if ( ortizDPQuery != null && !mKB.getObjectProperties().contains(ortizSubjectOP) ) {
					ortizQueries.add(ortizDPQuery);
				}
				if ( ortizOPQuery != null && !mKB.getDataProperties().contains(ortizSubjectDP) ) {
					ortizQueries.add(ortizOPQuery);
				}
			}
		}
		else if ( mTermType==TermType.CLASS_TO_CLASS_ASSERTION ) {
			ClassExpression ortizSubjectValue = PelletUtils.mapToEntity(s, theSolution, dict, ClassExpression.class);
			ClassExpression ortizObjectValue = PelletUtils.mapToEntity(o, theSolution, dict, ClassExpression.class);
			if (predicateValue == getVocabularyId(RDFS.SUBCLASSOF) ) {
				ortizQueries.add(ortizSubjectValue.subClassOf(ortizObjectValue));
			} else if (predicateValue == getVocabularyId(OWL.DISJOINTWITH) ) {
				ortizQueries.add(ortizSubjectValue.disjointWith(ortizObjectValue));
			} else if (predicateValue == getVocabularyId(OWL.EQUIVALENTCLASS) ) {
				ortizQueries.add(ortizSubjectValue.equivalentTo(ortizObjectValue));
			} else if (predicateValue == getVocabularyId(DrasatorPropertyFunctions.directSubClassOf) ||
					predicateValue == getVocabularyId(TypeOracle.DIRECTSUBCLASSOF) ||
					predicateValue == getVocabularyId(DIRECT_SUBCLASSOF)) {
				ortizQueries.add(ortizSubjectValue.directSubClassOf(ortizObjectValue));
			} else if (predicateValue == getVocabularyId(DrasatorPropertyFunctions.strictSubClassOf) ||
					predicateValue == getVocabularyId(STRICT_SUBCLASSOF)) {
				ortizQueries.add(ortizSubjectValue.strictSubClassOf(ortizObjectValue));
			} else {

				// Any other predicate under this term type ends evaluation with an exception
				// naming the predicate's dictionary value.
				throw new UnsupportedOperationException( "Predicate: " + getMappings().getValue(predicateValue) );
			}
		} else if ( mTermType==TermType.PROPERTY_TO_PROPERTY_ASSERTION ) {
			// Both sides are mapped as both property kinds, and the atoms are filtered against the
			// KB below.
			DataProperty ortizSubjectDP = PelletUtils.mapToEntity(s, theSolution, dict, DataProperty.class);
			DataProperty ortizObjectDP = PelletUtils.mapToEntity(o, theSolution, dict, DataProperty.class);
			ObjectProperty ortizSubjectOP = PelletUtils.mapToEntity(s, theSolution, dict, ObjectProperty.class);
			ObjectProperty ortizObjectOP = PelletUtils.mapToEntity(o, theSolution, dict, ObjectProperty.class);

			QueryAtom ortizDPQuery = null;
			QueryAtom ortizOPQuery = null;
			if (predicateValue == getVocabularyId(RDFS.SUBPROPERTYOF)) {
				ortizDPQuery = ortizSubjectDP.subPropertyOf(ortizObjectDP);
				ortizOPQuery = ortizSubjectOP.subPropertyOf(ortizObjectOP);
			} else if (predicateValue == getVocabularyId(DrasatorPropertyFunctions.directSubPropertyOf) ||
					predicateValue == getVocabularyId(TypeOracle.DIRECTSUBPROPERTYOF) ||
					predicateValue == getVocabularyId(DIRECT_SUBPROPERTYOF)) {
				ortizDPQuery = ortizSubjectDP.directSubPropertyOf(ortizObjectDP);
				ortizOPQuery = ortizSubjectOP.directSubPropertyOf(ortizObjectOP);
			} else if (predicateValue == getVocabularyId(DrasatorPropertyFunctions.strictSubPropertyOf) ||
					predicateValue == getVocabularyId(STRICT_SUBPROPERTYOF)) {
				ortizDPQuery = ortizSubjectDP.strictSubPropertyOf(ortizObjectDP);
				ortizOPQuery = ortizSubjectOP.strictSubPropertyOf(ortizObjectOP);
			} else if (predicateValue == getVocabularyId(OWL.EQUIVALENTPROPERTY)) {
				ortizDPQuery = ortizSubjectDP.equivalentTo(ortizObjectDP);
				ortizOPQuery = ortizSubjectOP.equivalentTo(ortizObjectOP);
			} else if (predicateValue == getVocabularyId(OWL.PROPERTY_DISJOINT_WITH)) {
				ortizDPQuery = ortizSubjectDP.disjointWith(ortizObjectDP);
				ortizOPQuery = ortizSubjectOP.disjointWith(ortizObjectOP);
			}

			// inverseOf exists only for object properties, so only the object property atom is set
			// and the data property atom stays null.
			if (predicateValue == getVocabularyId(OWL.INVERSEOF)) {
				ortizOPQuery = ortizSubjectOP.inverseOf(ortizObjectOP);
			}

			// A data property atom is dropped if either side is a known object property, and an
			// object property atom is dropped if either side is a known data property.
			if( ortizDPQuery != null
					   && !mKB.getObjectProperties().contains(ortizSubjectOP)
					   && !mKB.getObjectProperties().contains(ortizObjectOP) ) {
				ortizQueries.add(ortizDPQuery);
			}
			if( ortizOPQuery != null
					    && !mKB.getDataProperties().contains(ortizSubjectDP)
					    && !mKB.getDataProperties().contains(ortizObjectDP) ) {
				ortizQueries.add(ortizOPQuery);
			}
		} else if ( predicateValue == getVocabularyId(RDFS.DOMAIN) ) {
			DataProperty ortizSubjectDP =  PelletUtils.mapToEntity(s, theSolution, dict, DataProperty.class);
			ObjectProperty ortizSubjectOP = PelletUtils.mapToEntity(s, theSolution, dict, ObjectProperty.class);
			ClassExpression ortizObjectValue =  PelletUtils.mapToEntity(o, theSolution, dict, ClassExpression.class);
			QueryAtom ortizDPQuery = ortizSubjectDP.domain(ortizObjectValue);
			QueryAtom ortizOPQuery = ortizSubjectOP.domain(ortizObjectValue);
			if (!mKB.getObjectProperties().contains(ortizSubjectOP)) {
				ortizQueries.add(ortizDPQuery);
			}
			if (!mKB.getDataProperties().contains(ortizSubjectDP)) {
				ortizQueries.add(ortizOPQuery);
			}
		} else if ( predicateValue == getVocabularyId(RDFS.RANGE) ) {
			DataProperty ortizSubjectDP =  PelletUtils.mapToEntity(s, theSolution, dict, DataProperty.class);
			ObjectProperty ortizSubjectOP = PelletUtils.mapToEntity(s, theSolution, dict, ObjectProperty.class);
			// The range object is mapped as a datatype for the data property reading and as a
			// class for the object property reading.
			Datatype ortizObjectDP = PelletUtils.mapToEntity(o, theSolution, dict, Datatype.class);
			ClassExpression ortizObjectOP = PelletUtils.mapToEntity(o, theSolution, dict, ClassExpression.class);
			QueryAtom ortizDPQuery = ortizSubjectDP.range(ortizObjectDP);
			QueryAtom ortizOPQuery = ortizSubjectOP.range(ortizObjectOP);
			// The data property reading is dropped if the subject is a known object property or
			// the object is a known class.
			if (!mKB.getObjectProperties().contains(ortizSubjectOP)
					&& !mKB.getClasses().contains(ortizObjectOP)) {
				ortizQueries.add(ortizDPQuery);
			}
			if (!mKB.getDataProperties().contains(ortizSubjectDP)) {
				ortizQueries.add(ortizOPQuery);
			}
		}
		// A single atom is used as the query body directly; several are joined into one
		// disjunction.
		QueryAtom
			queryBody = ortizQueries.size() == 1 ? Iterables.getOnlyElement(ortizQueries) : TermFactory.queryOr(ortizQueries);
		SelectQuery query = QueryFactory.selectAll().where(queryBody).build();
		Iterator<com.selrobex.drasator.plan.eval.operator.Solution> pelletSolutions =
				PelletUtils.executeQuery(query, mKB, getMappings(), getExecutionContext());
		if (LOGGER.isTraceEnabled()) LOGGER.trace("schema query:\n{}", query);

        // Need to propagate bindings from the argument
		return preserveArgBindings(pelletSolutions, theSolution);
	}

	/**
	 * Given results from Pellet and a binding from the arg, unify arg variables
	 * with the new results
	 */
	private Iterator<Solution> preserveArgBindings(final Iterator<Solution> thePelletSolutions,
	                                               final Solution theArgSolution) {
		// A null mSolution means the argument has no variables, so the results need no merging.
		if (mSolution == null) {
			return thePelletSolutions;
		}

		// The transform is lazy and every merged result is the same mSolution object, so each
		// result must be used before the iterator is advanced.
		return Iterators.transform(thePelletSolutions, s -> {
			// An empty query result (for example, a fully constant pattern that holds) is answered
			// with the argument binding itself.
			if (s.size() == 0) {
				return theArgSolution;
			}
			// The query result is copied first and the argument binding second, so the argument's
			// values are written after the result's.
			Solutions.copy(mSolution, s);
			Solutions.copy(mSolution, theArgSolution);
			return mSolution;
		});
	}

	@Override
	public void accept(final OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	protected void performReset() throws OperatorException {
		super.performReset();
		// Pending results are discarded so that the next computeNext call starts again from the
		// reset argument.
		mSolutionIteratorForCurrentSubject = ImmutableSet.<Solution>of().iterator();
	}

	@Override
	public String toString() {
		return "TBoxOp(" + mSubject + " " + mPredicate + " " + mObject + ")";
	}

}

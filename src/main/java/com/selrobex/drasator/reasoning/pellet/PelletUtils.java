/*
 * Bridges Drasator query plans and the Pellet reasoner in both directions. parseScans turns scan
 * nodes into Pellet query atoms: predicates listed in QUERY_PREDICATES map straight to atoms, and
 * every other scan becomes a BGP statement that an RDF axiom reader parses. executeQuery and
 * mapResults carry results back: each bound Pellet term becomes a Drasator Value through
 * mapToValue, and then a dictionary ID that is written into a Solution. mapToEntity goes the other
 * way for single terms, building a named Pellet entity from a constant or bound variable, or a
 * typed Pellet variable otherwise.
 */
package com.selrobex.drasator.reasoning.pellet;

import com.clarkparsia.pellet.api.io.OntologyReaderOptions;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.query.Binding;
import com.clarkparsia.pellet.api.query.QueryEngine;
import com.clarkparsia.pellet.api.query.QueryEngineFactory;
import com.clarkparsia.pellet.api.query.ResultSet;
import com.clarkparsia.pellet.api.query.SelectQuery;
import com.clarkparsia.pellet.api.term.NamedTerm;
import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.NamedAnnotationEntity;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyAssertion;
import com.clarkparsia.pellet.api.term.entity.AnnotationProperty;
import com.clarkparsia.pellet.api.term.entity.AnonIndividual;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.entity.Entity;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.Literal;
import com.clarkparsia.pellet.api.term.entity.LiteralValue;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.entity.Property;
import com.clarkparsia.pellet.api.term.entity.Variable;
import com.clarkparsia.pellet.api.term.query.AtomicQueryAtom;
import com.clarkparsia.pellet.api.term.query.QueryAtom;
import com.clarkparsia.pellet.api.term.visitor.BaseTermVisitor;
import com.clarkparsia.pellet.rdf.RDFAxiomReader;
import com.clarkparsia.pellet.rdf.RDFAxiomReaderOptions;
import com.clarkparsia.pellet.rdf.RDFAxiomReaders;
import com.clarkparsia.pellet.rdf.RDFTerm;
import com.clarkparsia.pellet.stark.StarkBGPFactory;
import com.clarkparsia.pellet.stark.StarkBGPInput;
import com.clarkparsia.pellet.stark.StarkBGPNode;
import com.clarkparsia.pellet.stark.StarkBGPStatement;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.DrasatorPropertyFunctions;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.reasoning.blackout.TypeOracle;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.OWL;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.IntFunction;

import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.Iterators;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.UnmodifiableIterator;

public final class PelletUtils {

    /**
     * Builds a fresh query engine on the KB for each call and maps the results through the
     * context's own mapping dictionary.
     */
    public static Iterator<Solution> executeQuery(SelectQuery theQuery, KnowledgeBase theKB, ExecutionContext theContext) {
        final QueryEngine aQueryEngine = QueryEngineFactory.createQueryEngine(theKB);
        ResultSet aResults = aQueryEngine.execute(theQuery);

        return mapResults(aResults, theContext.getMappings(), theContext);
    }

    /**
     * Same as the method above, except that result values are added to the dictionary passed in
     * rather than the context's.
     */
    public static Iterator<Solution> executeQuery(SelectQuery theQuery, KnowledgeBase theKB, MappingDictionary theDict, ExecutionContext theContext) {
        final QueryEngine aQueryEngine = QueryEngineFactory.createQueryEngine(theKB);
        ResultSet aResults = aQueryEngine.execute(theQuery);

        return mapResults(aResults, theDict, theContext);
    }

    /**
     * The returned iterator is lazy: it pulls one Pellet binding per next() call. Select variable
     * names must parse as integers, because that number is the solution slot. For example, a
     * variable named "3" is written to slot 3, and a name like "x" throws NumberFormatException
     * here before any row is read.
     */
    public static Iterator<Solution> mapResults(final ResultSet theResults, final MappingDictionary theDict, final ExecutionContext theContext) {

        final Iterator<Binding> aBindings = theResults.iterator();

        final Map<Integer, Variable> aSelectVariables = Maps.newHashMapWithExpectedSize(theResults.getSelectVariables().size());

        theResults.getSelectVariables().forEach(theVar -> aSelectVariables.put(Integer.parseInt(theVar.getName()), theVar));

        // use this to write results so we don't have to keep creating objects on each iteration...
        final Solution aSolution = theContext.getSolutionFactory()
                                             .variables(aSelectVariables.keySet()).newSolution();

        // The same Solution object is refilled and returned on every next(), so a caller that
        // keeps a row past the following next() call sees it overwritten and must copy it.
        return new UnmodifiableIterator<Solution>() {
            @Override
            public boolean hasNext() {
                return aBindings.hasNext();
            }

            @Override
            public Solution next() {
                Binding aBinding = aBindings.next();

                // Every select variable is written on every row. If the binding hands back a
                // Variable term, mapToID stores 0 in that slot.
                aSelectVariables.forEach((theName, theVar) -> {
                    Term aValue = aBinding.apply(theVar);

                    // Values not yet in the dictionary are added, so mapping results can grow the
                    // dictionary.
                    long aID = mapToID(aValue, theDict);

                    aSolution.set(theName, aID);
                });

                return aSolution;
            }
        };
    }

    /**
     * A variable maps to ID 0. Any other term is converted to a Value first. A term for which
     * mapToValue returns null makes the private overload throw NullPointerException.
     */
    public static long mapToID(final Term theTerm, final MappingDictionary theDict) {
        if (theTerm instanceof Variable) {
            return 0;
        }

        Value aValue = mapToValue(theTerm);

        return mapToID(aValue, theDict);
    }

    /**
     * A variable becomes a variable expression whose index is its integer name. A constant carries
     * both its value and its dictionary ID.
     */
    public static QueryTerm mapToVariable(final Term theTerm, final MappingDictionary theDict) {

        if (theTerm instanceof Variable) {
            return Expressions.variable(Integer.parseInt(((Variable)theTerm).getName()));
        }

        Value aValue = mapToValue(theTerm);

        // A term that has no Drasator value gives null here instead of a constant.
        return aValue == null ? null : Expressions.constant(aValue, mapToID(aValue, theDict));
    }

    /**
     * requireNonNull stops a null value from reaching the dictionary. The ID returned is whatever
     * theDict.add gives for the value.
     */
    private static long mapToID(Value theValue, MappingDictionary theDict) {
        Objects.requireNonNull(theValue);

        return theDict.add(theValue);
    }

    /**
     * Null input yields null. Otherwise the visitor maps named terms to IRIs, anonymous
     * individuals to blank nodes with the same name, and literals to literals. Any other unnamed
     * term gives null.
     */
    public static com.drasator.stark.Value mapToValue(final Term theTerm) {

        if (theTerm == null) {
            return null;
        }

        return theTerm.accept(new BaseTermVisitor<com.drasator.stark.Value>() {
            @Override
            protected com.drasator.stark.Value defaultVisit(final Term theTerm) {
                // For example, a named class or property with name N becomes the IRI N.
                return theTerm.isNamed() ? Values.iri(((NamedTerm)theTerm).getName()) : null;
            }

            @Override
            public com.drasator.stark.Value visit(final AnonIndividual theTerm) {
                return Values.bnode(theTerm.getName());
            }

            @Override
            public com.drasator.stark.Value visit(final Literal theTerm) {

                String aLabel = theTerm.getLexicalValue();

                // A language-tagged literal keeps its label and language. Otherwise the literal is
                // typed with the IRI of its datatype name, so plain strings also carry an explicit
                // datatype.
                return theTerm.hasLanguage() ? Values.literal(aLabel, theTerm.getLanguage()) :
                                               Values.literal(theTerm.getLexicalValue(), Values.iri(theTerm.getDatatype().getName()));
            }
        });
    }

    /**
     * With no solution and no dictionary, only constants resolve to named entities, and every
     * variable becomes a Pellet variable.
     */
    public static <T extends Entity> T mapToEntity(final QueryTerm theVar, final Class<T> theTargetType) {
        return mapToEntity(theVar, null, null, theTargetType);
    }

    /**
     * Map a id:(value) pair to an entity of the correct type
     * @param theVar the Drasator query term
     * @param theSoln the solution, which may be null, for variables
     * @param theDict the dictionary, which may be null
     * @param theTargetType the class of the target entity
     * @param <T> the type of the target entity
     * @return a new entity of type T with the same content but in a Pellet data model
     */
    public static <T extends Entity> T mapToEntity(final QueryTerm theVar, final Solution theSoln, final MappingDictionary theDict, final Class<T> theTargetType) {
        // aValue stays null for a variable when no solution is given, and that null selects the
        // variable branch of each case below.
        Value aValue = null;
        if (theVar.isConstant()) {
            aValue = theVar.getValue().value();
            // With assertions enabled, this checks that the constant's value matches the
            // dictionary entry at its index.
            assert aValue.equals(theDict.getValue(theVar.getIndex())) : (theVar + ": " + theVar.getIndex());

        }
        else if (theSoln != null) {
            // Slot value 0 means unbound. The assert allows a missing dictionary value only for
            // that case, and the null then leads to a Pellet variable.
            long aId = theSoln.get(theVar.getName());
            aValue = theDict.getValue(aId);
            assert aId == 0 || aValue != null;
        }

        // The target type picks the kind of Pellet term. A value gives a named entity built from
        // the value's string form. No value gives a variable of that kind named by the term's
        // number. For example, variable 5 with target Individual and no solution yields
        // individualVariable("5").
        if (Individual.class.isAssignableFrom(theTargetType)) {
            if (aValue != null) {
                return (T) TermFactory.namedIndividual(aValue.toString());
            }
            else {
                return (T) TermFactory.individualVariable(String.valueOf(theVar.getName()));
            }
        }
        else if (LiteralValue.class.isAssignableFrom(theTargetType)) {
            // Casting a null value succeeds, so the cast can come before the null check. A
            // non-literal value here throws ClassCastException.
            com.drasator.stark.Literal aLiteral = (com.drasator.stark.Literal)aValue;
            if (aValue == null) {
                return (T) TermFactory.literalVariable(String.valueOf(theVar.getName()));
            }
            else if (com.drasator.stark.Literal.isLanguageLiteral(aLiteral)) {
                return (T) TermFactory.literal(aLiteral.label(), aLiteral.lang().get());
            }
            else if (aLiteral.datatype() != Datatype.STRING) {
                return (T) TermFactory.literal(aLiteral.label(), TermFactory.namedDatatype(aLiteral.datatypeIRI().toString()));
            }
            else {
                return (T) TermFactory.literal(aLiteral.label());
            }
        }
        else if (ClassExpression.class.isAssignableFrom(theTargetType)) {
            if (aValue != null) {
                return (T) TermFactory.namedClass(aValue.toString());
            }
            else {
                return (T) TermFactory.classVariable(String.valueOf(theVar.getName()));
            }
        }
        else if (ObjectProperty.class.isAssignableFrom(theTargetType)) {
            if (aValue != null) {
                return (T) TermFactory.namedObjectProperty(aValue.toString());
            }
            else {
                return (T) TermFactory.objectPropertyVariable(String.valueOf(theVar.getName()));
            }
        }
        else if (DataProperty.class.isAssignableFrom(theTargetType)) {
            if (aValue != null) {
                return (T) TermFactory.namedDataProperty(aValue.toString());
            }
            else {
                return (T) TermFactory.dataPropertyVariable(String.valueOf(theVar.getName()));
            }
        }
        else if (AnnotationProperty.class.isAssignableFrom(theTargetType)) {
            if (aValue != null) {
                return (T) TermFactory.namedAnnotationProperty(aValue.toString());
            }
            else {
                return (T) TermFactory.annotationPropertyVariable(String.valueOf(theVar.getName()));
            }
        }
        else if (com.clarkparsia.pellet.api.term.entity.Datatype.class.isAssignableFrom(theTargetType)) {
            if (aValue != null) {
                return (T) TermFactory.namedDatatype(aValue.toString());
            }
            else {
                return (T) TermFactory.datatypeVariable(String.valueOf(theVar.getName()));
            }
        }
        else {
            // Target types outside the kinds handled above are rejected.
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Scans with a predicate in QUERY_PREDICATES become atoms directly. The rest are read as RDF
     * by a reader that creates asserted declarations and does not ignore unsupported axioms, and
     * only the QueryAtom results are kept. Afterwards, object property assertions with both
     * predicate and object variable are rewritten using any property-type declarations found among
     * the scans.
     */
    public static List<QueryAtom> parseScans(final Iterable<ScanNode> theScans, IntFunction<String> theVarNamer, KnowledgeBase theKB) {
        final Options aOptions = Options.create()
                .set(OntologyReaderOptions.DECLARATION_HANDLING, OntologyReaderOptions.DeclarationHandling.CREATE_ASSERTED)
                .set(RDFAxiomReaderOptions.IGNORE_UNSUPPORTED_AXIOMS, false);

        // The reader is bound to theKB, which is where the asserted declarations are created.
        final RDFAxiomReader reader = RDFAxiomReaders.create(aOptions, theKB);

        // Filled by convertScans: variable name to OWL.OBJECTPROPERTY or OWL.DATATYPEPROPERTY,
        // taken from scans of the form ?x rdf:type owl:ObjectProperty or owl:DatatypeProperty.
        final Map<String, IRI> aProperties = Maps.newHashMap();

        final List<QueryAtom> atoms = Lists.newArrayList();

        // Adds the directly mapped atoms to atoms and returns only the statements still to be
        // parsed.
        List<StarkBGPStatement> aList = convertScans(theScans, atoms, aProperties, theVarNamer);

        // read all statements; this is imperfect -- we should just figure out which parts return query atoms..
        final Set<Axiom> axioms = RDFAxiomReaders.read(new StarkBGPInput(StarkBGPFactory.INSTANCE, aList), reader);

        int expectedSize = atoms.size() + axioms.size();

        // should just be atoms...
        Iterators.addAll(atoms, Iterators.filter(axioms.iterator(), QueryAtom.class));

        // rdf:type as an annotation entity; the type alternative below binds the predicate
        // variable to it.
        NamedAnnotationEntity rdfType = TermFactory.namedAnnotationEntity(RDF.TYPE.toString());

        // go through and fix up any `?s ?p ?v` in the axioms, which we can't determine what they are...
        // this makes the rewriting worse so really we should fix the parser to deal with terms, not entities
        for (int i = 0; i < atoms.size(); i++) {
            QueryAtom aQueryAtom = atoms.get(i);

            if (aQueryAtom instanceof ObjectPropertyAssertion) {
                ObjectPropertyAssertion aObjAssertion = (ObjectPropertyAssertion)aQueryAtom;

                Individual s = aObjAssertion.getSubject();
                com.clarkparsia.pellet.api.term.entity.Value o = aObjAssertion.getObject();
                Property p = aObjAssertion.getProperty();

                // When both predicate and object are variables, the parsed object property
                // assertion is only one possible reading of ?s ?p ?o.
                if (p.isVariable() && o.isVariable()) {

                    String pName = ((Variable) p).getName();
                    String oName = ((Variable) o).getName();

                    // Both this lookup and convertScans use names produced by theVarNamer, so a
                    // declaration found among the scans is found again here.
                    IRI aPropertyType = aProperties.get(pName);

                    DataPropertyAssertion aDataAssertion = s.fact(TermFactory.dataPropertyVariable(pName), TermFactory.literalVariable(oName));

                    // Nothing is known about the property, so the atom becomes a disjunction of
                    // three readings: an object assertion, a data assertion, or a class membership
                    // of s in o with p bound to rdf:type.
                    if (aPropertyType == null) {
                        QueryAtom aTypeAssertion = TermFactory.queryAnd(s.type(TermFactory.classVariable(oName)), TermFactory.bind(rdfType, TermFactory.annotationEntityVariable(pName)));

                        atoms.set(i, TermFactory.queryOr(aObjAssertion, aDataAssertion, aTypeAssertion));
                    }
                    else if (aPropertyType.equals(OWL.DATATYPEPROPERTY)) {
                        atoms.set(i, aDataAssertion);
                    }
                }
            }
        }

        if (expectedSize != atoms.size()) {
        }

        // Atoms mapped directly come first, followed by the atoms read from the statements.
        return atoms;
    }

    /**
     * The Drasator property functions and the TypeOracle IRIs map to the same terms, so either
     * spelling yields the same query atom.
     */
    private static Map<IRI, RDFTerm> QUERY_PREDICATES = ImmutableMap.<IRI, RDFTerm>builder()
                                                                    .put(DrasatorPropertyFunctions.directSubClassOf, RDFTerm.SPARQL_directSubClassOf)
                                                                    .put(DrasatorPropertyFunctions.strictSubClassOf, RDFTerm.SPARQL_strictSubClassOf)
                                                                    .put(DrasatorPropertyFunctions.directSubPropertyOf, RDFTerm.SPARQL_directSubPropertyOf)
                                                                    .put(DrasatorPropertyFunctions.strictSubPropertyOf, RDFTerm.SPARQL_strictSubPropertyOf)
                                                                    .put(DrasatorPropertyFunctions.directType, RDFTerm.SPARQL_directType)
                                                                    .put(TypeOracle.DIRECTSUBCLASSOF, RDFTerm.SPARQL_directSubClassOf)
                                                                    .put(TypeOracle.DIRECTSUBPROPERTYOF, RDFTerm.SPARQL_directSubPropertyOf)
                                                                    .put(TypeOracle.DIRECTTYPE, RDFTerm.SPARQL_directType)
                                                                    .build();

    /**
     * Splits the scans into two groups. Those with a special predicate are appended to atoms. All
     * others become BGP statements, in scan order.
     */
    private static List<StarkBGPStatement> convertScans(Iterable<ScanNode> scans, List<QueryAtom> atoms, Map<String, IRI> theProperties, IntFunction<String> theVarNamer) {
        List<StarkBGPStatement> stmts = Lists.newArrayList();

        for (ScanNode scan : scans) {

            AtomicQueryAtom atom = mapToQueryAtom(scan);

            // A mapped scan is not also emitted as a statement, so it is not read a second time.
            if (atom != null) {
                atoms.add(atom);
            }
            else {
                StarkBGPNode s = convertVar(scan.getSubject(), theVarNamer);
                StarkBGPNode p = convertVar(scan.getPredicate(), theVarNamer);
                StarkBGPNode o = convertVar(scan.getObject(), theVarNamer);

                // The declaration is recorded only when the subject is a variable and the object
                // is owl:ObjectProperty or owl:DatatypeProperty. The statement itself is still
                // added below.
                if (!s.hasValue() && p.hasValue() && o.hasValue() && p.getValue().equals(RDF.TYPE) && (o.getValue().equals(OWL.OBJECTPROPERTY) || o.getValue().equals(OWL.DATATYPEPROPERTY))) {
                    theProperties.put(s.getVarName(), (IRI)o.getValue());
                }

                stmts.add(new StarkBGPStatement(s, p, o));
            }
        }

        return stmts;
    }

    /**
     * theVarNamer receives the integer variable index, so every occurrence of the same variable
     * gets the same name in the statements.
     */
    private static StarkBGPNode convertVar(QueryTerm theVar,
                                           IntFunction<String> theVarNamer) {
        // Variables are renamed through theVarNamer. Constants keep their Drasator value.
        return theVar.isConstant() ? StarkBGPNode.createValue(theVar.getValue().value()) : StarkBGPNode.createVar(theVarNamer.apply(theVar.getName()));
    }

    /**
     * Returns null when the predicate is a variable or is not in QUERY_PREDICATES. Otherwise it
     * builds the matching atom, with subject and object mapped without a solution, so variables
     * become Pellet variables named by their index. Both property cases treat their sides as
     * object properties, and the type case pairs an individual with a class.
     */
    private static AtomicQueryAtom mapToQueryAtom(final ScanNode scan) {

        RDFTerm aPred = scan.getPredicate().isVariable() ? null : QUERY_PREDICATES.get(scan.getPredicate().getValue().value());

        if (aPred != null) {
            switch (aPred) {
                case SPARQL_directSubClassOf:
                    return mapToEntity(scan.getSubject(), ClassExpression.class).directSubClassOf(mapToEntity(scan.getObject(), ClassExpression.class));
                case SPARQL_strictSubClassOf:
                    return mapToEntity(scan.getSubject(), ClassExpression.class).strictSubClassOf(mapToEntity(scan.getObject(), ClassExpression.class));
                case SPARQL_directSubPropertyOf:
                    return mapToEntity(scan.getSubject(), ObjectProperty.class).directSubPropertyOf(mapToEntity(scan.getObject(), ObjectProperty.class));
                case SPARQL_strictSubPropertyOf:
                    return mapToEntity(scan.getSubject(), ObjectProperty.class).strictSubPropertyOf(mapToEntity(scan.getObject(), ObjectProperty.class));
                case SPARQL_directType:
                    return mapToEntity(scan.getSubject(), Individual.class).directType(mapToEntity(scan.getObject(), ClassExpression.class));
            }
        }

        // Null tells convertScans to send this scan through the BGP statement path instead.
        return null;
    }

}

/*
 * Builds tableau knowledge bases from a quad index and computes which dictionary IDs name
 * non-individuals. extractTBox reads the schema graphs through a profile filter and an optional
 * equivalence splitter, declares classes and properties the data uses without declaring, and adds
 * SPARQL rules. extractABox reads instance data from the given contexts against an existing schema
 * KB. The Long-to-IRI vocabulary map built by computeVocabulary is passed into extractTBox and
 * computeNonIndividuals; it holds only terms the dictionary already knows. When rdf:type or
 * another needed term is missing from that map, the steps that depend on it are skipped.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.carrotsearch.hppc.LongHashSet;
import com.carrotsearch.hppc.LongSet;
import com.clarkparsia.blackout.BlackoutUtilities;
import com.clarkparsia.blackout.OWLProfile;
import com.clarkparsia.blackout.ProfileFilter;
import com.clarkparsia.pellet.api.io.OntologyReaderOptions;
import com.clarkparsia.pellet.api.io.OntologyReaderOptions.DeclarationHandling;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.kb.PelletReasoningOptions;
import com.clarkparsia.pellet.api.term.NamedTerm;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.axiom.EquivalentClasses;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.NamedDataProperty;
import com.clarkparsia.pellet.api.term.entity.NamedObjectProperty;
import com.clarkparsia.pellet.api.term.entity.NamedProperty;
import com.clarkparsia.pellet.api.term.entity.Property;
import com.clarkparsia.pellet.api.term.rule.Rule;
import com.clarkparsia.pellet.api.term.visitor.RecursiveTermVisitorVoid;
import com.clarkparsia.pellet.rdf.RDFAxiomHandler;
import com.clarkparsia.pellet.rdf.RDFAxiomHandlers;
import com.clarkparsia.pellet.rdf.RDFAxiomReader;
import com.clarkparsia.pellet.rdf.RDFAxiomReaderOptions;
import com.clarkparsia.pellet.rdf.RDFAxiomReaders;
import com.clarkparsia.pellet.rdf.RDFTerm;
import com.clarkparsia.pellet.rdf.RDFTerms;
import com.clarkparsia.pellet.stark.StarkRDFFactory;
import com.clarkparsia.pellet.tableau.TableauKB;
import com.clarkparsia.pellet.tableau.TableauKnowledgeBaseFactory;
import com.clarkparsia.pellet.util.progress.SilentProgressMonitor;
import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingLongIterator;
import com.selrobex.common.hppc.CarrotUtil;
import com.selrobex.common.timer.DurationFormat;
import com.selrobex.common.timer.Timer;
import com.selrobex.drasator.Schemas;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrder.Field;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.reasoning.ReasoningOptions;
import com.selrobex.drasator.reasoning.SchemaGraph;
import com.selrobex.drasator.reasoning.rule.RuleExtractor;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.OWL;
import com.drasator.stark.Value;
import com.drasator.stark.impl.NamespacesImpl;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.RDFS;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.BiMap;
import shadow.com.google.common.google.common.collect.HashBiMap;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Iterators;

import static com.clarkparsia.pellet.api.term.TermFactory.declaration;
import static com.clarkparsia.pellet.api.term.TermFactory.namedClass;
import static com.clarkparsia.pellet.api.term.TermFactory.namedDataProperty;
import static com.clarkparsia.pellet.api.term.TermFactory.namedObjectProperty;
import static com.selrobex.drasator.index.IndexOrder.PC;
import static com.selrobex.drasator.index.IndexOrder.POC;
import static com.selrobex.drasator.index.IndexOrder.POS;
import static com.selrobex.drasator.index.IndexOrder.POSC;
import static com.selrobex.drasator.index.IndexOrder.PSO;
import static com.selrobex.drasator.index.IndexOrder.PSOC;
import static com.drasator.stark.Values.iri;

/**
 * Common utility methods for use by the Blackout-based reasoner
 */
public final class BlackoutReasonerUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(BlackoutReasonerUtils.class);

	/**
	 * Dictionary ID returned for values that are not mapped
	 */
	private static final long NO_ID = -3L;

	/**
	 * Terms used internally by Drasator that should not be considered instances
	 */
	public static final Set<IRI> DRASATOR_TERMS = ImmutableSet.of(
			iri("tag:drasator:api:rule:SPARQLRule"),
			iri("tag:drasator:api:rule:content")
	);

	/**
	 * Complete set of all terms that need to be added to the dictionary and may not be individuals
	 */
	public static final Set<IRI> VOCAB_TERMS = ImmutableSet.<IRI> builder().
			addAll(DRASATOR_TERMS).
			addAll(builtinVocabularyTerms()).
			build();

	/**
	 * Lazily converts every RDFTerms entry to a Stark IRI: predicate terms go through
	 * getPredicate, and all others go through getResource and are cast to IRI. The builder for
	 * VOCAB_TERMS consumes the iterator once, during class initialisation.
	 */
	private static Iterator<IRI> builtinVocabularyTerms() {
		return Iterators.transform(RDFTerms.ALL.values().iterator(), (RDFTerm term) ->
				term.isPredicate()
					? StarkRDFFactory.INSTANCE.getPredicate(term)
					: (IRI) StarkRDFFactory.INSTANCE.getResource(term));

	}

	private BlackoutReasonerUtils() {
		// Throwing here makes even reflective instantiation fail, so the class is only ever used
		// through its static methods.
		throw new AssertionError();
	}

	/**
	 * Extracts the ABox for the instance data from the specified database and puts the resulting axioms into a TableauKB.
	 */
	static TableauKB extractABox(IndexReader theConn, KnowledgeBase theSchema, long... theContexts) {

		TableauKB aKb = TableauKnowledgeBaseFactory.getInstance().create();

		// SCOPE ALL reads every axiom kind, not only schema axioms. CREATE_NONE leaves declaration
		// creation out, unlike the CREATE_ALL used by extractTBox.
		Options options = Options.create().set(OntologyReaderOptions.SCOPE, OntologyReaderOptions.Scope.ALL)
				.set(PelletReasoningOptions.PROGRESS_MONITOR, new SilentProgressMonitor())
				.set(OntologyReaderOptions.DECLARATION_HANDLING, DeclarationHandling.CREATE_NONE);

		// Unlike the TBox reader, this reader is given the schema KB as well as the options.
		RDFAxiomReader reader = RDFAxiomReaders.create(options, theSchema);

		// An empty varargs array falls back to ID.NO_CONTEXT_GRAPHS. The same array is used for
		// both the RDF read and the rule extraction, so axioms and rules come from the same
		// contexts.
		long[] aSchemaGraphs = (theContexts.length == 0) ? ID.NO_CONTEXT_GRAPHS : theContexts;

		long s = System.currentTimeMillis();

		reader.read(new IndexRDFInput(theConn, aSchemaGraphs), RDFAxiomHandlers.addTo(aKb));

		// Rules are parsed here with Namespaces.DEFAULT, while extractTBox uses the database's
		// configured namespaces.
		extractRules(theConn, Namespaces.DEFAULT, theSchema, aKb, aSchemaGraphs);

		long e = System.currentTimeMillis();

		// The guard skips building the debug message, and boxing the duration, when debug logging
		// is off.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("ABox extraction took {} ms", e-s);
		}

		return aKb;
	}

	/**
	 * Extracts the rules from the specified database and puts them into the target knowledge base
	 */
	private static void extractRules(IndexReader theReader, Iterable<Namespace> theNamespaces, final KnowledgeBase theSchema,
	                                final KnowledgeBase theTargetKb, long[] theSchemaGraphs) {
		List<Rule> rules = RuleExtractor.extractSPARQLRules(theReader, theNamespaces, theSchema, theSchemaGraphs);

		// Declarations are added before the rules themselves, so every named class, data property
		// and object property that appears in a rule is declared in the target KB.
		createDeclarations(theTargetKb, rules);
		theTargetKb.add(rules);
	}

	private static void createDeclarations(final KnowledgeBase theKb, Iterable<? extends Axiom> theAxioms) {
		for (Axiom aAxiom : theAxioms) {
			// The recursive visitor descends into nested expressions, so names buried inside
			// complex class expressions are declared too. Named terms other than these three
			// kinds, such as individuals, are not declared.
			aAxiom.accept(new RecursiveTermVisitorVoid() {
				@Override
				public void visit(final NamedClass c) {
					theKb.add(c.declaration());
				}

				@Override
				public void visit(final NamedDataProperty p) {
					theKb.add(p.declaration());
				}

				@Override
				public void visit(final NamedObjectProperty p) {
					theKb.add(p.declaration());
				}
			});
		}
	}

	/**
	 * Get an OWL profile corresponding to the reasoning type in the database options
	 */
	private static OWLProfile getOWLProfile(Metadata theDbOptions) {
		switch (theDbOptions.get(ReasoningOptions.REASONING_TYPE)) {
			// NONE and SAMEAS both disable profile filtering, and SL maps to the unrestricted ALL
			// profile.
			case NONE: 	case SAMEAS: return OWLProfile.NONE;
			case RDFS: return OWLProfile.RDFS;
			case QL: return OWLProfile.QL;
			case RL: return OWLProfile.RL;
			case EL: return OWLProfile.EL;
			case SL: return OWLProfile.ALL;
		}
		// This is reached only for reasoning types not listed in the switch.
		return null;
	}

	/**
	 * Create and return an RDFAxiomHandler that only forwards the axioms of the requested profile
	 */
	private static RDFAxiomHandler createFilteringHandler(final OWLProfile theProfile, final RDFAxiomHandler theHandler) {
		// The filter is looked up once per handler and then applied to each axiom. Axioms it
		// rejects are dropped without notice.
		final ProfileFilter aFilter = BlackoutUtilities.getFilter(theProfile);
		return new RDFAxiomHandler() {
			@Override
			public void handle(Axiom theAxiom) {
				if (aFilter.apply(theAxiom)) {
					theHandler.handle(theAxiom);
				}
			}
		};
	}

	/**
	 * Create and return an RDFAxiomHandler that forwards equivalent class axioms as pairs of subclass axioms
	 * and all other axioms unchanged
	 */
	private static RDFAxiomHandler createApproximatingHandler(final RDFAxiomHandler theHandler) {
		return new RDFAxiomHandler() {
			@Override
			public void handle(Axiom axiom) {
				if (axiom instanceof EquivalentClasses) {
					// turn equivalent class axioms into subClassOf axioms
					ClassExpression[] args = Iterables.toArray(((EquivalentClasses) axiom).getArgs(), ClassExpression.class);
					for (int i = 0; i < args.length - 1; i++) {
						theHandler.handle(args[i].subClassOf(args[i + 1]));
						theHandler.handle(args[i + 1].subClassOf(args[i]));
					}
				} else {
					theHandler.handle(axiom);
				}
			}
		};
	}

	/**
	 * Extracts the TBox of the specified database and puts the resulting axioms into a TableauKb.
	 */
	static TableauKB extractTBox(IndexReader theConn, Metadata theDbOptions, Collection<IRI> theSchemaGraphs, BiMap<Long, IRI> aBuiltinVocabulary, CancelCheck theCheck) {

		// These options are used for both the KB and the reader. They limit reading to schema
		// axioms, minimise index queries, turn off rule and complex role reasoning, and create
		// declarations for every entity.
		Options options = Options.create().set(OntologyReaderOptions.SCOPE, OntologyReaderOptions.Scope.SCHEMA)
			.set(RDFAxiomReaderOptions.MINIMIZE_QUERIES, true)
			.set(PelletReasoningOptions.PROGRESS_MONITOR, new SilentProgressMonitor())
			.set(PelletReasoningOptions.RULE_REASONING, false)
			.set(PelletReasoningOptions.COMPLEX_ROLE_REASONING, false)
			.set(OntologyReaderOptions.DECLARATION_HANDLING, DeclarationHandling.CREATE_ALL);

		TableauKB aKb = TableauKnowledgeBaseFactory.getInstance().create(options);

		RDFAxiomHandler aHandler = RDFAxiomHandlers.addTo(aKb);

		OWLProfile aProfile = getOWLProfile(theDbOptions);
		// The filter wraps the add-to-KB handler and the approximating handler wraps the filter.
		// Equivalences are therefore split before filtering, so the profile check sees the
		// subclass halves; an equivalence outside the profile may still contribute subclass axioms
		// that are inside it.
		aHandler = createFilteringHandler(aProfile, aHandler);

		boolean aApproximate = theDbOptions.get(ReasoningOptions.APPROXIMATE);

		if (aApproximate) {
			aHandler = createApproximatingHandler(aHandler);
		}

		Timer t = new Timer();

		t.start();

		final QueryDataset aDataset = QueryDataset.builder().defaultGraphs(theSchemaGraphs).build();
		// The schema graph IRIs are translated through the dictionary into context IDs. Graphs
		// unknown to the dictionary do not contribute any context.
		final QuadContexts aSchemaGraphs = aDataset.getTranslator().translate(aDataset, QueryDataset.Scope.Default, theConn.getMappings());

		// When none of the graphs exist, the empty KB is returned early. In that case
		// untyped-entity discovery and rule extraction are skipped as well.
		if (aSchemaGraphs.isEmpty()) {
			LOGGER.info("Schema graphs don't exist in the database: {}", theSchemaGraphs);
			return aKb;
		}
		RDFAxiomReader reader = RDFAxiomReaders.create(options);

		reader.read(new IndexRDFInput(theConn, aSchemaGraphs.included), aHandler);

		LOGGER.debug("Parsed {} axioms in {}", aKb.getAxioms().size(), DurationFormat.LONG.format(t.getElapsed()));
		t.restart();

		// Class discovery runs after parsing and before property discovery. Both check the KB
		// first, so entities the parser already declared are not declared again or counted.
		int aUntypedClasses = findUntypedClasses(aKb, theConn, aBuiltinVocabulary, theCheck);
		LOGGER.debug("Found {} untyped classes in {}", aUntypedClasses, DurationFormat.LONG.format(t.getElapsed()));
		t.restart();

		int aUntypedProps = findUntypedProperties(aKb, theConn, aBuiltinVocabulary, theCheck);
		LOGGER.debug("Found {} untyped properties in {}", aUntypedProps, DurationFormat.LONG.format(t.getElapsed()));

		// The freshly built KB acts as both the schema and the target, so rule terms are
		// interpreted against this TBox. Only the included schema contexts are searched for rules.
		extractRules(theConn, getNamespaces(theDbOptions), aKb, aKb, aSchemaGraphs.included);

		t.stop();

		LOGGER.debug("Schema extraction complete in {}", DurationFormat.LONG.format(t.getTotal()));

		return aKb;
	}

	public static Namespaces getNamespaces(Metadata theDbOptions) {
		Collection<Namespace> aNamespaces = theDbOptions.get(DatabaseOptions.NAMESPACES);
		// A null or empty namespace option falls back to Namespaces.DEFAULT.
		return ((aNamespaces == null) || aNamespaces.isEmpty()) ? Namespaces.DEFAULT : new NamespacesImpl(aNamespaces);
	}

	public static Collection<IRI> getSchemaGraphs(Metadata theDbOptions, String theSchema) {
		boolean isDefaultSchema = Schemas.isDefault(theSchema);

		// For the default schema, the SCHEMA_GRAPHS option is returned as it is. For any other
		// schema, the SCHEMAS entries whose schema name matches are collected into a set of
		// graphs. For example, with entries (s1,g1), (s1,g2) and (s2,g3), schema s1 gives {g1,g2}.
		final Collection<IRI> aGraphs = isDefaultSchema
				? theDbOptions.get(ReasoningOptions.SCHEMA_GRAPHS)
				: theDbOptions.get(ReasoningOptions.SCHEMAS)
				.stream().filter(sg -> sg.getSchema().equals(theSchema)).map(SchemaGraph::getGraph)
				.collect(Collectors.toSet());

		// An empty result is an error only for a named schema, because no entry matched it. The
		// default schema may legitimately return an empty collection.
		if (aGraphs.isEmpty()) {
			if (!isDefaultSchema) {
				throw new DrasatorException("Unrecognized schema: " + theSchema);
			}
		}

		return aGraphs;
	}

	/**
	 * Declares as classes all IRIs used as the object of rdf:type that are not yet known to the KB
	 */
	private static int findUntypedClasses(TableauKB aKb, IndexReader theReader, BiMap<Long, IRI> theBuiltinVocabulary, CancelCheck theCheck) {
		// Without a dictionary ID for rdf:type, no type quad can be matched, so nothing is found.
		long rdfType = getID(theBuiltinVocabulary, RDF.TYPE);
		if (rdfType == NO_ID) {
			return 0;
		}

		int aFound = 0;
		// A POC order, when the index has one, gives the objects of rdf:type directly through a
		// binary iterator. Otherwise a ternary POSC scan over the object field, with the predicate
		// fixed, is used. Both scans cover local contexts only.
		IndexOrder aOrder = IndexOrders.selectOrder(theReader, POC);
		try (SkippingLongIterator aMaybeClasses = aOrder != null
		                                       ? IndexUtils.binaryIndexLongIterator(theReader, aOrder, rdfType, QuadContexts.LOCAL, theCheck)
		                                       : IndexUtils.ternaryIndexLongIterator(theReader, POSC, Field.O, 0, rdfType, 0, QuadContexts.LOCAL, theCheck)) {
			while (aMaybeClasses.hasNext()) {
				long aClass = aMaybeClasses.next();
				// Builtin objects such as owl:Class, used as a type, are skipped.
				if (theBuiltinVocabulary.containsKey(aClass)) {
					continue;
				}

				Value aValue = theReader.getMappings().getValue(aClass);

				// Objects that do not map to an IRI, such as literals or blank nodes, cannot name
				// classes and are skipped.
				if (!(aValue instanceof IRI)) {
					continue;
				}

				NamedClass aNamedClass = namedClass(aValue.toString());

				// Classes the KB already knows are skipped, so the returned count is the number of
				// new declarations only.
				if (aKb.contains(aNamedClass)) {
					continue;
				}

				aKb.add(declaration(aNamedClass));

				aFound++;
			}
		}

		return aFound;
	}

	/**
	 * Declares as data or object properties all predicates in the database that are not yet known to the KB
	 */
	private static int findUntypedProperties(TableauKB aKb, IndexReader theReader, BiMap<Long, IRI> aBuiltinVocabulary, CancelCheck theCheck) {
		int aFound = 0;
		// Predicates come from a PC order when there is one. Otherwise they come from a ternary
		// PSOC scan over the predicate field with no other field fixed.
		IndexOrder aOrder = IndexOrders.selectOrder(theReader, PC);
		try (SkippingLongIterator itProperties = aOrder != null
		                                       ? IndexUtils.unaryIndexLongIterator(theReader,aOrder,QuadContexts.LOCAL,theCheck)
		                                       : IndexUtils.ternaryIndexLongIterator(theReader,PSOC,Field.P,0,0,0,QuadContexts.LOCAL, theCheck)) {
			while (itProperties.hasNext()) {
				long aProperty = itProperties.next();

				Value namedPropertyValue = theReader.getMappings().getValue(aProperty);
				assert namedPropertyValue != null : ("Dictionary error: named property " + aProperty + " not found!");

				if (aBuiltinVocabulary.containsKey(aProperty)) {
					continue;
				}

				// A predicate is skipped when the KB already knows it as any kind of Property;
				// only unknown predicates are declared.
				if (aKb.getEntity(namedPropertyValue.toString()) instanceof Property) {
					continue;
				}

				NamedProperty aNamedProperty;
				// The kind of property is decided by isDataProperty, which samples one object
				// value.
				if (isDataProperty(aProperty, theReader, theCheck))
					aNamedProperty = namedDataProperty(namedPropertyValue.toString());
				else
					aNamedProperty = namedObjectProperty(namedPropertyValue.toString());

				aKb.add(declaration(aNamedProperty));

				aFound++;
			}

			return aFound;
		}
	}

	private static boolean isDataProperty(long theProperty, IndexReader theReader, CancelCheck theCheck) {
		// Only the first object in local contexts is examined. If it is a Literal, the property is
		// a data property. Any other value, or no object at all, makes it an object property. For
		// example, a predicate whose first object is "5" is declared a data property even if later
		// objects are IRIs.
		IndexOrder aOrder = IndexOrders.selectOrder(theReader, POC);
		try (SkippingLongIterator aIterator = aOrder != null
		                                      ? IndexUtils.binaryIndexLongIterator(theReader,aOrder,theProperty, QuadContexts.LOCAL,theCheck)
		                                      : IndexUtils.ternaryIndexLongIterator(theReader,POSC,Field.O,0,theProperty,0,QuadContexts.LOCAL,theCheck)) {

			if (!aIterator.hasNext()) {
				return false;
			}

			long aObject = aIterator.next();

			return theReader.getMappings().getValue(aObject) instanceof Literal;
		}
	}

	/**
	 * Computes reasoner vocabulary dictionary IDs
	 */
	public static BiMap<Long, IRI> computeVocabulary(MappingDictionary theDict) throws IndexException {
		BiMap<Long, IRI> result = HashBiMap.create();

		// Vocabulary terms with no dictionary ID are left out, so getID later returns NO_ID for
		// them.
		for (IRI uri : VOCAB_TERMS) {
			long id = theDict.getID(uri);
			if (id != NO_ID) {
				result.put(id, uri);
			}
		}

		return result;
	}

	public static LongSet computeNonIndividuals(TableauKB theKb, IndexReader theConn, Metadata theDbOptions,
			BiMap<Long, IRI> theBuiltinVocabulary, final CancelCheck theCheck) throws IndexException {

		LongSet aNonIndividuals = new LongHashSet();

		MappingDictionary aDict = theConn.getMappings();

		// Every class, object property, annotation property, data property and datatype name known
		// to the KB is marked as a non-individual first, so the punning step that follows can take
		// some of them back out.
		addNonIndividuals(theKb.getClasses(), aNonIndividuals, aDict);
		addNonIndividuals(theKb.getObjectProperties(), aNonIndividuals, aDict);
		addNonIndividuals(theKb.getAnnotationProperties(), aNonIndividuals, aDict);
		addNonIndividuals(theKb.getDataProperties(), aNonIndividuals, aDict);
		addNonIndividuals(theKb.getDatatypes(), aNonIndividuals, aDict);

		// all punned individuals should be included if punning is enabled. Otherwise, if a punned individual is
		// used as a class or property, then we move that to non-individuals.
		boolean aPunningEnabled = theDbOptions.is(ReasoningOptions.PUNNING_ENABLED);

		// With punning enabled, any ID that is also typed as an instance is moved back out. For
		// example, a class Person that also appears in a quad "Person rdf:type Species" becomes
		// eligible to be an individual again.
		if (aPunningEnabled) {
			removePunnedIndividuals(theConn, aNonIndividuals, theBuiltinVocabulary, theCheck);
		}

		// ontologies and their imports shouldn't be individuals
		addOntologyURIs(theConn, aNonIndividuals, theBuiltinVocabulary, theCheck);

		// Vocabulary terms are added last, after the punning removal, so they can never be turned
		// back into individuals.
		for (IRI uri : VOCAB_TERMS) {
			long aID = aDict.getID(uri);
			if (aID != NO_ID) {
				aNonIndividuals.add(aID);
			}
		}

		return CarrotUtil.immutable(aNonIndividuals);
	}

	private static void addNonIndividuals(Iterable<? extends NamedTerm> theEntities, LongSet aNonIndividuals,
			MappingDictionary theDict) {
		// add all URIs that have been used to announce entities to the dictionary
		// these cannot be individuals, so they must be present in the dictionary
		for (NamedTerm nc : theEntities) {
			// Each entity name is converted to an IRI and looked up in the dictionary. Names that
			// are not in the dictionary are skipped.
			IRI aClass = iri(nc.getName());
			long aId = theDict.getID(aClass);
			if (aId != NO_ID) {
				aNonIndividuals.add(aId);
			}
		}
	}

	private static long getID(BiMap<Long, IRI> theBuiltinVocabulary, IRI theURI) {
		// The lookup goes through the BiMap's inverse, from IRI to ID. Terms absent from the
		// vocabulary map yield NO_ID.
		Long aID = theBuiltinVocabulary.inverse().get(theURI);
		return aID == null ? NO_ID : aID;
	}

	/**
	 * Removes from the non-individuals every subject typed with a non-builtin class, owl:Thing or owl:NamedIndividual
	 */
	private static void removePunnedIndividuals(IndexReader theConn, LongSet aNonIndividuals,
			BiMap<Long, IRI> theBuiltinVocabulary, final CancelCheck theCheck) {
		long rdfType = getID(theBuiltinVocabulary, RDF.TYPE);
		long owlThing = getID(theBuiltinVocabulary, OWL.THING);
		long owlNamedIndividual = getID(theBuiltinVocabulary, OWL.NAMED_INDIVIDUAL);

		if (rdfType == NO_ID) {
			return;
		}
		// In the PSO selection with rdf:type fixed as the second field, getX is the typed subject
		// and getZ is its class.
		try (final SkippingIterator<Quad> it = IndexOrders.<Quad>selectIterator(theConn, PSO, theCheck).second(rdfType).iterator()) {

			while (it.hasNext()) {
				Quad aQuad = it.next();
				long aClass = aQuad.getZ();
				// A subject counts as an individual when its class is not builtin, or is owl:Thing
				// or owl:NamedIndividual. A subject typed only with builtin terms such as
				// owl:Class stays a non-individual.
				if (!theBuiltinVocabulary.containsKey(aClass) ||
						aClass == owlThing || aClass == owlNamedIndividual) {
					long aInd = aQuad.getX();
					aNonIndividuals.removeAll(aInd);
				}
			}
		}
	}

	/**
	 * Adds ontology IRIs and the subjects and objects of owl:imports to the non-individuals
	 */
	private static void addOntologyURIs(IndexReader theConn, LongSet aNonIndividuals,
			BiMap<Long, IRI> theBuiltinVocabulary, final CancelCheck theCheck) {

		long rdfType = getID(theBuiltinVocabulary, RDF.TYPE);
		long owlOntology = getID(theBuiltinVocabulary, OWL.ONTOLOGY);
		long owlImports = getID(theBuiltinVocabulary, OWL.IMPORTS);

		// Ontology IRIs can only be found when both rdf:type and owl:Ontology have IDs. The POS
		// selection fixes both, so getX is each subject typed owl:Ontology.
		if (rdfType != NO_ID && owlOntology != NO_ID) {
			try (final SkippingIterator<Quad> it = IndexOrders.<Quad>selectIterator(theConn, POS, theCheck)
					                                       .second(rdfType).third(owlOntology).iterator()) {

				while (it.hasNext()) {
					aNonIndividuals.add(it.next().getX());
				}
			}
		}
		// Both sides of every owl:imports quad are added: the importing subject and the imported
		// object.
		if (owlImports != NO_ID) {
			try (final SkippingIterator<Quad> imports = IndexOrders.<Quad>selectIterator(theConn, PSO, theCheck)
					.second(owlImports).iterator()) {
				while (imports.hasNext()) {
					Quad aQuad = imports.next();
					aNonIndividuals.add(aQuad.getX());
					aNonIndividuals.add(aQuad.getZ());
				}
			}
		}
	}

	public static void addBuiltinKeywords(IndexReader theReader) {
		// Registers eight OWL, RDFS and RDF terms in the reader's dictionary. This lets later
		// dictionary lookups, such as computeVocabulary's, find them even when no data uses them.
		final MappingDictionary theDict = theReader.getMappings();
		theDict.add(OWL.THING);
		theDict.add(OWL.NOTHING);
		theDict.add(OWL.TOP_OBJECT_PROPERTY);
		theDict.add(OWL.BOTTOM_OBJECT_PROPERTY);
		theDict.add(OWL.TOP_DATA_PROPERTY);
		theDict.add(OWL.BOTTOM_DATA_PROPERTY);
		theDict.add(RDFS.LITERAL);
		theDict.add(RDF.TYPE);
	}
}

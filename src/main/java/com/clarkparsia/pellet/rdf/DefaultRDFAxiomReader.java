/*
 * Reads OWL axioms from any RDF input by first copying every statement into an in-memory Graph. In
 * that copy each node is a String IRI, a BNode, a Var or a Literal. A Parser then makes three
 * passes over the graph, in a fixed order. It marks blank nodes that only build expressions,
 * lists, rules or n-ary axioms. It assigns kinds to names from the schema, from declarations and
 * from use. It then turns each triple into at most one axiom for the handler. Declarations are
 * emitted last. Both the structural set and the kind maps must be complete before any triple is
 * handled, because every handling decision reads them.
 */
package com.clarkparsia.pellet.rdf;

import com.clarkparsia.pellet.api.io.OntologyReaderOptions;
import com.clarkparsia.pellet.api.io.OntologyReaderOptions.DeclarationHandling;
import com.clarkparsia.pellet.api.io.OntologyReaderOptions.Scope;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.axiom.AnnotationEntity;
import com.clarkparsia.pellet.api.term.axiom.AnnotationValue;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.builtins.Datatypes;
import com.clarkparsia.pellet.api.term.entity.AnnotationProperty;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.entity.Entity;
import com.clarkparsia.pellet.api.term.entity.FacetRestriction;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.Literal;
import com.clarkparsia.pellet.api.term.entity.LiteralValue;
import com.clarkparsia.pellet.api.term.entity.NamedEntity;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.function.Expression;
import com.clarkparsia.pellet.api.term.rule.RuleAtom;
import com.selrobex.common.base.Options;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import shadow.com.google.common.google.common.collect.LinkedHashMultimap;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.SetMultimap;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Reads axioms from an RDF graph following the OWL 2 mapping to RDF graphs: declarations, class and property
 * axioms with their class expressions and data ranges (restrictions, boolean combinations, enumerations, datatype
 * restrictions, property chains and inverses, all kept in blank nodes and RDF lists), assertions, annotations, SWRL
 * rules and the SPARQL-DL query predicates. Query variables of the input become variables of the kind their
 * position calls for.
 * <p>
 * The kind of a property (object, data or annotation) comes from its declaration in the input or in the schema
 * knowledge base, or else from its use: a property with literal values is a data property.
 * </p>
 */
class DefaultRDFAxiomReader implements RDFAxiomReader {

	/**
	 * Predicates are kept as plain URI strings in the graph, so rdf:type is matched by comparing
	 * with this string rather than with the RDFTerm.
	 */
	private static final String RDF_TYPE = RDFTerm.RDF_type.getURI();

	private final Options mOptions;

	private final KnowledgeBase mSchema;

	DefaultRDFAxiomReader(final Options theOptions, final KnowledgeBase theSchema) {
		// A null options object falls back to Options.empty(), so the option lookups in Parser
		// always have an object to query.
		mOptions = theOptions == null ? Options.empty() : theOptions;
		// May be null, in which case findKinds takes kinds from the input alone.
		mSchema = theSchema;
	}

	@Override
	public Options getOptions() {
		return mOptions;
	}

	@Override
	public <S, N, R extends N, P extends R, I extends Iterator<S>> void read(final RDFInput<S, N, R, P, I> theInput, final RDFAxiomHandler theHandler) {
		// The whole input is copied first, because parsing needs lookups by subject and a second
		// pass over all triples, which one pass over the statement iterator cannot give.
		final Graph aGraph = new Graph();
		final RDFFactory<S, N, R, P> aFactory = theInput.getFactory();
		final I aStatements = theInput.find(null, null, null);
		try {
			while (aStatements.hasNext()) {
				final S aStatement = aStatements.next();
				aGraph.add(node(aFactory, aFactory.getSubject(aStatement)), node(aFactory, aFactory.getPredicate(aStatement)),
				           node(aFactory, aFactory.getObject(aStatement)));
			}
		}
		finally {
			// The iterator is handed back to the input even when a conversion throws.
			theInput.close(aStatements);
		}

		// Parsing starts only after every statement is in the graph, since structural nodes and
		// kinds are found from the whole graph before any axiom is emitted.
		new Parser(aGraph, theHandler).parse();
	}

	/**
	 * Variables are tested first, then blank nodes, then literals, and anything else becomes its
	 * name string. So an IRI is always a String in the graph, and a node the factory reports as
	 * both variable and blank node becomes a Var.
	 */
	private static <N> Object node(final RDFFactory<?, N, ?, ?> theFactory, final N theNode) {
		if (theFactory.isVariable(theNode)) {
			return new Var(theFactory.getName(theNode));
		}
		else if (theFactory.isBNode(theNode)) {
			return new BNode(theFactory.getName(theNode));
		}
		else if (theFactory.isLiteral(theNode)) {
			final String aLanguage = theFactory.getLanguage(theNode);
			// A non-empty language tag takes precedence and the datatype URI is then never
			// consulted; for example "chat" tagged fr becomes literal("chat", "fr").
			if (aLanguage != null && !aLanguage.isEmpty()) {
				return TermFactory.literal(theFactory.getName(theNode), aLanguage);
			}
			final String aDatatype = theFactory.getDatatypeURI(theNode);
			// Without a datatype URI the plain literal constructor is used; otherwise the datatype
			// is looked up by its URI.
			return aDatatype == null ? TermFactory.literal(theFactory.getName(theNode))
			                         : TermFactory.literal(theFactory.getName(theNode), Datatypes.get(aDatatype));
		}
		return theFactory.getName(theNode);
	}

	/**
	 * A blank node of the input.
	 */
	private static final class BNode {
		/**
		 * Equality and hashing use only this label, so every statement naming the same label
		 * refers to one graph node.
		 */
		private final String mId;

		BNode(final String theId) {
			mId = theId;
		}

		@Override
		public boolean equals(final Object theObject) {
			return theObject instanceof BNode && ((BNode) theObject).mId.equals(mId);
		}

		@Override
		public int hashCode() {
			return mId.hashCode();
		}

		@Override
		public String toString() {
			return "_:" + mId;
		}
	}

	/**
	 * A query variable of the input.
	 */
	private static final class Var {
		/**
		 * Equality and hashing use only this name, so all uses of one query variable meet at one
		 * graph node.
		 */
		private final String mName;

		Var(final String theName) {
			mName = theName;
		}

		@Override
		public boolean equals(final Object theObject) {
			return theObject instanceof Var && ((Var) theObject).mName.equals(mName);
		}

		@Override
		public int hashCode() {
			return mName.hashCode();
		}

		@Override
		public String toString() {
			return "?" + mName;
		}
	}

	/**
	 * One converted statement; each position holds a String, BNode, Var or Literal as produced by
	 * node.
	 */
	private static final class Triple {
		final Object mSubject;
		final Object mPredicate;
		final Object mObject;

		Triple(final Object theSubject, final Object thePredicate, final Object theObject) {
			mSubject = theSubject;
			mPredicate = thePredicate;
			mObject = theObject;
		}
	}

	/**
	 * The triples, in input order and indexed by subject and predicate.
	 */
	private static final class Graph {
		/**
		 * Input order is kept here; it fixes the order in which axioms are emitted and in which
		 * kinds from use are assigned.
		 */
		final List<Triple> mTriples = Lists.newArrayList();

		/**
		 * Per subject, predicate to values. LinkedHashMultimap keeps insertion order per key and
		 * stores a repeated predicate-value pair once, so duplicate statements collapse here while
		 * mTriples keeps both.
		 */
		final Map<Object, SetMultimap<Object, Object>> mBySubject = Maps.newHashMap();

		void add(final Object theSubject, final Object thePredicate, final Object theObject) {
			mTriples.add(new Triple(theSubject, thePredicate, theObject));
			mBySubject.computeIfAbsent(theSubject, s -> LinkedHashMultimap.create()).put(thePredicate, theObject);
		}

		/**
		 * Returns a fresh empty set for an unknown subject. Otherwise it returns the multimap's
		 * view for the predicate URI, which is empty when the predicate is absent and would change
		 * the graph if added to.
		 */
		Set<Object> get(final Object theSubject, final RDFTerm thePredicate) {
			final SetMultimap<Object, Object> aValues = mBySubject.get(theSubject);
			return aValues == null ? Sets.newHashSet() : aValues.get(thePredicate.getURI());
		}

		/**
		 * With several values it returns the one inserted first; for example, two
		 * owl:someValuesFrom values on one node give the value read first. It returns null when
		 * there is none.
		 */
		Object getOne(final Object theSubject, final RDFTerm thePredicate) {
			final Set<Object> aValues = get(theSubject, thePredicate);
			return aValues.isEmpty() ? null : aValues.iterator().next();
		}

		boolean has(final Object theSubject, final RDFTerm thePredicate) {
			return !get(theSubject, thePredicate).isEmpty();
		}

		/**
		 * The type is compared with the term's URI string, so only IRI objects can match.
		 */
		boolean hasType(final Object theSubject, final RDFTerm theType) {
			return get(theSubject, RDFTerm.RDF_type).contains(theType.getURI());
		}

		/**
		 * The members of the RDF list starting at the node.
		 */
		List<Object> list(final Object theList) {
			final List<Object> aMembers = Lists.newArrayList();
			Object aNode = theList;
			final Set<Object> aSeen = Sets.newHashSet();
			// The walk follows rdf:first and rdf:rest until it reaches rdf:nil, a missing rest, or
			// a cell already seen; the seen set ends a cyclic list instead of looping forever.
			// Example: _:a first x rest _:b and _:b first y rest rdf:nil give [x, y]. A null start
			// gives an empty list.
			while (aNode != null && !RDFTerm.RDF_nil.getURI().equals(aNode) && aSeen.add(aNode)) {
				final Object aFirst = getOne(aNode, RDFTerm.RDF_first);
				// A cell without rdf:first ends the list there, and the members collected so far
				// are kept.
				if (aFirst == null) {
					break;
				}
				aMembers.add(aFirst);
				aNode = getOne(aNode, RDFTerm.RDF_rest);
			}
			return aMembers;
		}
	}

	/**
	 * What a name is used as; one node may hold several kinds at once, for example both CLASS and
	 * INDIVIDUAL.
	 */
	private enum Kind {
		CLASS, DATATYPE, OBJECT_PROPERTY, DATA_PROPERTY, ANNOTATION_PROPERTY, INDIVIDUAL
	}

	/**
	 * Inner rather than static so that it reads the reader's options and schema; one instance
	 * serves one parse of one graph.
	 */
	private final class Parser {

		private final Graph mGraph;

		private final RDFAxiomHandler mHandler;

		/**
		 * Every kind known for a node, gathered from the schema, from declarations in the input
		 * and from use; all the is... tests consult this map.
		 */
		private final SetMultimap<Object, Kind> mKinds = LinkedHashMultimap.create();

		/**
		 * Only the kinds taken from rdf:type declarations in the input; declare uses this map
		 * unless every declaration is requested.
		 */
		private final SetMultimap<Object, Kind> mDeclared = LinkedHashMultimap.create();

		/**
		 * Blank nodes that are parts of expressions, lists or n-ary axioms rather than individuals.
		 */
		private final Set<Object> mStructural = Sets.newHashSet();

		/**
		 * Schema scope drops what concerns individuals: property and class assertions, sameAs,
		 * differentFrom, AllDifferent, negative assertions, direct types and individual
		 * declarations.
		 */
		private final boolean mSchemaOnly = mOptions.get(OntologyReaderOptions.SCOPE) == Scope.SCHEMA;

		/**
		 * When set, a triple whose handling throws is skipped instead of ending the parse.
		 */
		private final boolean mIgnoreUnsupported = mOptions.get(RDFAxiomReaderOptions.IGNORE_UNSUPPORTED_AXIOMS);

		Parser(final Graph theGraph, final RDFAxiomHandler theHandler) {
			mGraph = theGraph;
			mHandler = theHandler;
		}

		void parse() {
			// findStructural must run before findKinds, because kinds from use skip triples whose
			// subject is structural.
			findStructural();
			findKinds();

			// Triples are handled in input order, and each one emits at most one axiom.
			for (Triple aTriple : mGraph.mTriples) {
				try {
					handle(aTriple);
				}
				catch (RuntimeException e) {
					// Any runtime failure, such as a node of the wrong sort, a ClassCastException
					// or a cardinality that is not an integer, is rethrown with the triple
					// attached or else dropped. Axioms emitted before the failure stay emitted.
					if (!mIgnoreUnsupported) {
						throw new IllegalArgumentException("Unsupported triple: " + aTriple.mSubject + " " + aTriple.mPredicate + " " + aTriple.mObject, e);
					}
				}
			}

			// Declarations come after every other axiom.
			declare();
		}

		private void emit(final Axiom theAxiom) {
			if (theAxiom != null) {
				mHandler.handle(theAxiom);
			}
		}

		// ---------------------------------------------------------------------------------------- kinds

		private void findKinds() {
			// Schema kinds come first, so a property the schema knows keeps that kind whatever its
			// use in the input, since useAs only fills a missing property kind.
			if (mSchema != null) {
				mSchema.getClasses().forEach(c -> mKinds.put(c.getName(), Kind.CLASS));
				mSchema.getObjectProperties().forEach(p -> mKinds.put(p.getName(), Kind.OBJECT_PROPERTY));
				mSchema.getDataProperties().forEach(p -> mKinds.put(p.getName(), Kind.DATA_PROPERTY));
				mSchema.getAnnotationProperties().forEach(p -> mKinds.put(p.getName(), Kind.ANNOTATION_PROPERTY));
			}
			// rdfs:label and rdfs:comment are preset as annotation properties, so their use with
			// literals never makes them data properties.
			mKinds.put(RDFTerm.RDFS_label.getURI(), Kind.ANNOTATION_PROPERTY);
			mKinds.put(RDFTerm.RDFS_comment.getURI(), Kind.ANNOTATION_PROPERTY);

			for (Triple aTriple : mGraph.mTriples) {
				final Object s = aTriple.mSubject;
				final Object o = aTriple.mObject;
				final Object p = aTriple.mPredicate;
				// A declaration adds to both maps, and a subject typed several ways gets several
				// kinds.
				if (RDF_TYPE.equals(p)) {
					final Kind aKind = declaredKind(o);
					if (aKind != null) {
						mKinds.put(s, aKind);
						mDeclared.put(s, aKind);
					}
				}
			}

			// kinds from use, for what is not declared
			for (Triple aTriple : mGraph.mTriples) {
				final Object s = aTriple.mSubject;
				final Object p = aTriple.mPredicate;
				final Object o = aTriple.mObject;
				// Both sides of owl:inverseOf are object properties; a blank-node side is ignored
				// by useAs.
				if (RDFTerm.OWL_inverseOf.getURI().equals(p)) {
					useAs(s, Kind.OBJECT_PROPERTY);
					useAs(o, Kind.OBJECT_PROPERTY);
				}
				else if (RDFTerm.OWL_onProperty.getURI().equals(p)) {
					// The restriction is on data when it has owl:onDataRange, a data range for
					// some or all values, or a literal for hasValue. The restriction method
					// applies the same test when it builds the expression.
					if (mGraph.has(s, RDFTerm.OWL2_onDataRange) || isDataRangeNode(mGraph.getOne(s, RDFTerm.OWL_someValuesFrom))
					    || isDataRangeNode(mGraph.getOne(s, RDFTerm.OWL_allValuesFrom)) || mGraph.getOne(s, RDFTerm.OWL_hasValue) instanceof Literal) {
						useAs(o, Kind.DATA_PROPERTY);
					}
					else if (!(o instanceof BNode)) {
						useAs(o, Kind.OBJECT_PROPERTY);
					}
				}
				else if (RDFTerm.RDFS_range.getURI().equals(p) && isDataRangeNode(o)) {
					useAs(s, Kind.DATA_PROPERTY);
				}
				else if (p instanceof String && !isVocabulary((String) p) && !mStructural.contains(s)) {
					// Any other IRI predicate used on a non-structural subject is a data property
					// when its object is a literal and an object property otherwise. The first use
					// in input order wins: a property first used with a literal stays a data
					// property even if later used with an IRI object.
					useAs(p, o instanceof Literal ? Kind.DATA_PROPERTY : Kind.OBJECT_PROPERTY);
				}
			}
		}

		/**
		 * Only IRIs get kinds from use, and only while no object, data or annotation kind is known
		 * for them.
		 */
		private void useAs(final Object theNode, final Kind theKind) {
			if (theNode instanceof String && !hasPropertyKind(theNode)) {
				mKinds.put(theNode, theKind);
			}
		}

		private boolean hasPropertyKind(final Object theNode) {
			final Set<Kind> aKinds = mKinds.get(theNode);
			return aKinds.contains(Kind.OBJECT_PROPERTY) || aKinds.contains(Kind.DATA_PROPERTY) || aKinds.contains(Kind.ANNOTATION_PROPERTY);
		}

		/**
		 * Maps a declaration type to its kind. The listed characteristics imply object properties,
		 * while owl:FunctionalProperty fits both property kinds and so yields no kind.
		 */
		private Kind declaredKind(final Object theType) {
			final RDFTerm aTerm = theType instanceof String ? RDFTerms.get((String) theType) : null;
			if (aTerm == null) {
				return null;
			}
			switch (aTerm) {
				case OWL_Class:
				case RDFS_Class:
					return Kind.CLASS;
				case RDFS_Datatype:
					return Kind.DATATYPE;
				case OWL_ObjectProperty:
				case OWL_InverseFunctionalProperty:
				case OWL_TransitiveProperty:
				case OWL_SymmetricProperty:
				case OWL2_AsymmetricProperty:
				case OWL2_ReflexiveProperty:
				case OWL2_IrreflexiveProperty:
					return Kind.OBJECT_PROPERTY;
				case OWL_DatatypeProperty:
					return Kind.DATA_PROPERTY;
				case OWL_AnnotationProperty:
					return Kind.ANNOTATION_PROPERTY;
				case OWL2_NamedIndividual:
					return Kind.INDIVIDUAL;
				default:
					return null;
			}
		}

		private boolean isVocabulary(final String theURI) {
			// A URI counts as vocabulary when RDFTerms knows it, which keeps the built-in
			// predicates out of the kinds from use.
			return RDFTerms.get(theURI) != null;
		}

		private boolean is(final Object theNode, final Kind theKind) {
			return mKinds.containsEntry(theNode, theKind);
		}

		/**
		 * An IRI is a data range when it is declared as a datatype, is built in, or lies in the
		 * XML Schema namespace. A blank node is one when it is typed rdfs:Datatype, restricts or
		 * complements a datatype, or enumerates literals. Literals and null are never data ranges.
		 */
		private boolean isDataRangeNode(final Object theNode) {
			if (theNode == null) {
				return false;
			}
			if (theNode instanceof String) {
				return is(theNode, Kind.DATATYPE) || Datatypes.isBuiltIn(TermFactory.namedDatatype((String) theNode))
				       || ((String) theNode).startsWith("http://www.w3.org/2001/XMLSchema#");
			}
			if (mGraph.hasType(theNode, RDFTerm.RDFS_Datatype) || mGraph.has(theNode, RDFTerm.OWL2_onDatatype)
			    || mGraph.has(theNode, RDFTerm.OWL2_datatypeComplementOf)) {
				return true;
			}
			final Object aOneOf = mGraph.getOne(theNode, RDFTerm.OWL_oneOf);
			// An enumeration is judged by its first member only, so a oneOf list starting with a
			// literal counts as data.
			return aOneOf != null && !mGraph.list(aOneOf).isEmpty() && mGraph.list(aOneOf).get(0) instanceof Literal;
		}

		private boolean isDataProperty(final Object theNode) {
			// An object kind wins over a data kind, so a name known as both is read as an object
			// property.
			return is(theNode, Kind.DATA_PROPERTY) && !is(theNode, Kind.OBJECT_PROPERTY);
		}

		private boolean isAnnotationProperty(final Object theNode) {
			// A name counts as an annotation property only when no object or data kind is also
			// known for it.
			return is(theNode, Kind.ANNOTATION_PROPERTY) && !is(theNode, Kind.OBJECT_PROPERTY) && !is(theNode, Kind.DATA_PROPERTY);
		}

		private void findStructural() {
			// Marks blank-node subjects that form parts of expressions, lists, rules, annotated
			// sources or n-ary axioms, so that handle never reads their other triples as
			// assertions or annotations about individuals.
			for (Triple aTriple : mGraph.mTriples) {
				final Object s = aTriple.mSubject;
				if (!(s instanceof BNode)) {
					continue;
				}
				final RDFTerm aPredicate = aTriple.mPredicate instanceof String ? RDFTerms.get((String) aTriple.mPredicate) : null;
				if (aPredicate == null) {
					continue;
				}
				switch (aPredicate) {
					case RDF_first:
					case RDF_rest:
					case OWL_onProperty:
					case OWL_intersectionOf:
					case OWL_unionOf:
					case OWL_complementOf:
					case OWL_oneOf:
					case OWL2_onDatatype:
					case OWL2_datatypeComplementOf:
					case OWL2_annotatedSource:
					case OWL2_sourceIndividual:
					case SWRL_head:
					case SWRL_body:
					case SWRL_classPredicate:
					case SWRL_propertyPredicate:
					case SWRL_builtin:
					case SWRL_dataRange:
					case SWRL_argument1:
						mStructural.add(s);
						break;
					case OWL2_withRestrictions:
						// Facet nodes are members of the withRestrictions list and have no
						// structural predicate of their own. They are marked from the list, since
						// otherwise their facet triples would be read as data property assertions.
						mStructural.add(s);
						mStructural.addAll(mGraph.list(aTriple.mObject));
						break;
					case OWL_inverseOf:
						// A blank node typed owl:ObjectProperty stays unmarked, so
						// handleVocabulary emits an inverse-properties axiom for its owl:inverseOf
						// triple; any other blank node with owl:inverseOf is an inverse
						// expression.
						if (!mGraph.hasType(s, RDFTerm.OWL_ObjectProperty)) {
							mStructural.add(s);
						}
						break;
					case OWL_members:
					case OWL_distinctMembers:
						mStructural.add(s);
						break;
					default:
						break;
				}
			}
		}

		// ---------------------------------------------------------------------------------------- triples

		private void handle(final Triple theTriple) {
			final Object s = theTriple.mSubject;
			final Object p = theTriple.mPredicate;
			final Object o = theTriple.mObject;

			if (p instanceof Var) {
				// a variable predicate: an object property assertion of a property variable
				if (!mSchemaOnly) {
					// A literal object makes the predicate a data property variable; any other
					// object makes it an object property variable.
					if (o instanceof Literal) {
						emit(TermFactory.assertion(individual(s), TermFactory.dataPropertyVariable(((Var) p).mName), literal(o)));
					}
					else {
						emit(TermFactory.assertion(individual(s), TermFactory.objectPropertyVariable(((Var) p).mName), individual(o)));
					}
				}
				return;
			}

			final RDFTerm aTerm = RDFTerms.get((String) p);
			// Vocabulary predicates go to handleVocabulary even when the subject is structural;
			// terms that only build expressions fall through its default case.
			if (aTerm != null) {
				handleVocabulary(aTerm, s, o);
				return;
			}

			// Remaining triples on structural nodes are read only when the expression, list or
			// rule they belong to is built.
			if (mStructural.contains(s)) {
				return;
			}

			// Annotations are tested before the scope check, so they are kept in schema scope. A
			// subject that annotationSubject rejects, such as a structural blank node, emits
			// nothing.
			if (isAnnotationProperty(p)) {
				if (annotationSubject(s) != null) {
					emit(TermFactory.annotation(annotationSubject(s), TermFactory.namedAnnotationProperty((String) p), annotationValue(o)));
				}
			}
			else if (!mSchemaOnly) {
				// A literal object gives a data assertion even for a property of no known kind,
				// while a data property with a non-literal object throws in literal.
				if (isDataProperty(p) || o instanceof Literal) {
					emit(TermFactory.assertion(individual(s), TermFactory.namedDataProperty((String) p), literal(o)));
				}
				else {
					emit(TermFactory.assertion(individual(s), TermFactory.namedObjectProperty((String) p), individual(o)));
				}
			}
		}

		private void handleVocabulary(final RDFTerm thePredicate, final Object s, final Object o) {
			// Each case emits at most one axiom. The kind tests choose between the annotation,
			// data and object forms, and fall back to the object form when neither of the others
			// is known.
			switch (thePredicate) {
				case RDF_type:
					handleType(s, o);
					break;
				case RDFS_subClassOf:
					emit(TermFactory.subClassOf(classExpression(s), classExpression(o)));
					break;
				case OWL_equivalentClass:
					// A data range on either side turns the pair into a datatype definition, with
					// the subject as the named datatype and the object as its range.
					if (isDataRangeNode(s) || isDataRangeNode(o)) {
						emit(TermFactory.datatypeDefinition(TermFactory.namedDatatype((String) s), dataRange(o)));
					}
					else {
						emit(TermFactory.equivalentClasses(classExpression(s), classExpression(o)));
					}
					break;
				case OWL_disjointWith:
					emit(TermFactory.disjointClasses(classExpression(s), classExpression(o)));
					break;
				case OWL2_disjointUnionOf:
					// The subject must be an IRI naming the class, and the list gives the disjoint
					// classes.
					emit(TermFactory.disjointUnion(TermFactory.namedClass((String) s), classExpressions(mGraph.list(o))));
					break;
				case RDFS_subPropertyOf:
					if (isAnnotationProperty(s)) {
						emit(TermFactory.subPropertyOf(annotationProperty(s), annotationProperty(o)));
					}
					else if (isDataProperty(s)) {
						emit(TermFactory.subPropertyOf(dataProperty(s), dataProperty(o)));
					}
					else {
						emit(TermFactory.subPropertyOf(objectProperty(s), objectProperty(o)));
					}
					break;
				case OWL2_propertyChainAxiom:
					// The listed properties, in order, form the sub-property chain, and the
					// subject is its super-property.
					final List<ObjectProperty> aChain = Lists.newArrayList();
					for (Object aMember : mGraph.list(o)) {
						aChain.add(objectProperty(aMember));
					}
					emit(TermFactory.subPropertyOf(TermFactory.objectPropertyList(aChain), objectProperty(s)));
					break;
				case OWL_equivalentProperty:
					if (isDataProperty(s)) {
						emit(TermFactory.equivalentDataProperties(dataProperty(s), dataProperty(o)));
					}
					else {
						emit(TermFactory.equivalentProperties(objectProperty(s), objectProperty(o)));
					}
					break;
				case OWL2_propertyDisjointWith:
					if (isDataProperty(s)) {
						emit(TermFactory.disjointDataProperties(dataProperty(s), dataProperty(o)));
					}
					else {
						emit(TermFactory.disjointProperties(objectProperty(s), objectProperty(o)));
					}
					break;
				case OWL_inverseOf:
					// Inverse expressions marked structural produce no axiom of their own.
					if (!mStructural.contains(s)) {
						emit(TermFactory.inverseProperties(objectProperty(s), objectProperty(o)));
					}
					break;
				case RDFS_domain:
					if (isAnnotationProperty(s)) {
						// Domains and ranges of annotation properties are taken as IRIs and
						// wrapped as named classes.
						emit(TermFactory.domain(annotationProperty(s), TermFactory.namedClass((String) o)));
					}
					else if (isDataProperty(s)) {
						emit(TermFactory.domain(dataProperty(s), classExpression(o)));
					}
					else {
						emit(TermFactory.domain(objectProperty(s), classExpression(o)));
					}
					break;
				case RDFS_range:
					if (isAnnotationProperty(s)) {
						emit(TermFactory.range(annotationProperty(s), TermFactory.namedClass((String) o)));
					}
					else if (isDataProperty(s)) {
						emit(TermFactory.range(dataProperty(s), dataRange(o)));
					}
					else {
						emit(TermFactory.range(objectProperty(s), classExpression(o)));
					}
					break;
				case OWL2_hasKey:
					final List<ObjectProperty> aObjectProperties = Lists.newArrayList();
					final List<DataProperty> aDataProperties = Lists.newArrayList();
					// Key members are split by kind, and anything not known as a data property
					// goes to the object list.
					for (Object aMember : mGraph.list(o)) {
						if (isDataProperty(aMember)) {
							aDataProperties.add(dataProperty(aMember));
						}
						else {
							aObjectProperties.add(objectProperty(aMember));
						}
					}
					emit(TermFactory.hasKey(classExpression(s), aObjectProperties, aDataProperties));
					break;
				case OWL_sameAs:
					if (!mSchemaOnly) {
						emit(TermFactory.sameIndividual(individual(s), individual(o)));
					}
					break;
				case OWL_differentFrom:
					if (!mSchemaOnly) {
						emit(TermFactory.differentIndividuals(individual(s), individual(o)));
					}
					break;
				case SPARQL_directSubClassOf:
					emit(TermFactory.directSubClassOf(classExpression(s), classExpression(o)));
					break;
				case SPARQL_strictSubClassOf:
					emit(TermFactory.strictSubClassOf(classExpression(s), classExpression(o)));
					break;
				case SPARQL_directSubPropertyOf:
					if (isDataProperty(s)) {
						emit(TermFactory.directSubPropertyOf(dataProperty(s), dataProperty(o)));
					}
					else {
						emit(TermFactory.directSubPropertyOf(objectProperty(s), objectProperty(o)));
					}
					break;
				case SPARQL_strictSubPropertyOf:
					if (isDataProperty(s)) {
						emit(TermFactory.strictSubPropertyOf(dataProperty(s), dataProperty(o)));
					}
					else {
						emit(TermFactory.strictSubPropertyOf(objectProperty(s), objectProperty(o)));
					}
					break;
				case SPARQL_directType:
					if (!mSchemaOnly) {
						emit(TermFactory.directTypeAssertion(individual(s), classExpression(o)));
					}
					break;
				case RDFS_label:
				case RDFS_comment:
					// Label and comment arrive here rather than in handle's annotation branch,
					// because they are vocabulary terms. The structural check keeps annotations
					// off expression nodes.
					if (!mStructural.contains(s) && annotationSubject(s) != null) {
						emit(TermFactory.annotation(annotationSubject(s), TermFactory.namedAnnotationProperty(thePredicate.getURI()), annotationValue(o)));
					}
					break;
				default:
					// the other terms are parts of expressions, lists and n-ary axioms
					break;
			}
		}

		private void handleType(final Object s, final Object o) {
			final RDFTerm aType = o instanceof String ? RDFTerms.get((String) o) : null;
			// A type IRI that is not vocabulary, or a blank-node or variable type, is a class and
			// gives a class assertion.
			if (aType == null) {
				if (!mSchemaOnly && !mStructural.contains(s)) {
					emit(TermFactory.type(individual(s), classExpression(o)));
				}
				return;
			}
			switch (aType) {
				case OWL_FunctionalProperty:
					// Functional fits both kinds, so the kind test decides; the other
					// characteristics are object-only.
					if (isDataProperty(s)) {
						emit(TermFactory.functional(dataProperty(s)));
					}
					else {
						emit(TermFactory.functional(objectProperty(s)));
					}
					break;
				case OWL_InverseFunctionalProperty:
					emit(TermFactory.inverseFunctional(objectProperty(s)));
					break;
				case OWL_TransitiveProperty:
					emit(TermFactory.transitive(objectProperty(s)));
					break;
				case OWL_SymmetricProperty:
					emit(TermFactory.symmetric(objectProperty(s)));
					break;
				case OWL2_AsymmetricProperty:
					emit(TermFactory.asymmetric(objectProperty(s)));
					break;
				case OWL2_ReflexiveProperty:
					emit(TermFactory.reflexive(objectProperty(s)));
					break;
				case OWL2_IrreflexiveProperty:
					emit(TermFactory.irreflexive(objectProperty(s)));
					break;
				case OWL2_AllDisjointClasses:
					emit(TermFactory.disjointClasses(classExpressions(mGraph.list(mGraph.getOne(s, RDFTerm.OWL_members)))));
					break;
				case OWL2_AllDisjointProperties:
					final List<Object> aMembers = mGraph.list(mGraph.getOne(s, RDFTerm.OWL_members));
					// The first member decides the kind for the whole list, and an empty list
					// gives an object disjointness axiom with no members.
					if (!aMembers.isEmpty() && isDataProperty(aMembers.get(0))) {
						final List<DataProperty> aProperties = Lists.newArrayList();
						aMembers.forEach(m -> aProperties.add(dataProperty(m)));
						emit(TermFactory.disjointDataProperties(aProperties));
					}
					else {
						final List<ObjectProperty> aProperties = Lists.newArrayList();
						aMembers.forEach(m -> aProperties.add(objectProperty(m)));
						emit(TermFactory.disjointProperties(aProperties));
					}
					break;
				case OWL_AllDifferent:
					if (!mSchemaOnly) {
						// owl:members is tried first, then owl:distinctMembers; with neither
						// present, list(null) is empty and the axiom has no individuals.
						Object aList = mGraph.getOne(s, RDFTerm.OWL_members);
						if (aList == null) {
							aList = mGraph.getOne(s, RDFTerm.OWL_distinctMembers);
						}
						final List<Individual> aIndividuals = Lists.newArrayList();
						mGraph.list(aList).forEach(m -> aIndividuals.add(individual(m)));
						emit(TermFactory.differentIndividuals(aIndividuals));
					}
					break;
				case OWL2_NegativePropertyAssertion:
					if (!mSchemaOnly) {
						final Individual aSubject = individual(mGraph.getOne(s, RDFTerm.OWL2_sourceIndividual));
						final Object aProperty = mGraph.getOne(s, RDFTerm.OWL2_assertionProperty);
						// A targetValue makes this a negative data assertion; otherwise
						// owl:targetIndividual supplies the object.
						if (mGraph.has(s, RDFTerm.OWL2_targetValue)) {
							emit(TermFactory.negativeAssertion(aSubject, dataProperty(aProperty), literal(mGraph.getOne(s, RDFTerm.OWL2_targetValue))));
						}
						else {
							emit(TermFactory.negativeAssertion(aSubject, objectProperty(aProperty), individual(mGraph.getOne(s, RDFTerm.OWL2_targetIndividual))));
						}
					}
					break;
				case SWRL_Imp:
					rule(s);
					break;
				case OWL_Thing:
					// owl:Thing is a vocabulary term, so its class assertions need this case; no
					// other vocabulary class gives an assertion.
					if (!mSchemaOnly && !mStructural.contains(s)) {
						emit(TermFactory.type(individual(s), classExpression(o)));
					}
					break;
				default:
					// declarations are made at the end, other types belong to expressions
					break;
			}
		}

		private void declare() {
			// Declarations are emitted in the order in which the kinds were recorded.
			final DeclarationHandling aHandling = mOptions.get(OntologyReaderOptions.DECLARATION_HANDLING);
			if (aHandling == DeclarationHandling.CREATE_NONE) {
				return;
			}
			// CREATE_ALL declares every known kind, including those from the schema and from use;
			// the other handlings declare only what the input typed.
			final SetMultimap<Object, Kind> aKinds = aHandling == DeclarationHandling.CREATE_ALL ? mKinds : mDeclared;
			for (Map.Entry<Object, Kind> aEntry : aKinds.entries()) {
				// Only IRIs are declared, and individuals are skipped in schema scope.
				if (!(aEntry.getKey() instanceof String) || (mSchemaOnly && aEntry.getValue() == Kind.INDIVIDUAL)) {
					continue;
				}
				final String aName = (String) aEntry.getKey();
				// Vocabulary annotation properties, such as the rdfs:label preset in findKinds,
				// are declared only under CREATE_ASSERTED, where they appear only if the input
				// declared them.
				if (isVocabulary(aName) && aEntry.getValue() == Kind.ANNOTATION_PROPERTY && aHandling != DeclarationHandling.CREATE_ASSERTED) {
					continue;
				}
				final NamedEntity aEntity = entity(aName, aEntry.getValue());
				if (aEntity != null) {
					emit(aEntity.declaration());
				}
			}
		}

		private NamedEntity entity(final String theName, final Kind theKind) {
			switch (theKind) {
				case CLASS:
					return TermFactory.namedClass(theName);
				case DATATYPE:
					return TermFactory.namedDatatype(theName);
				case OBJECT_PROPERTY:
					return TermFactory.namedObjectProperty(theName);
				case DATA_PROPERTY:
					return TermFactory.namedDataProperty(theName);
				case ANNOTATION_PROPERTY:
					return TermFactory.namedAnnotationProperty(theName);
				case INDIVIDUAL:
					return TermFactory.namedIndividual(theName);
				default:
					return null;
			}
		}

		// ---------------------------------------------------------------------------------------- terms

		private Individual individual(final Object theNode) {
			// A literal or null throws here, and parse then reports the triple or skips it.
			if (theNode instanceof Var) {
				return TermFactory.individualVariable(((Var) theNode).mName);
			}
			else if (theNode instanceof BNode) {
				return TermFactory.anonymousIndividual(((BNode) theNode).mId);
			}
			else if (theNode instanceof String) {
				return TermFactory.namedIndividual((String) theNode);
			}
			throw new IllegalArgumentException("Not an individual: " + theNode);
		}

		private LiteralValue literal(final Object theNode) {
			// Only a variable or an existing literal term is accepted.
			if (theNode instanceof Var) {
				return TermFactory.literalVariable(((Var) theNode).mName);
			}
			else if (theNode instanceof Literal) {
				return (Literal) theNode;
			}
			throw new IllegalArgumentException("Not a literal: " + theNode);
		}

		private AnnotationEntity annotationSubject(final Object theNode) {
			// Returns null for structural blank nodes, literals and null, and callers emit nothing
			// in that case.
			if (theNode instanceof Var) {
				return TermFactory.annotationEntityVariable(((Var) theNode).mName);
			}
			else if (theNode instanceof BNode) {
				return mStructural.contains(theNode) ? null : TermFactory.anonymousIndividual(((BNode) theNode).mId);
			}
			return theNode instanceof String ? TermFactory.namedAnnotationEntity((String) theNode) : null;
		}

		private AnnotationValue annotationValue(final Object theNode) {
			// Literals are values as they stand; other nodes go through annotationSubject and are
			// kept only when the entity built there is also an annotation value.
			if (theNode instanceof Literal) {
				return (Literal) theNode;
			}
			final AnnotationEntity aEntity = annotationSubject(theNode);
			if (aEntity instanceof AnnotationValue) {
				return (AnnotationValue) aEntity;
			}
			throw new IllegalArgumentException("Not an annotation value: " + theNode);
		}

		private AnnotationProperty annotationProperty(final Object theNode) {
			if (theNode instanceof Var) {
				return TermFactory.annotationPropertyVariable(((Var) theNode).mName);
			}
			return TermFactory.namedAnnotationProperty((String) theNode);
		}

		private DataProperty dataProperty(final Object theNode) {
			if (theNode instanceof Var) {
				return TermFactory.dataPropertyVariable(((Var) theNode).mName);
			}
			return TermFactory.namedDataProperty((String) theNode);
		}

		private ObjectProperty objectProperty(final Object theNode) {
			if (theNode instanceof Var) {
				return TermFactory.objectPropertyVariable(((Var) theNode).mName);
			}
			else if (theNode instanceof BNode) {
				final Object aInverse = mGraph.getOne(theNode, RDFTerm.OWL_inverseOf);
				if (aInverse == null) {
					throw new IllegalArgumentException("Not an object property expression: " + theNode);
				}
				return TermFactory.inverse(objectProperty(aInverse));
			}
			return TermFactory.namedObjectProperty((String) theNode);
		}

		private List<ClassExpression> classExpressions(final List<Object> theNodes) {
			final List<ClassExpression> aResult = Lists.newArrayList();
			for (Object aNode : theNodes) {
				aResult.add(classExpression(aNode));
			}
			return aResult;
		}

		private ClassExpression classExpression(final Object theNode) {
			if (theNode instanceof Var) {
				return TermFactory.classVariable(((Var) theNode).mName);
			}
			else if (theNode instanceof String) {
				return TermFactory.namedClass((String) theNode);
			}
			else if (!(theNode instanceof BNode)) {
				throw new IllegalArgumentException("Not a class expression: " + theNode);
			}

			// Blank nodes are tried as a restriction first, then as an intersection, union,
			// complement and enumeration. A node with several of these is read by the first that
			// matches.
			final Object aProperty = mGraph.getOne(theNode, RDFTerm.OWL_onProperty);
			if (aProperty != null) {
				return restriction(theNode, aProperty);
			}
			if (mGraph.has(theNode, RDFTerm.OWL_intersectionOf)) {
				return TermFactory.and(classExpressions(mGraph.list(mGraph.getOne(theNode, RDFTerm.OWL_intersectionOf))));
			}
			if (mGraph.has(theNode, RDFTerm.OWL_unionOf)) {
				return TermFactory.or(classExpressions(mGraph.list(mGraph.getOne(theNode, RDFTerm.OWL_unionOf))));
			}
			if (mGraph.has(theNode, RDFTerm.OWL_complementOf)) {
				return TermFactory.not(classExpression(mGraph.getOne(theNode, RDFTerm.OWL_complementOf)));
			}
			if (mGraph.has(theNode, RDFTerm.OWL_oneOf)) {
				final List<Individual> aIndividuals = Lists.newArrayList();
				mGraph.list(mGraph.getOne(theNode, RDFTerm.OWL_oneOf)).forEach(m -> aIndividuals.add(individual(m)));
				return TermFactory.oneOf(aIndividuals);
			}
			throw new IllegalArgumentException("Not a class expression: " + theNode);
		}

		private ClassExpression restriction(final Object theNode, final Object theProperty) {
			// Same data test as in findKinds plus the property's own kind, so an undeclared
			// property with a literal hasValue is read as data.
			final boolean isData = isDataProperty(theProperty) || mGraph.has(theNode, RDFTerm.OWL2_onDataRange)
			                       || isDataRangeNode(mGraph.getOne(theNode, RDFTerm.OWL_someValuesFrom))
			                       || isDataRangeNode(mGraph.getOne(theNode, RDFTerm.OWL_allValuesFrom))
			                       || mGraph.getOne(theNode, RDFTerm.OWL_hasValue) instanceof Literal;

			final Object aSome = mGraph.getOne(theNode, RDFTerm.OWL_someValuesFrom);
			final Object aAll = mGraph.getOne(theNode, RDFTerm.OWL_allValuesFrom);
			final Object aValue = mGraph.getOne(theNode, RDFTerm.OWL_hasValue);

			// Only one form is built, and the tests run in this order: someValuesFrom,
			// allValuesFrom, hasValue, then minimum, maximum and exact cardinality.
			if (isData) {
				final DataProperty aProperty = dataProperty(theProperty);
				if (aSome != null) {
					return TermFactory.some(aProperty, dataRange(aSome));
				}
				if (aAll != null) {
					return TermFactory.all(aProperty, dataRange(aAll));
				}
				if (aValue != null) {
					return TermFactory.value(aProperty, literal(aValue));
				}
				final Object aRange = mGraph.getOne(theNode, RDFTerm.OWL2_onDataRange);
				// Without owl:onDataRange the qualification is Datatypes.LITERAL, so an
				// unqualified cardinality becomes one qualified over all literals.
				final Datatype aQualification = aRange == null ? Datatypes.LITERAL : dataRange(aRange);
				final Integer aMin = cardinality(theNode, RDFTerm.OWL_minCardinality, RDFTerm.OWL2_minQualifiedCardinality);
				if (aMin != null) {
					return TermFactory.min(aProperty, aMin, aQualification);
				}
				final Integer aMax = cardinality(theNode, RDFTerm.OWL_maxCardinality, RDFTerm.OWL2_maxQualifiedCardinality);
				if (aMax != null) {
					return TermFactory.max(aProperty, aMax, aQualification);
				}
				final Integer aExact = cardinality(theNode, RDFTerm.OWL_cardinality, RDFTerm.OWL2_qualifiedCardinality);
				if (aExact != null) {
					return TermFactory.cardinality(aProperty, aExact, aQualification);
				}
			}
			else {
				final ObjectProperty aProperty = objectProperty(theProperty);
				if (aSome != null) {
					return TermFactory.some(aProperty, classExpression(aSome));
				}
				if (aAll != null) {
					return TermFactory.all(aProperty, classExpression(aAll));
				}
				if (aValue != null) {
					return TermFactory.value(aProperty, individual(aValue));
				}
				// hasSelf is recognised by its presence alone; its value is never read.
				if (mGraph.has(theNode, RDFTerm.OWL2_hasSelf)) {
					return TermFactory.self(aProperty);
				}
				final Object aClass = mGraph.getOne(theNode, RDFTerm.OWL2_onClass);
				// Without owl:onClass the qualification is owl:Thing.
				final ClassExpression aQualification = aClass == null ? com.clarkparsia.pellet.api.term.builtins.Classes.THING : classExpression(aClass);
				final Integer aMin = cardinality(theNode, RDFTerm.OWL_minCardinality, RDFTerm.OWL2_minQualifiedCardinality);
				if (aMin != null) {
					return TermFactory.min(aProperty, aMin, aQualification);
				}
				final Integer aMax = cardinality(theNode, RDFTerm.OWL_maxCardinality, RDFTerm.OWL2_maxQualifiedCardinality);
				if (aMax != null) {
					return TermFactory.max(aProperty, aMax, aQualification);
				}
				final Integer aExact = cardinality(theNode, RDFTerm.OWL_cardinality, RDFTerm.OWL2_qualifiedCardinality);
				if (aExact != null) {
					return TermFactory.cardinality(aProperty, aExact, aQualification);
				}
			}
			throw new IllegalArgumentException("Unsupported restriction: " + theNode);
		}

		private Integer cardinality(final Object theNode, final RDFTerm theUnqualified, final RDFTerm theQualified) {
			// The unqualified predicate is preferred over the qualified one. It returns null when
			// neither value is a literal; otherwise the trimmed lexical form is parsed, for
			// example " 3 " gives 3, and a non-integer throws NumberFormatException.
			Object aValue = mGraph.getOne(theNode, theUnqualified);
			if (aValue == null) {
				aValue = mGraph.getOne(theNode, theQualified);
			}
			return aValue instanceof Literal ? Integer.valueOf(((Literal) aValue).getLexicalValue().trim()) : null;
		}

		private Datatype dataRange(final Object theNode) {
			// IRIs resolve through Datatypes.get. Blank nodes are read as a datatype restriction,
			// a complement, an intersection or union, or a literal enumeration, tested in that
			// order.
			if (theNode instanceof Var) {
				return TermFactory.datatypeVariable(((Var) theNode).mName);
			}
			else if (theNode instanceof String) {
				return Datatypes.get((String) theNode);
			}
			if (mGraph.has(theNode, RDFTerm.OWL2_onDatatype)) {
				final List<FacetRestriction> aRestrictions = Lists.newArrayList();
				for (Object aRestriction : mGraph.list(mGraph.getOne(theNode, RDFTerm.OWL2_withRestrictions))) {
					// Every predicate-value pair on a facet node becomes one facet restriction, so
					// a node holding xsd:minInclusive 5 and xsd:maxInclusive 9 gives two.
					final SetMultimap<Object, Object> aFacets = mGraph.mBySubject.get(aRestriction);
					if (aFacets != null) {
						for (Map.Entry<Object, Object> aFacet : aFacets.entries()) {
							aRestrictions.add(TermFactory.facetRestriction(TermFactory.facet((String) aFacet.getKey()), literal(aFacet.getValue())));
						}
					}
				}
				return TermFactory.restrict(Datatypes.get((String) mGraph.getOne(theNode, RDFTerm.OWL2_onDatatype)), aRestrictions);
			}
			if (mGraph.has(theNode, RDFTerm.OWL2_datatypeComplementOf)) {
				return TermFactory.dataNot(dataRange(mGraph.getOne(theNode, RDFTerm.OWL2_datatypeComplementOf)));
			}
			if (mGraph.has(theNode, RDFTerm.OWL_intersectionOf) || mGraph.has(theNode, RDFTerm.OWL_unionOf)) {
				// When both lists are present, the intersection is used.
				final boolean isAnd = mGraph.has(theNode, RDFTerm.OWL_intersectionOf);
				final List<Datatype> aRanges = Lists.newArrayList();
				for (Object aMember : mGraph.list(mGraph.getOne(theNode, isAnd ? RDFTerm.OWL_intersectionOf : RDFTerm.OWL_unionOf))) {
					aRanges.add(dataRange(aMember));
				}
				return isAnd ? TermFactory.dataAnd(aRanges) : TermFactory.dataOr(aRanges);
			}
			if (mGraph.has(theNode, RDFTerm.OWL_oneOf)) {
				final List<LiteralValue> aValues = Lists.newArrayList();
				mGraph.list(mGraph.getOne(theNode, RDFTerm.OWL_oneOf)).forEach(m -> aValues.add(literal(m)));
				return TermFactory.dataOneOf(aValues);
			}
			throw new IllegalArgumentException("Not a data range: " + theNode);
		}

		// ---------------------------------------------------------------------------------------- rules

		private void rule(final Object theRule) {
			// The body is read before the head, while TermFactory.rule takes the head first.
			final List<RuleAtom> aBody = ruleAtoms(mGraph.getOne(theRule, RDFTerm.SWRL_body));
			final List<RuleAtom> aHead = ruleAtoms(mGraph.getOne(theRule, RDFTerm.SWRL_head));
			emit(TermFactory.rule(aHead, aBody));
		}

		private List<RuleAtom> ruleAtoms(final Object theList) {
			final List<RuleAtom> aAtoms = Lists.newArrayList();
			for (Object aAtom : mGraph.list(theList)) {
				aAtoms.add(ruleAtom(aAtom));
			}
			return aAtoms;
		}

		private boolean isRuleVariable(final Object theNode) {
			// A rule variable is either a node typed swrl:Variable in the graph or a query
			// variable.
			return mGraph.hasType(theNode, RDFTerm.SWRL_Variable) || theNode instanceof Var;
		}

		private String variableName(final Object theNode) {
			// The name is the query variable's name, the blank node's label, or the IRI itself.
			return theNode instanceof Var ? ((Var) theNode).mName : theNode instanceof BNode ? ((BNode) theNode).mId : (String) theNode;
		}

		private Individual ruleIndividual(final Object theNode) {
			return isRuleVariable(theNode) ? TermFactory.individualVariable(variableName(theNode)) : individual(theNode);
		}

		private LiteralValue ruleLiteral(final Object theNode) {
			return isRuleVariable(theNode) ? TermFactory.literalVariable(variableName(theNode)) : literal(theNode);
		}

		private Expression ruleArgument(final Object theNode) {
			// Variables among builtin arguments are always literal variables; a literal is passed
			// as it is, and anything else becomes an individual.
			if (isRuleVariable(theNode)) {
				return TermFactory.literalVariable(variableName(theNode));
			}
			return theNode instanceof Literal ? (Literal) theNode : (Entity) ruleIndividual(theNode);
		}

		private RuleAtom ruleAtom(final Object theAtom) {
			// Both arguments are read up front; a missing second argument is null, which matters
			// only for the atoms that take two.
			final Object aArg1 = mGraph.getOne(theAtom, RDFTerm.SWRL_argument1);
			final Object aArg2 = mGraph.getOne(theAtom, RDFTerm.SWRL_argument2);
			if (mGraph.hasType(theAtom, RDFTerm.SWRL_ClassAtom)) {
				return TermFactory.type(ruleIndividual(aArg1), classExpression(mGraph.getOne(theAtom, RDFTerm.SWRL_classPredicate)));
			}
			else if (mGraph.hasType(theAtom, RDFTerm.SWRL_IndividualPropertyAtom)) {
				return TermFactory.assertion(ruleIndividual(aArg1), objectProperty(mGraph.getOne(theAtom, RDFTerm.SWRL_propertyPredicate)), ruleIndividual(aArg2));
			}
			else if (mGraph.hasType(theAtom, RDFTerm.SWRL_DatavaluedPropertyAtom)) {
				return TermFactory.assertion(ruleIndividual(aArg1), dataProperty(mGraph.getOne(theAtom, RDFTerm.SWRL_propertyPredicate)), ruleLiteral(aArg2));
			}
			else if (mGraph.hasType(theAtom, RDFTerm.SWRL_SameIndividualAtom)) {
				return TermFactory.sameIndividual(ruleIndividual(aArg1), ruleIndividual(aArg2));
			}
			else if (mGraph.hasType(theAtom, RDFTerm.SWRL_DifferentIndividualsAtom)) {
				return TermFactory.differentIndividuals(ruleIndividual(aArg1), ruleIndividual(aArg2));
			}
			else if (mGraph.hasType(theAtom, RDFTerm.SWRL_DataRangeAtom)) {
				return TermFactory.datatypeAtom(dataRange(mGraph.getOne(theAtom, RDFTerm.SWRL_dataRange)), ruleLiteral(aArg1));
			}
			else if (mGraph.hasType(theAtom, RDFTerm.SWRL_BuiltinAtom)) {
				final List<Expression> aArgs = Lists.newArrayList();
				for (Object aArg : mGraph.list(mGraph.getOne(theAtom, RDFTerm.SWRL_arguments))) {
					aArgs.add(ruleArgument(aArg));
				}
				// The builtin IRI names the function, and its arity is the number of listed
				// arguments.
				final String aName = (String) mGraph.getOne(theAtom, RDFTerm.SWRL_builtin);
				return TermFactory.filter(TermFactory.functionEval(TermFactory.function(aName, aArgs.size()), aArgs));
			}
			throw new IllegalArgumentException("Unsupported rule atom: " + theAtom);
		}
	}
}

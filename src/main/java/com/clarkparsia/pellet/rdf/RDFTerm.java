/*
 * Lists the vocabulary IRIs that readers match and writers emit. Each IRI is built once, when the
 * class loads, by joining a namespace IRI to a local name. Whether a term is a predicate comes
 * from the first letter of its local name, so properties can be told from classes and individuals
 * without a separate table. toString returns the full IRI, so a term can be used wherever its
 * string form is needed.
 */
package com.clarkparsia.pellet.rdf;

/**
 * The RDF vocabulary of the OWL 2 mapping to RDF graphs, of SWRL rules and of the SPARQL-DL query predicates. Each
 * term knows its IRI and whether it is used as a predicate.
 */
public enum RDFTerm {
	/**
	 * The OWL2_ and OWL_ prefixes only group the constants by name; both groups use the OWL
	 * namespace, so the prefix never changes the IRI.
	 */
	OWL2_AllDisjointClasses(Namespace.OWL, "AllDisjointClasses"),
	OWL2_AllDisjointProperties(Namespace.OWL, "AllDisjointProperties"),
	OWL2_AsymmetricProperty(Namespace.OWL, "AsymmetricProperty"),
	OWL2_IrreflexiveProperty(Namespace.OWL, "IrreflexiveProperty"),
	OWL2_NamedIndividual(Namespace.OWL, "NamedIndividual"),
	OWL2_NegativePropertyAssertion(Namespace.OWL, "NegativePropertyAssertion"),
	OWL2_ReflexiveProperty(Namespace.OWL, "ReflexiveProperty"),
	OWL2_assertionProperty(Namespace.OWL, "assertionProperty"),
	OWL2_datatypeComplementOf(Namespace.OWL, "datatypeComplementOf"),
	OWL2_disjointUnionOf(Namespace.OWL, "disjointUnionOf"),
	OWL2_hasKey(Namespace.OWL, "hasKey"),
	OWL2_hasSelf(Namespace.OWL, "hasSelf"),
	OWL2_maxQualifiedCardinality(Namespace.OWL, "maxQualifiedCardinality"),
	OWL2_minQualifiedCardinality(Namespace.OWL, "minQualifiedCardinality"),
	OWL2_onClass(Namespace.OWL, "onClass"),
	OWL2_onDataRange(Namespace.OWL, "onDataRange"),
	OWL2_onDatatype(Namespace.OWL, "onDatatype"),
	OWL2_propertyChainAxiom(Namespace.OWL, "propertyChainAxiom"),
	OWL2_propertyDisjointWith(Namespace.OWL, "propertyDisjointWith"),
	OWL2_qualifiedCardinality(Namespace.OWL, "qualifiedCardinality"),
	OWL2_sourceIndividual(Namespace.OWL, "sourceIndividual"),
	OWL2_targetIndividual(Namespace.OWL, "targetIndividual"),
	OWL2_targetValue(Namespace.OWL, "targetValue"),
	OWL2_withRestrictions(Namespace.OWL, "withRestrictions"),
	OWL2_annotatedSource(Namespace.OWL, "annotatedSource"),
	OWL2_annotatedProperty(Namespace.OWL, "annotatedProperty"),
	OWL2_annotatedTarget(Namespace.OWL, "annotatedTarget"),
	/**
	 * Axiom is the class of a reified annotated axiom; a node of this type is described by
	 * annotatedSource, annotatedProperty and annotatedTarget.
	 */
	OWL2_Axiom(Namespace.OWL, "Axiom"),
	/**
	 * The top and bottom property names start in lower case, so they are flagged as predicates and
	 * can stand in the predicate position.
	 */
	OWL2_topObjectProperty(Namespace.OWL, "topObjectProperty"),
	OWL2_bottomObjectProperty(Namespace.OWL, "bottomObjectProperty"),
	OWL2_topDataProperty(Namespace.OWL, "topDataProperty"),
	OWL2_bottomDataProperty(Namespace.OWL, "bottomDataProperty"),
	OWL_AllDifferent(Namespace.OWL, "AllDifferent"),
	OWL_distinctMembers(Namespace.OWL, "distinctMembers"),
	OWL_AnnotationProperty(Namespace.OWL, "AnnotationProperty"),
	OWL_Class(Namespace.OWL, "Class"),
	OWL_DatatypeProperty(Namespace.OWL, "DatatypeProperty"),
	OWL_FunctionalProperty(Namespace.OWL, "FunctionalProperty"),
	OWL_InverseFunctionalProperty(Namespace.OWL, "InverseFunctionalProperty"),
	OWL_ObjectProperty(Namespace.OWL, "ObjectProperty"),
	OWL_Ontology(Namespace.OWL, "Ontology"),
	OWL_imports(Namespace.OWL, "imports"),
	OWL_Restriction(Namespace.OWL, "Restriction"),
	OWL_SymmetricProperty(Namespace.OWL, "SymmetricProperty"),
	OWL_Thing(Namespace.OWL, "Thing"),
	OWL_Nothing(Namespace.OWL, "Nothing"),
	OWL_TransitiveProperty(Namespace.OWL, "TransitiveProperty"),
	OWL_allValuesFrom(Namespace.OWL, "allValuesFrom"),
	OWL_cardinality(Namespace.OWL, "cardinality"),
	OWL_complementOf(Namespace.OWL, "complementOf"),
	OWL_differentFrom(Namespace.OWL, "differentFrom"),
	OWL_disjointWith(Namespace.OWL, "disjointWith"),
	OWL_equivalentClass(Namespace.OWL, "equivalentClass"),
	OWL_equivalentProperty(Namespace.OWL, "equivalentProperty"),
	OWL_hasValue(Namespace.OWL, "hasValue"),
	OWL_intersectionOf(Namespace.OWL, "intersectionOf"),
	OWL_inverseOf(Namespace.OWL, "inverseOf"),
	OWL_maxCardinality(Namespace.OWL, "maxCardinality"),
	OWL_members(Namespace.OWL, "members"),
	OWL_minCardinality(Namespace.OWL, "minCardinality"),
	OWL_onProperty(Namespace.OWL, "onProperty"),
	OWL_oneOf(Namespace.OWL, "oneOf"),
	OWL_sameAs(Namespace.OWL, "sameAs"),
	OWL_someValuesFrom(Namespace.OWL, "someValuesFrom"),
	OWL_unionOf(Namespace.OWL, "unionOf"),
	/**
	 * The RDFS terms label, comment, domain, range, subClassOf and subPropertyOf are flagged as
	 * predicates; Datatype, Literal and Class are not.
	 */
	RDFS_Datatype(Namespace.RDFS, "Datatype"),
	RDFS_Literal(Namespace.RDFS, "Literal"),
	RDFS_Class(Namespace.RDFS, "Class"),
	RDFS_domain(Namespace.RDFS, "domain"),
	RDFS_range(Namespace.RDFS, "range"),
	RDFS_subClassOf(Namespace.RDFS, "subClassOf"),
	RDFS_subPropertyOf(Namespace.RDFS, "subPropertyOf"),
	RDFS_label(Namespace.RDFS, "label"),
	RDFS_comment(Namespace.RDFS, "comment"),
	/**
	 * nil starts in lower case but names the empty list, a resource, so the constructor excludes
	 * it by name. first, rest and type stay predicates.
	 */
	RDF_first(Namespace.RDF, "first"),
	RDF_nil(Namespace.RDF, "nil"),
	RDF_rest(Namespace.RDF, "rest"),
	RDF_type(Namespace.RDF, "type"),
	RDF_Property(Namespace.RDF, "Property"),
	RDF_List(Namespace.RDF, "List"),
	/**
	 * The query predicates use two namespaces of their own: the direct terms share one and the
	 * strict terms the other.
	 */
	SPARQL_directSubClassOf(Namespace.SESAME, "directSubClassOf"),
	SPARQL_directSubPropertyOf(Namespace.SESAME, "directSubPropertyOf"),
	SPARQL_directType(Namespace.SESAME, "directType"),
	SPARQL_strictSubClassOf(Namespace.SDLE, "strictSubClassOf"),
	SPARQL_strictSubPropertyOf(Namespace.SDLE, "strictSubPropertyOf"),
	/**
	 * Among the SWRL terms, upper case names are the rule, atom, list and variable classes, and
	 * lower case names are the properties that link a rule to its body and head and an atom to its
	 * predicate and arguments.
	 */
	SWRL_BuiltinAtom(Namespace.SWRL, "BuiltinAtom"),
	SWRL_ClassAtom(Namespace.SWRL, "ClassAtom"),
	SWRL_DataRangeAtom(Namespace.SWRL, "DataRangeAtom"),
	SWRL_DatavaluedPropertyAtom(Namespace.SWRL, "DatavaluedPropertyAtom"),
	SWRL_DifferentIndividualsAtom(Namespace.SWRL, "DifferentIndividualsAtom"),
	SWRL_Imp(Namespace.SWRL, "Imp"),
	SWRL_IndividualPropertyAtom(Namespace.SWRL, "IndividualPropertyAtom"),
	SWRL_SameIndividualAtom(Namespace.SWRL, "SameIndividualAtom"),
	SWRL_Variable(Namespace.SWRL, "Variable"),
	SWRL_AtomList(Namespace.SWRL, "AtomList"),
	SWRL_argument1(Namespace.SWRL, "argument1"),
	SWRL_argument2(Namespace.SWRL, "argument2"),
	SWRL_arguments(Namespace.SWRL, "arguments"),
	SWRL_body(Namespace.SWRL, "body"),
	SWRL_builtin(Namespace.SWRL, "builtin"),
	SWRL_classPredicate(Namespace.SWRL, "classPredicate"),
	SWRL_dataRange(Namespace.SWRL, "dataRange"),
	SWRL_head(Namespace.SWRL, "head"),
	SWRL_propertyPredicate(Namespace.SWRL, "propertyPredicate");

	/**
	 * The namespaces of the terms.
	 */
	public enum Namespace {
		/**
		 * Each namespace IRI ends in #, so appending a local name directly gives the term's full
		 * IRI.
		 */
		OWL("http://www.w3.org/2002/07/owl#"),
		RDF("http://www.w3.org/1999/02/22-rdf-syntax-ns#"),
		RDFS("http://www.w3.org/2000/01/rdf-schema#"),
		SWRL("http://www.w3.org/2003/11/swrl#"),
		SESAME("http://www.openrdf.org/schema/sesame#"),
		SDLE("http://pellet.owldl.com/ns/sdle#");

		private final String mURI;

		Namespace(final String theURI) {
			mURI = theURI;
		}

		public String getURI() {
			return mURI;
		}
	}

	/**
	 * Full IRI, namespace plus local name, fixed at construction and returned by both getURI and
	 * toString.
	 */
	private final String mURI;

	/**
	 * True when the local name starts in lower case and is not nil; set once in the constructor.
	 */
	private final boolean mPredicate;

	/**
	 * For example, RDF with first gives the RDF namespace followed by first, flagged as a
	 * predicate. RDF with nil is flagged false despite its lower case start, and RDFS with
	 * Datatype is false because of its capital letter.
	 */
	RDFTerm(final Namespace theNamespace, final String theLocalName) {
		mURI = theNamespace.getURI() + theLocalName;
		// properties are named in lower camel case, classes and individuals in upper camel case
		mPredicate = Character.isLowerCase(theLocalName.charAt(0)) && !theLocalName.equals("nil");
	}

	public String getURI() {
		return mURI;
	}

	/**
	 * Whether the term is a property, used in the predicate position of triples.
	 */
	public boolean isPredicate() {
		// A new entry whose local name starts in lower case but names no property would be flagged
		// as a predicate unless it is excluded the way nil is.
		return mPredicate;
	}

	@Override
	public String toString() {
		// Returns the full IRI rather than the constant name, so logging or concatenating a term
		// shows its IRI.
		return mURI;
	}
}

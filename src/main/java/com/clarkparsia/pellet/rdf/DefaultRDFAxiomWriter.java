/*
 * Turns axioms, SWRL rules and query atoms into RDF triples and adds them to an RDFOutput.
 * writeInternal stores the output and its factory in fields, then sends each term to axiomWriter.
 * axiomWriter hands each operand to entityResourceWriter for resources or entityNodeWriter for
 * nodes that may be literals, and rule atoms go to ruleAtomWriter. Shared helpers build
 * restrictions, typed n-ary blank nodes and RDF collections. graph and factory must be set before
 * any visitor runs, and the blank-node map for anonymous individuals lasts as long as the writer
 * instance. The options decide whether declaration triples are written and whether variables
 * become query variables or swrl:Variable resources.
 */
package com.clarkparsia.pellet.rdf;

import com.clarkparsia.pellet.api.io.OntologyWriterOptions;
import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.TermCollection;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.axiom.AnnotationEntityVariable;
import com.clarkparsia.pellet.api.term.axiom.AnnotationPropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.AnnotationPropertyRange;
import com.clarkparsia.pellet.api.term.axiom.Asymmetric;
import com.clarkparsia.pellet.api.term.axiom.AxiomAnnotation;
import com.clarkparsia.pellet.api.term.axiom.DataFunctional;
import com.clarkparsia.pellet.api.term.axiom.DataInverseFunctional;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyRange;
import com.clarkparsia.pellet.api.term.axiom.DatatypeDefinition;
import com.clarkparsia.pellet.api.term.axiom.Declaration;
import com.clarkparsia.pellet.api.term.axiom.DifferentIndividuals;
import com.clarkparsia.pellet.api.term.axiom.DisjointClasses;
import com.clarkparsia.pellet.api.term.axiom.DisjointDataProperties;
import com.clarkparsia.pellet.api.term.axiom.DisjointObjectProperties;
import com.clarkparsia.pellet.api.term.axiom.DisjointUnion;
import com.clarkparsia.pellet.api.term.axiom.EntityAnnotation;
import com.clarkparsia.pellet.api.term.axiom.EquivalentClasses;
import com.clarkparsia.pellet.api.term.axiom.EquivalentDataProperties;
import com.clarkparsia.pellet.api.term.axiom.EquivalentObjectProperties;
import com.clarkparsia.pellet.api.term.axiom.HasKey;
import com.clarkparsia.pellet.api.term.axiom.InverseProperties;
import com.clarkparsia.pellet.api.term.axiom.Irreflexive;
import com.clarkparsia.pellet.api.term.axiom.NamedAnnotationEntity;
import com.clarkparsia.pellet.api.term.axiom.NegativeDataPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.NegativeObjectPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.ObjectFunctional;
import com.clarkparsia.pellet.api.term.axiom.ObjectInverseFunctional;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyRange;
import com.clarkparsia.pellet.api.term.axiom.Reflexive;
import com.clarkparsia.pellet.api.term.axiom.SameIndividual;
import com.clarkparsia.pellet.api.term.axiom.SubAnnotationPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.SubClassOf;
import com.clarkparsia.pellet.api.term.axiom.SubDataPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.SubObjectPropertyChain;
import com.clarkparsia.pellet.api.term.axiom.SubObjectPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.Symmetric;
import com.clarkparsia.pellet.api.term.axiom.Transitive;
import com.clarkparsia.pellet.api.term.axiom.TypeAssertion;
import com.clarkparsia.pellet.api.term.axiom.UnaryDataPropertyAxiom;
import com.clarkparsia.pellet.api.term.axiom.UnaryObjectPropertyAxiom;
import com.clarkparsia.pellet.api.term.builtins.Classes;
import com.clarkparsia.pellet.api.term.builtins.Datatypes;
import com.clarkparsia.pellet.api.term.builtins.Functions;
import com.clarkparsia.pellet.api.term.builtins.Literals;
import com.clarkparsia.pellet.api.term.entity.AnnotationPropertyVariable;
import com.clarkparsia.pellet.api.term.entity.AnonIndividual;
import com.clarkparsia.pellet.api.term.entity.ClassVariable;
import com.clarkparsia.pellet.api.term.entity.DataAll;
import com.clarkparsia.pellet.api.term.entity.DataAnd;
import com.clarkparsia.pellet.api.term.entity.DataCardinality;
import com.clarkparsia.pellet.api.term.entity.DataHasValue;
import com.clarkparsia.pellet.api.term.entity.DataMax;
import com.clarkparsia.pellet.api.term.entity.DataMin;
import com.clarkparsia.pellet.api.term.entity.DataNot;
import com.clarkparsia.pellet.api.term.entity.DataOneOf;
import com.clarkparsia.pellet.api.term.entity.DataOr;
import com.clarkparsia.pellet.api.term.entity.DataPropertyVariable;
import com.clarkparsia.pellet.api.term.entity.DataSome;
import com.clarkparsia.pellet.api.term.entity.DatatypeVariable;
import com.clarkparsia.pellet.api.term.entity.Entity;
import com.clarkparsia.pellet.api.term.entity.FacetRestriction;
import com.clarkparsia.pellet.api.term.entity.HasValue;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.IndividualVariable;
import com.clarkparsia.pellet.api.term.entity.InverseObjectProperty;
import com.clarkparsia.pellet.api.term.entity.Literal;
import com.clarkparsia.pellet.api.term.entity.LiteralVariable;
import com.clarkparsia.pellet.api.term.entity.NamedAnnotationProperty;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.NamedDataProperty;
import com.clarkparsia.pellet.api.term.entity.NamedDatatype;
import com.clarkparsia.pellet.api.term.entity.NamedEntity;
import com.clarkparsia.pellet.api.term.entity.NamedIndividual;
import com.clarkparsia.pellet.api.term.entity.NamedObjectProperty;
import com.clarkparsia.pellet.api.term.entity.ObjectAll;
import com.clarkparsia.pellet.api.term.entity.ObjectAnd;
import com.clarkparsia.pellet.api.term.entity.ObjectCardinality;
import com.clarkparsia.pellet.api.term.entity.ObjectHasValue;
import com.clarkparsia.pellet.api.term.entity.ObjectMax;
import com.clarkparsia.pellet.api.term.entity.ObjectMin;
import com.clarkparsia.pellet.api.term.entity.ObjectNot;
import com.clarkparsia.pellet.api.term.entity.ObjectOneOf;
import com.clarkparsia.pellet.api.term.entity.ObjectOr;
import com.clarkparsia.pellet.api.term.entity.ObjectPropertyList;
import com.clarkparsia.pellet.api.term.entity.ObjectPropertyVariable;
import com.clarkparsia.pellet.api.term.entity.ObjectSelf;
import com.clarkparsia.pellet.api.term.entity.ObjectSome;
import com.clarkparsia.pellet.api.term.entity.QualifiedCardinalityRestriction;
import com.clarkparsia.pellet.api.term.entity.QualifiedRestriction;
import com.clarkparsia.pellet.api.term.entity.RestrictedDatatype;
import com.clarkparsia.pellet.api.term.entity.Restriction;
import com.clarkparsia.pellet.api.term.entity.Variable;
import com.clarkparsia.pellet.api.term.function.BindAtom;
import com.clarkparsia.pellet.api.term.function.Expression;
import com.clarkparsia.pellet.api.term.function.FilterAtom;
import com.clarkparsia.pellet.api.term.function.Function;
import com.clarkparsia.pellet.api.term.function.FunctionEval;
import com.clarkparsia.pellet.api.term.query.DatatypeAtom;
import com.clarkparsia.pellet.api.term.query.DirectSubClassOf;
import com.clarkparsia.pellet.api.term.query.DirectSubDataPropertyOf;
import com.clarkparsia.pellet.api.term.query.DirectSubObjectPropertyOf;
import com.clarkparsia.pellet.api.term.query.DirectTypeAssertion;
import com.clarkparsia.pellet.api.term.query.StrictSubClassOf;
import com.clarkparsia.pellet.api.term.query.StrictSubDataPropertyOf;
import com.clarkparsia.pellet.api.term.query.StrictSubObjectPropertyOf;
import com.clarkparsia.pellet.api.term.rule.Rule;
import com.clarkparsia.pellet.api.term.rule.RuleAtom;
import com.clarkparsia.pellet.api.term.visitor.BaseTermVisitor;
import com.clarkparsia.pellet.api.term.visitor.BaseTermVisitorVoid;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.selrobex.common.base.Options;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Iterators;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;

/**
 * Writes axioms, rules and query atoms as RDF triples to an {@link RDFOutput}.
 */
@SuppressWarnings( { "unchecked", "rawtypes" } )
public class DefaultRDFAxiomWriter<Node, Resource extends Node, Predicate extends Resource> implements RDFAxiomWriter {

	// Holds the output's factory. It is null until writeInternal runs, and every blank node, IRI
	// resource and literal created here depends on it.
	private RDFFactory<?, Node, Resource, Predicate> factory;
	// The output that receives every triple. Each write call replaces it.
	private RDFOutput<Node, Resource, Predicate> graph;

	// The options are read on every call rather than cached, so declaration and query-mode
	// decisions follow the values at the time each term is written.
	private final Options options;

	// Top-level visitor with one method per axiom kind. It returns nothing and adds its triples
	// straight to graph, and it turns operands into nodes through the entity writers below.
	private final TermVisitorVoid axiomWriter = new BaseTermVisitorVoid() {

		@Override
		public void visit(final DisjointClasses axiom) {
			// Exactly two classes produce a single owl:disjointWith triple. Any other count
			// produces an owl:AllDisjointClasses blank node with an owl:members list, so {A, B, C}
			// gives one node whose members are (A B C).
			writeBinaryOrNary(RDFTerm.OWL2_AllDisjointClasses, RDFTerm.OWL_members, RDFTerm.OWL_disjointWith, axiom);
		}

		@Override
		public void visit(final DisjointUnion axiom) {
			// The member list is written first, and its head becomes the object of the
			// owl:disjointUnionOf triple whose subject is the named class.
			final Resource list = writeList(axiom.getDefinition());
			final Resource cls = axiom.getNamedClass().accept(entityResourceWriter);

			graph.add(cls, RDFTerm.OWL2_disjointUnionOf, list);
		}

		@Override
		public void visit(final EquivalentClasses axiom) {
			// The first member is linked to each later member, so {A, B, C} yields A≡B and A≡C. A
			// single member yields no triple, but it is still visited.
			writeBinaryForEach(RDFTerm.OWL_equivalentClass, axiom);
		}

		@Override
		public void visit(final SubClassOf axiom) {
			// Both sides go through entityResourceWriter, so a complex class expression becomes a
			// blank node whose own triples are added before this one.
			writeTriple(axiom.getSub(), RDFTerm.RDFS_subClassOf, axiom.getSuper());
		}

		@Override
		public void visit(final DataPropertyAssertion axiom) {
			// The subject and property are resources, while the object goes through
			// entityNodeWriter so that a literal value is allowed.
			final Resource subj = axiom.getSubject().accept(entityResourceWriter);
			final Predicate pred = axiom.getProperty().accept(entityResourceWriter);
			final Node obj = axiom.getObject().accept(entityNodeWriter);

			graph.add(subj, pred, obj);
		}

		@Override
		public void visit(final DifferentIndividuals axiom) {
			writeBinaryOrNary(RDFTerm.OWL_AllDifferent, RDFTerm.OWL_members, RDFTerm.OWL_differentFrom, axiom);
		}

		@Override
		public void visit(final TypeAssertion axiom) {
			writeTriple(axiom.getIndividual(), RDFTerm.RDF_type, axiom.getType());
		}

		@Override
		public void visit(final NegativeDataPropertyAssertion axiom) {
			// The negative assertion is reified on a fresh blank node with four triples. Data
			// assertions use owl:targetValue so the object may be a literal.
			final Resource n = factory.createResource();
			graph.add(n, RDFTerm.RDF_type, RDFTerm.OWL2_NegativePropertyAssertion);
			graph.add(n, RDFTerm.OWL2_sourceIndividual, axiom.getSubject().accept(entityResourceWriter));
			graph.add(n, RDFTerm.OWL2_assertionProperty, axiom.getProperty().accept(entityResourceWriter));
			graph.add(n, RDFTerm.OWL2_targetValue, axiom.getObject().accept(entityNodeWriter));
		}

		@Override
		public void visit(final NegativeObjectPropertyAssertion axiom) {
			// Same reification as the data case, except the object is an individual and is linked
			// with owl:targetIndividual.
			final Resource n = factory.createResource();
			graph.add(n, RDFTerm.RDF_type, RDFTerm.OWL2_NegativePropertyAssertion);
			graph.add(n, RDFTerm.OWL2_sourceIndividual, axiom.getSubject().accept(entityResourceWriter));
			graph.add(n, RDFTerm.OWL2_assertionProperty, axiom.getProperty().accept(entityResourceWriter));
			graph.add(n, RDFTerm.OWL2_targetIndividual, axiom.getObject().accept(entityResourceWriter));
		}

		@Override
		public void visit(final ObjectPropertyAssertion axiom) {
			final Resource subj = axiom.getSubject().accept(entityResourceWriter);
			final Predicate pred = axiom.getProperty().accept(entityResourceWriter);
			// The object is written through entityResourceWriter, so it must be an individual or
			// variable. A literal here reaches that visitor's default and throws.
			final Node obj = axiom.getObject().accept(entityResourceWriter);

			graph.add(subj, pred, obj);
		}

		@Override
		public void visit(final SameIndividual axiom) {
			// Same star pattern as equivalent classes: the first individual is owl:sameAs each of
			// the others.
			writeBinaryForEach(RDFTerm.OWL_sameAs, axiom);
		}

		@Override
		public void visit(final Asymmetric axiom) {
			// writeUnary adds one rdf:type triple typing the property as asymmetric.
			writeUnary(RDFTerm.OWL2_AsymmetricProperty, axiom.getProperty());
		}

		@Override
		public void visit(final DataPropertyDomain axiom) {
			writeTriple(axiom.getProperty(), RDFTerm.RDFS_domain, axiom.getDomain());
		}

		@Override
		public void visit(final DataPropertyRange axiom) {
			writeTriple(axiom.getProperty(), RDFTerm.RDFS_range, axiom.getRange());
		}

		@Override
		public void visit(final DisjointDataProperties axiom) {
			// Data and object property disjointness use the same vocabulary: two properties give
			// one owl:propertyDisjointWith triple, and other counts give an
			// owl:AllDisjointProperties node with a members list.
			writeBinaryOrNary(RDFTerm.OWL2_AllDisjointProperties,
			                  RDFTerm.OWL_members,
			                  RDFTerm.OWL2_propertyDisjointWith,
			                  axiom);
		}

		@Override
		public void visit(final DisjointObjectProperties axiom) {
			writeBinaryOrNary(RDFTerm.OWL2_AllDisjointProperties,
			                  RDFTerm.OWL_members,
			                  RDFTerm.OWL2_propertyDisjointWith,
			                  axiom);
		}

		@Override
		public void visit(final EquivalentDataProperties axiom) {
			// The first property is linked by owl:equivalentProperty to each of the others.
			writeBinaryForEach(RDFTerm.OWL_equivalentProperty, axiom);
		}

		@Override
		public void visit(final EquivalentObjectProperties axiom) {
			writeBinaryForEach(RDFTerm.OWL_equivalentProperty, axiom);
		}

		@Override
		public void visit(final DataFunctional axiom) {
			// Functional and inverse-functional axioms, for data and object properties alike,
			// reduce to one rdf:type triple on the property.
			writeUnary(RDFTerm.OWL_FunctionalProperty, ((UnaryDataPropertyAxiom) axiom).getProperty());
		}

		@Override
		public void visit(final ObjectFunctional axiom) {
			writeUnary(RDFTerm.OWL_FunctionalProperty, ((UnaryObjectPropertyAxiom) axiom).getProperty());
		}

		@Override
		public void visit(final DataInverseFunctional axiom) {
			writeUnary(RDFTerm.OWL_InverseFunctionalProperty, ((UnaryDataPropertyAxiom) axiom).getProperty());
		}

		@Override
		public void visit(final ObjectInverseFunctional axiom) {
			writeUnary(RDFTerm.OWL_InverseFunctionalProperty, ((UnaryObjectPropertyAxiom) axiom).getProperty());
		}

		@Override
		public void visit(final InverseProperties axiom) {
			// A single owl:inverseOf triple links the two properties in the order the axiom gives
			// them.
			writeTriple(axiom.getProperty(), RDFTerm.OWL_inverseOf, axiom.getInverseProperty());
		}

		@Override
		public void visit(final Irreflexive axiom) {
			writeUnary(RDFTerm.OWL2_IrreflexiveProperty, axiom.getProperty());
		}

		@Override
		public void visit(final ObjectPropertyRange axiom) {
			writeTriple(axiom.getProperty(), RDFTerm.RDFS_range, axiom.getRange());
		}

		@Override
		public void visit(final ObjectPropertyDomain axiom) {
			writeTriple(axiom.getProperty(), RDFTerm.RDFS_domain, axiom.getDomain());
		}

		@Override
		public void visit(final Reflexive axiom) {
			writeUnary(RDFTerm.OWL2_ReflexiveProperty, axiom.getProperty());
		}

		@Override
		public void visit(final SubDataPropertyOf axiom) {
			writeTriple(axiom.getSub(), RDFTerm.RDFS_subPropertyOf, axiom.getSuper());
		}

		@Override
		public void visit(final SubObjectPropertyChain axiom) {
			// The chain list is built first, and its head becomes the object of
			// owl:propertyChainAxiom whose subject is the super property.
			final Node list = writeList(axiom.getSub());

			graph.add(axiom.getSuper().accept(entityResourceWriter), RDFTerm.OWL2_propertyChainAxiom, list);
		}

		@Override
		public void visit(final SubObjectPropertyOf axiom) {
			writeTriple(axiom.getSub(), RDFTerm.RDFS_subPropertyOf, axiom.getSuper());
		}

		@Override
		public void visit(final Symmetric axiom) {
			writeUnary(RDFTerm.OWL_SymmetricProperty, axiom.getProperty());
		}

		@Override
		public void visit(final Transitive axiom) {
			writeUnary(RDFTerm.OWL_TransitiveProperty, axiom.getProperty());
		}

		@Override
		public void visit(final DatatypeDefinition axiom) {
			// A datatype definition is written as owl:equivalentClass between the named datatype
			// and its data range, which may be a blank node.
			writeTriple(axiom.getDatatype(), RDFTerm.OWL_equivalentClass, axiom.getDefinition());
		}

		@Override
		public void visit(final Rule axiom) {
			// A rule becomes a swrl:Imp blank node with head and body lists. Only the body is
			// passed through flattenRuleAtoms, so nested builtin calls in the body become separate
			// atoms before ruleAtomWriter writes them.
			final Resource node = factory.createResource();

			graph.add(node, RDFTerm.RDF_type, RDFTerm.SWRL_Imp);
			graph.add(node, RDFTerm.SWRL_head, writeList(axiom.getHead(), ruleAtomWriter));
			graph.add(node, RDFTerm.SWRL_body, writeList(flattenRuleAtoms(axiom.getBody()), ruleAtomWriter));
		}

		@Override
		public void visit(final Declaration declaration) {
			final NamedEntity entity = declaration.getEntity();

			// Any handling except WRITE_NONE writes the declaration. When handling is WRITE_ALL,
			// writing the entity through entityResourceWriter may also add its own rdf:type
			// triple.
			if (options.get(OntologyWriterOptions.DECLARATION_HANDLING) != OntologyWriterOptions.DeclarationHandling.WRITE_NONE) {
				graph.add(entity.accept(entityResourceWriter),
				          RDFTerm.RDF_type,
				          entity.accept(declarationFinder));
			}
		}

		// Axiom annotations produce no triples.
		@Override
		public void visit(final AxiomAnnotation annotation) {
		}

		@Override
		public void visit(final EntityAnnotation annotation) {
			// The annotation becomes a direct triple, and its object goes through entityNodeWriter
			// so that literal values are allowed.
			final Resource subj = annotation.getSubject().accept(entityResourceWriter);
			final Predicate pred = annotation.getProperty().accept(entityResourceWriter);
			final Node obj = annotation.getObject().accept(entityNodeWriter);

			graph.add(subj, pred, obj);
		}

		@Override
		public void visit(final AnnotationPropertyDomain axiom) {
			writeTriple(axiom.getProperty(), RDFTerm.RDFS_domain, axiom.getDomain());
		}

		@Override
		public void visit(final AnnotationPropertyRange axiom) {
			writeTriple(axiom.getProperty(), RDFTerm.RDFS_range, axiom.getRange());
		}

		@Override
		public void visit(final SubAnnotationPropertyOf axiom) {
			writeTriple(axiom.getSub(), RDFTerm.RDFS_subPropertyOf, axiom.getSuper());
		}

		@Override
		public void visit(final HasKey axiom) {
			// The key properties are written as an RDF list, which is then the object of
			// owl:hasKey on the key class.
			final Node list = writeList(axiom.getProperties());

			graph.add(axiom.getKeyClass().accept(entityResourceWriter), RDFTerm.OWL2_hasKey, list);
		}

		// query extension

		@Override
		public void visit(final DirectSubClassOf query) {
			// The query-only atoms reuse the subject–predicate–object layout with SPARQL-extension
			// predicates instead of the OWL vocabulary.
			writeTriple(query.getSub(), RDFTerm.SPARQL_directSubClassOf, query.getSuper());
		}

		@Override
		public void visit(final StrictSubClassOf query) {
			writeTriple(query.getSub(), RDFTerm.SPARQL_strictSubClassOf, query.getSuper());
		}

		@Override
		public void visit(final DirectSubObjectPropertyOf query) {
			writeTriple(query.getSub(), RDFTerm.SPARQL_directSubPropertyOf, query.getSuper());
		}

		@Override
		public void visit(final StrictSubObjectPropertyOf query) {
			writeTriple(query.getSub(), RDFTerm.SPARQL_strictSubPropertyOf, query.getSuper());
		}

		@Override
		public void visit(final DirectSubDataPropertyOf query) {
			writeTriple(query.getSub(), RDFTerm.SPARQL_directSubPropertyOf, query.getSuper());
		}

		@Override
		public void visit(final StrictSubDataPropertyOf query) {
			writeTriple(query.getSub(), RDFTerm.SPARQL_strictSubPropertyOf, query.getSuper());
		}

		@Override
		public void visit(final DirectTypeAssertion query) {
			writeTriple(query.getIndividual(), RDFTerm.SPARQL_directType, query.getType());
		}
	};

	// Maps each named entity or variable kind to the rdf:type object used in its declaration. For
	// individuals the result depends on the options through getIndividualDeclarationTerm.
	TermVisitor<RDFTerm> declarationFinder = new BaseTermVisitor<RDFTerm>() {
		@Override
		public RDFTerm visit(final AnonIndividual ind) {
			return getIndividualDeclarationTerm();
		}
		@Override
		public RDFTerm visit(final NamedAnnotationProperty p) {
			return RDFTerm.OWL_AnnotationProperty;
		}
		@Override
		public RDFTerm visit(final NamedClass c) {
			return RDFTerm.OWL_Class;
		}
		@Override
		public RDFTerm visit(final NamedDataProperty p) {
			return RDFTerm.OWL_DatatypeProperty;
		}
		@Override
		public RDFTerm visit(final NamedDatatype d) {
			return RDFTerm.RDFS_Datatype;
		}
		@Override
		public RDFTerm visit(final NamedIndividual ind) {
			return getIndividualDeclarationTerm();
		}
		@Override
		public RDFTerm visit(final NamedObjectProperty p) {
			return RDFTerm.OWL_ObjectProperty;
		}
		@Override
		public RDFTerm visit(final AnnotationPropertyVariable p) {
			return RDFTerm.OWL_AnnotationProperty;
		}
		@Override
		public RDFTerm visit(final IndividualVariable var) {
			return getIndividualDeclarationTerm();
		}
		@Override
		public RDFTerm visit(final ObjectPropertyVariable var) {
			return RDFTerm.OWL_ObjectProperty;
		}
		@Override
		public RDFTerm visit(final DataPropertyVariable var) {
			return RDFTerm.OWL_DatatypeProperty;
		}
		@Override
		public RDFTerm visit(final DatatypeVariable var) {
			return RDFTerm.RDFS_Datatype;
		}
		@Override
		public RDFTerm visit(final ClassVariable var) {
			return RDFTerm.OWL_Class;
		}
	};

	// Writes terms that may sit in object position. Literals and literal variables are handled
	// here, and every other term is handed to entityResourceWriter.
	TermVisitor<Node> entityNodeWriter = new BaseTermVisitor<Node>() {

		@Override
		protected Node defaultVisit(final Term term) {
			return term.accept(entityResourceWriter);
		}

		@Override
		public Node visit(final Literal literal) {
			// A literal with a language tag becomes a plain literal carrying that tag, and any
			// other literal becomes a typed literal named by its datatype. For example "chat"@fr
			// gives a plain literal, and "5" of an integer type gives a typed literal.
			return literal.hasLanguage()
			       ? factory.createPlainLiteral(literal.getLexicalValue(),
			                                    literal.getLanguage())
			       : factory.createTypedLiteral(literal.getLexicalValue(),
			                                    literal.getDatatype().getName());
		}

		@Override
		public Node visit(final LiteralVariable var) {
			return writeVar(var);
		}
	};

	// Writes entities and class, property and data-range expressions as resources. A term kind it
	// has no method for throws IllegalArgumentException carrying the term's text.
	TermVisitor<Resource> entityResourceWriter = new BaseTermVisitor<Resource>() {

		// Maps an anonymous individual's name to its blank node, so every mention of that
		// individual shares one node. The map is never cleared, so it carries over between write
		// calls on the same instance.
		private Map<String, Resource> bnodes = Maps.newHashMap();

		@Override
		protected Resource defaultVisit(final Term term) {
			throw new IllegalArgumentException(term.toString());
		}

		@Override
		public Resource visit(final IndividualVariable var) {
			// Every variable kind is resolved through writeVar, so query mode alone decides
			// between a query variable and a swrl:Variable resource.
			return writeVar(var);
		}

		@Override
		public Resource visit(final AnnotationPropertyVariable var) {
			return writeVar(var);
		}

		@Override
		public Resource visit(final AnnotationEntityVariable var) {
			return writeVar(var);
		}

		@Override
		public Resource visit(final ObjectPropertyVariable var) {
			return writeVar(var);
		}

		@Override
		public Resource visit(final DataPropertyVariable var) {
			return writeVar(var);
		}

		@Override
		public Resource visit(final DatatypeVariable var) {
			return writeVar(var);
		}

		@Override
		public Resource visit(final ClassVariable var) {
			return writeVar(var);
		}

		// class expressions

		@Override
		public Resource visit(final ObjectAnd and) {
			// Boolean class constructors become owl:Class blank nodes: intersection and union
			// carry a list of operands, and complement carries a single operand.
			return writeNary(RDFTerm.OWL_Class, RDFTerm.OWL_intersectionOf, and);
		}

		@Override
		public Resource visit(final ObjectNot not) {
			return writeUnary(RDFTerm.OWL_Class, RDFTerm.OWL_complementOf, not.getArg());
		}

		@Override
		public Resource visit(final ObjectOr or) {
			return writeNary(RDFTerm.OWL_Class, RDFTerm.OWL_unionOf, or);
		}

		// restrictions

		@Override
		public Resource visit(final DataAll all) {
			// Universal, existential and has-value restrictions write owl:onProperty plus one
			// triple carrying the filler.
			return writeRestriction(all, RDFTerm.OWL_allValuesFrom);
		}

		@Override
		public Resource visit(final DataCardinality card) {
			// Cardinality restrictions choose qualified or unqualified predicates inside
			// writeRestriction. Data restrictions compare the filler against rdfs:Literal and use
			// owl:onDataRange when qualified.
			return writeRestriction(card,
			                        RDFTerm.OWL_cardinality,
			                        RDFTerm.OWL2_qualifiedCardinality,
			                        RDFTerm.OWL2_onDataRange);
		}

		@Override
		public Resource visit(final DataHasValue value) {
			return writeRestriction(value, RDFTerm.OWL_hasValue);
		}

		@Override
		public Resource visit(final DataMax max) {
			return writeRestriction(max,
			                        RDFTerm.OWL_maxCardinality,
			                        RDFTerm.OWL2_maxQualifiedCardinality,
			                        RDFTerm.OWL2_onDataRange);
		}

		@Override
		public Resource visit(final DataMin min) {
			return writeRestriction(min,
			                        RDFTerm.OWL_minCardinality,
			                        RDFTerm.OWL2_minQualifiedCardinality,
			                        RDFTerm.OWL2_onDataRange);
		}

		@Override
		public Resource visit(final DataSome some) {
			return writeRestriction(some, RDFTerm.OWL_someValuesFrom);
		}

		@Override
		public Resource visit(final NamedClass c) {
			// Named classes are IRI resources. Under write-all handling every mention adds its
			// owl:Class type triple again.
			final Resource node = factory.createResource(c.getName());

			if (isDeclarationWriteAll()) {
				graph.add(node, RDFTerm.RDF_type, RDFTerm.OWL_Class);
			}

			return node;
		}

		@Override
		public Resource visit(final ObjectAll all) {
			return writeRestriction(all, RDFTerm.OWL_allValuesFrom);
		}

		@Override
		public Resource visit(final ObjectCardinality card) {
			// Object cardinalities compare the filler against owl:Thing and use owl:onClass when
			// the restriction is qualified.
			return writeRestriction(card,
			                        RDFTerm.OWL_cardinality,
			                        RDFTerm.OWL2_qualifiedCardinality,
			                        RDFTerm.OWL2_onClass);
		}

		@Override
		public Resource visit(final ObjectHasValue value) {
			return writeRestriction(value, RDFTerm.OWL_hasValue);
		}

		@Override
		public Resource visit(final ObjectMax max) {
			return writeRestriction(max,
			                        RDFTerm.OWL_maxCardinality,
			                        RDFTerm.OWL2_maxQualifiedCardinality,
			                        RDFTerm.OWL2_onClass);
		}

		@Override
		public Resource visit(final ObjectMin min) {
			return writeRestriction(min,
			                        RDFTerm.OWL_minCardinality,
			                        RDFTerm.OWL2_minQualifiedCardinality,
			                        RDFTerm.OWL2_onClass);
		}

		@Override
		public Resource visit(final ObjectOneOf oneOf) {
			// An enumeration of individuals becomes an owl:Class blank node with an owl:oneOf
			// list.
			return writeNary(RDFTerm.OWL_Class, RDFTerm.OWL_oneOf, oneOf);
		}

		@Override
		public Resource visit(final ObjectSome some) {
			return writeRestriction(some, RDFTerm.OWL_someValuesFrom);
		}

		@Override
		public Resource visit(final ObjectSelf self) {
			// The self restriction has no filler, only the base restriction triples plus
			// owl:hasSelf with the boolean true literal.
			final Resource restr = writeRestriction(self);

			graph.add(restr, RDFTerm.OWL2_hasSelf, Literals.TRUE.accept(entityNodeWriter));

			return restr;
		}

		@Override
		public Resource visit(final NamedAnnotationEntity entity) {
			// Annotation entities become plain IRI resources with no declaration triple.
			return factory.createResource(entity.getName());
		}

		@Override
		public Resource visit(final AnonIndividual ind) {
			// A blank node is created the first time a name is seen and reused afterwards.
			Resource bnode = bnodes.get(ind.getName());

			if (bnode == null) {
				bnode = factory.createResource();
				bnodes.put(ind.getName(), bnode);
			}

			return bnode;
		}

		@Override
		public Resource visit(final NamedIndividual ind) {
			final Resource node = factory.createResource(ind.getName());

			if (isDeclarationWriteAll()) {
				// The declaration type follows the options: WRITE_ALL gives owl:NamedIndividual
				// and WRITE_ALL_OWL_THING gives owl:Thing.
				graph.add(node, RDFTerm.RDF_type, getIndividualDeclarationTerm());
			}

			return node;
		}

		@Override
		public Resource visit(final InverseObjectProperty p) {
			// An inverse is an untyped blank node with only its owl:inverseOf triple.
			final Resource result = factory.createResource();
			graph.add(result, RDFTerm.OWL_inverseOf, p.getProperty().accept(entityResourceWriter));
			return result;
		}

		@Override
		public Predicate visit(final NamedAnnotationProperty p) {
			// Named properties are created as predicates so they can appear in predicate position,
			// as in property assertions and entity annotations.
			final Predicate node = factory.createPredicate(p.getName());

			if (isDeclarationWriteAll()) {
				graph.add(node, RDFTerm.RDF_type, RDFTerm.OWL_AnnotationProperty);
			}

			return node;
		}

		@Override
		public Predicate visit(final NamedDataProperty p) {
			final Predicate node = factory.createPredicate(p.getName());

			if (isDeclarationWriteAll()) {
				graph.add(node, RDFTerm.RDF_type, RDFTerm.OWL_DatatypeProperty);
			}

			return node;
		}

		@Override
		public Predicate visit(final NamedObjectProperty p) {
			final Predicate node = factory.createPredicate(p.getName());

			if (isDeclarationWriteAll()) {
				graph.add(node, RDFTerm.RDF_type, RDFTerm.OWL_ObjectProperty);
			}

			return node;
		}

		@Override
		public Resource visit(final ObjectPropertyList p) {
			// A property list is written as an RDF collection, and its head resource is returned.
			return writeList(p);
		}

		// data ranges

		@Override
		public Resource visit(final DataAnd and) {
			return writeNary(RDFTerm.RDFS_Datatype, RDFTerm.OWL_intersectionOf, and);
		}

		@Override
		public Resource visit(final DataOneOf oneOf) {
			// Enumerated data values are literals, so the list is written through entityNodeWriter
			// instead of entityResourceWriter.
			return writeNary(RDFTerm.RDFS_Datatype, RDFTerm.OWL_oneOf, oneOf, entityNodeWriter);
		}

		@Override
		public Resource visit(final DataNot not) {
			// A data complement becomes an rdfs:Datatype blank node with owl:datatypeComplementOf
			// pointing at its argument.
			return writeUnary(RDFTerm.RDFS_Datatype, RDFTerm.OWL2_datatypeComplementOf, not.getArg());
		}

		@Override
		public Resource visit(final DataOr or) {
			return writeNary(RDFTerm.RDFS_Datatype, RDFTerm.OWL_unionOf, or);
		}

		@Override
		public Resource visit(final NamedDatatype d) {
			// Named datatypes follow the same pattern as named classes and add an rdfs:Datatype
			// type triple only under write-all handling.
			final Resource node = factory.createResource(d.getName());

			if (isDeclarationWriteAll()) {
				graph.add(node, RDFTerm.RDF_type, RDFTerm.RDFS_Datatype);
			}

			return node;
		}

		@Override
		public Resource visit(final RestrictedDatatype d) {
			// A restricted datatype becomes an rdfs:Datatype blank node linked to its base by
			// owl:onDatatype and to a list of facet blank nodes by owl:withRestrictions.
			final Resource def = factory.createResource();
			graph.add(def, RDFTerm.RDF_type, RDFTerm.RDFS_Datatype);
			graph.add(def,
			          RDFTerm.OWL2_onDatatype,
			          d.getDatatype().accept(entityResourceWriter));

			final Node list = writeList(d.getRestrictions());
			graph.add(def, RDFTerm.OWL2_withRestrictions, list);

			return def;
		}

		@Override
		public Resource visit(final FacetRestriction fr) {
			// Each facet is a blank node with exactly one triple, whose predicate is the facet's
			// IRI and whose object is the facet value as a node.
			final Resource result = factory.createResource();
			graph.add(result,
			          factory.createPredicate(fr.getFacet().getName()),
			          fr.getValue().accept(entityNodeWriter));
			return result;
		}
	};

	// Writes SWRL body and head atoms, each as a fresh blank node typed with its atom class. Any
	// atom kind not listed throws IllegalArgumentException.
	TermVisitor<Node> ruleAtomWriter = new BaseTermVisitor<Node>() {
		@Override
		protected Node defaultVisit(final Term term) {
			throw new IllegalArgumentException(term.toString());
		}

		@Override
		public Node visit(final DataPropertyAssertion axiom) {
			// Data-valued atoms take their second argument through entityNodeWriter so that a
			// literal or literal variable is allowed.
			final Resource atom = factory.createResource();

			graph.add(atom, RDFTerm.RDF_type, RDFTerm.SWRL_DatavaluedPropertyAtom);
			graph.add(atom,
			          RDFTerm.SWRL_propertyPredicate,
			          axiom.getProperty().accept(entityResourceWriter));
			graph.add(atom,
			          RDFTerm.SWRL_argument1,
			          axiom.getSubject().accept(entityResourceWriter));
			graph.add(atom,
			          RDFTerm.SWRL_argument2,
			          axiom.getObject().accept(entityNodeWriter));

			return atom;
		}

		@Override
		public Node visit(final TypeAssertion axiom) {
			final Resource atom = factory.createResource();

			graph.add(atom, RDFTerm.RDF_type, RDFTerm.SWRL_ClassAtom);
			graph.add(atom,
			          RDFTerm.SWRL_classPredicate,
			          axiom.getType().accept(entityResourceWriter));
			graph.add(atom,
			          RDFTerm.SWRL_argument1,
			          axiom.getIndividual().accept(entityResourceWriter));

			return atom;
		}

		@Override
		public Node visit(final ObjectPropertyAssertion axiom) {
			final Resource atom = factory.createResource();

			graph.add(atom, RDFTerm.RDF_type, RDFTerm.SWRL_IndividualPropertyAtom);
			graph.add(atom,
			          RDFTerm.SWRL_propertyPredicate,
			          axiom.getProperty().accept(entityResourceWriter));
			graph.add(atom,
			          RDFTerm.SWRL_argument1,
			          axiom.getSubject().accept(entityResourceWriter));
			graph.add(atom,
			          RDFTerm.SWRL_argument2,
			          axiom.getObject().accept(entityResourceWriter));

			return atom;
		}

		@Override
		public Node visit(final SameIndividual axiom) {
			// A SWRL same-individual atom is binary, so any other size is rejected. The first two
			// individuals in iteration order become argument1 and argument2.
			if (axiom.size() != 2) {
				throw new IllegalArgumentException("Invalid rule atom: " + axiom);
			}

			final Iterator<Individual> it = axiom.iterator();
			final Resource atom = factory.createResource();

			graph.add(atom, RDFTerm.RDF_type, RDFTerm.SWRL_SameIndividualAtom);
			graph.add(atom,
			          RDFTerm.SWRL_argument1,
			          it.next().accept(entityResourceWriter));
			graph.add(atom,
			          RDFTerm.SWRL_argument2,
			          it.next().accept(entityResourceWriter));

			return atom;
		}

		@Override
		public Node visit(final DifferentIndividuals axiom) {
			// Same size check and argument order as the same-individual atom.
			if (axiom.size() != 2) {
				throw new IllegalArgumentException("Invalid rule atom: " + axiom);
			}

			final Iterator<Individual> it = axiom.iterator();
			final Resource atom = factory.createResource();

			graph.add(atom, RDFTerm.RDF_type, RDFTerm.SWRL_DifferentIndividualsAtom);
			graph.add(atom,
			          RDFTerm.SWRL_argument1,
			          it.next().accept(entityResourceWriter));
			graph.add(atom,
			          RDFTerm.SWRL_argument2,
			          it.next().accept(entityResourceWriter));

			return atom;
		}

		@Override
		public Node visit(final DatatypeAtom atom) {
			// The data-range atom's single argument may be a literal, so it goes through
			// entityNodeWriter.
			final Resource result = factory.createResource();

			graph.add(result, RDFTerm.RDF_type, RDFTerm.SWRL_DataRangeAtom);
			graph.add(result,
			          RDFTerm.SWRL_dataRange,
			          atom.getDatatype().accept(entityResourceWriter));
			graph.add(result,
			          RDFTerm.SWRL_argument1,
			          atom.getLiteral().accept(entityNodeWriter));

			return result;
		}

		@Override
		public Node visit(final FilterAtom filterAtom) {
			// A filter has no variable to bind, so null is passed and writeFunctionArg decides
			// what to compare against.
			return writeFunctionArg(filterAtom.getValue(), null);
		}

		@Override
		public Node visit(final BindAtom bindAtom) {
			return writeFunctionArg(bindAtom.getValue(), bindAtom.getVar());
		}

		// A bare entity becomes an equal builtin: filter(?b) gives equal(?b, true), and bind(?z,
		// ?x) gives equal(?x, ?z). Any other value is cast to FunctionEval, and its own function
		// is written with the bound variable, if there is one, placed before its arguments.
		public Node writeFunctionArg(final Expression theExpression, final Expression var) {
			if (theExpression instanceof Entity) {
				return writeFunction(Functions.EQUAL, theExpression, Collections.singleton(var == null ? Literals.TRUE : var));
			}
			else {
				FunctionEval functionAtom = (FunctionEval) theExpression;
				return writeFunction(functionAtom.getFunction(), var, functionAtom);
			}
		}

		// Writes a swrl:BuiltinAtom whose swrl:builtin is the function's IRI. The arguments list
		// puts var first when it is non-null, followed by the remaining expressions, and is
		// written through entityNodeWriter so literals are allowed.
		public Node writeFunction(final Function function, final Expression var, final Iterable<Expression> rest) {
			final Resource resource = factory.createResource();
			Iterator<? extends Term> args = rest.iterator();
			if (var != null) {
				args = Iterators.concat(Iterators.singletonIterator(var), args);
			}

			graph.add(resource, RDFTerm.RDF_type, RDFTerm.SWRL_BuiltinAtom);
			graph.add(resource,
			          RDFTerm.SWRL_builtin,
			          factory.createResource(function.getName()));
			graph.add(resource,
			          RDFTerm.SWRL_arguments,
			          writeList(args, entityNodeWriter));

			return resource;
		}
	};

	// Base of every restriction: a fresh owl:Restriction blank node with owl:onProperty. The
	// property is written before these triples, so an inverse property's own triple appears first.
	private Resource writeRestriction(final Restriction term) {
		final Resource restr = factory.createResource();
		final Node prop = term.getProperty().accept(entityResourceWriter);

		graph.add(restr, RDFTerm.RDF_type, RDFTerm.OWL_Restriction);
		graph.add(restr, RDFTerm.OWL_onProperty, prop);

		return restr;
	}

	// The has-value filler goes through entityNodeWriter because it may be a literal for data
	// restrictions or an individual for object restrictions.
	private Resource writeRestriction(final HasValue term, final RDFTerm qualPred) {
		final Resource restr = writeRestriction(term);
		final Node qualification = term.getValue().accept(entityNodeWriter);

		graph.add(restr, qualPred, qualification);

		return restr;
	}

	// The filler here is a class or data range, so it is always written as a resource.
	private Resource writeRestriction(final QualifiedRestriction term, final RDFTerm qualPred) {
		final Resource restr = writeRestriction(term);
		final Node qualification = term.getQualification().accept(entityResourceWriter);

		graph.add(restr, qualPred, qualification);

		return restr;
	}

	private Resource writeRestriction(final QualifiedCardinalityRestriction term,
	                                  final RDFTerm unqualRestrPred,
	                                  final RDFTerm qualRestrPred,
	                                  final RDFTerm qualPred) {
		// The restriction counts as qualified unless its filler is owl:Thing or rdfs:Literal. So
		// min 2 over Thing gives owl:minCardinality 2 with no filler, while min 2 over a named
		// class C gives owl:minQualifiedCardinality 2 plus owl:onClass C.
		final boolean qualified = !term.getQualification()
		                               .equals(Classes.THING)
		                          && !term.getQualification()
		                                  .equals(Datatypes.LITERAL);
		final Resource restr = qualified
		                       ? writeRestriction(term, qualPred)
		                       : writeRestriction(term);
		// The number is written as its decimal string typed as xsd:nonNegativeInteger, so for
		// example 3 gives the literal "3".
		final Node cardinality = factory.createTypedLiteral(String.valueOf(term.getCardinality()),
		                                                    Datatypes.NON_NEGATIVE_INTEGER.getName());
		graph.add(restr,
		          qualified ? qualRestrPred : unqualRestrPred,
		          cardinality);

		return restr;
	}

	// Adds the single triple subj rdf:type type, used for property characteristics.
	private void writeUnary(final RDFTerm type, final Term subj) {
		graph.add(subj.accept(entityResourceWriter), RDFTerm.RDF_type, type);
	}

	// Creates a blank node of the given type linked by pred to one operand, and returns that node
	// for use in an enclosing expression.
	private Resource writeUnary(final RDFTerm type, final RDFTerm pred, final Term term) {
		final Resource result = factory.createResource();
		graph.add(result, RDFTerm.RDF_type, type);
		graph.add(result, pred, term.accept(entityResourceWriter));
		return result;
	}

	// Both ends are written as resources, so neither may be a literal.
	private void writeTriple(final Term subj, final RDFTerm pred, final Term obj) {
		graph.add(subj.accept(entityResourceWriter),
		          pred,
		          obj.accept(entityResourceWriter));
	}

	// Links the first term to each later term with pred, forming a star. An empty input writes
	// nothing, and a single term writes no triple.
	private void writeBinaryForEach(final RDFTerm pred, final Iterable<? extends Term> terms) {
		final Iterator<? extends Term> it = terms.iterator();

		if (it.hasNext()) {
			final Resource node = it.next().accept(entityResourceWriter);

			while (it.hasNext()) {
				graph.add(node, pred, it.next().accept(entityResourceWriter));
			}
		}
	}

	// Exactly two members give one direct binary triple. Any other size, including zero or one,
	// gives a typed n-ary node with a members list, so three members produce a node and a
	// three-cell list.
	private void writeBinaryOrNary(final RDFTerm type, final RDFTerm naryPred, final RDFTerm binaryPred, final TermCollection<? extends Term> objList) {
		if (objList.size() == 2) {
			final Iterator<? extends Term> it = objList.iterator();
			writeTriple(it.next(), binaryPred, it.next());
		}
		else {
			writeNary(type, naryPred, objList);
		}
	}

	private Resource writeNary(final RDFTerm type, final RDFTerm pred, final Iterable<? extends Term> objList) {
		return writeNary(type, pred, objList, entityResourceWriter);
	}

	// The visitor argument decides whether list elements may be literals: entityNodeWriter allows
	// them, and entityResourceWriter does not.
	private Resource writeNary(final RDFTerm type,
	                           final RDFTerm pred,
	                           final Iterable<? extends Term> objList,
	                           final TermVisitor<? extends Node> entityWriter) {
		final Resource result = factory.createResource();
		graph.add(result, RDFTerm.RDF_type, type);
		graph.add(result, pred, writeList(objList, entityWriter));

		return result;
	}

	private Resource writeList(final Iterable<? extends Term> terms) {
		return writeList(terms, entityResourceWriter);
	}

	private Resource writeList(final Iterable<? extends Term> terms, final TermVisitor<? extends Node> entityWriter) {
		return writeList(terms.iterator(), entityWriter);
	}

	// Builds an RDF collection one cell per term. For (A B) it writes _:1 first A, _:1 rest _:2,
	// _:2 first B, _:2 rest rdf:nil and returns _:1. An empty input returns rdf:nil and adds no
	// triples.
	private Resource writeList(final Iterator<? extends Term> it, final TermVisitor<? extends Node> entityWriter) {
		if (!it.hasNext()) {
			return factory.getResource(RDFTerm.RDF_nil);
		}

		final Resource result = factory.createResource();
		Resource list = result;

		while (it.hasNext()) {
			// Each element is written before its cell's rdf:first triple, so any triples the
			// element needs precede the triple that links it into the list.
			final Node first = it.next().accept(entityWriter);

			graph.add(list, RDFTerm.RDF_first, first);

			if (it.hasNext()) {
				final Resource rest = factory.createResource();
				graph.add(list, RDFTerm.RDF_rest, rest);
				list = rest;
			}
			else {
				// The last cell is closed with rdf:nil, so every non-empty list ends properly.
				graph.add(list, RDFTerm.RDF_rest, RDFTerm.RDF_nil);
			}
		}

		return result;
	}

	// Only the options are kept here. graph and factory stay unset until write is called.
	public DefaultRDFAxiomWriter(final Options theOptions) {
		this.options = theOptions;
	}

	@Override
	public Options getOptions() {
		return options;
	}

	private boolean isQueryMode() {
		return options.is(OntologyWriterOptions.QUERY_MODE);
	}

	// True only outside query mode and only for the two write-all handling values. It controls
	// whether named entities get type triples each time they are written.
	private boolean isDeclarationWriteAll() {
		return !isQueryMode() && (options.get(OntologyWriterOptions.DECLARATION_HANDLING) == OntologyWriterOptions.DeclarationHandling.WRITE_ALL ||
		                          options.get(OntologyWriterOptions.DECLARATION_HANDLING) == OntologyWriterOptions.DeclarationHandling.WRITE_ALL_OWL_THING);
	}

	// Returns null in query mode, and also for any handling value the switch does not list, since
	// there is no default branch.
	private RDFTerm getIndividualDeclarationTerm() {
		if (isQueryMode()) {
			return null;
		}

		switch (options.get(OntologyWriterOptions.DECLARATION_HANDLING)) {
			case WRITE_ALL:
			case WRITE_ASSERTED:
				return RDFTerm.OWL2_NamedIndividual;
			case WRITE_ALL_OWL_THING:
				return RDFTerm.OWL_Thing;
		}

		return null;
	}

	// In query mode a variable becomes a factory query variable and no triple is added. Otherwise
	// the name is used as an IRI, with a urn:var: prefix added if the factory throws on the bare
	// name, so "x" would become "urn:var:x", and the result is typed swrl:Variable.
	private Resource writeVar(final Variable var) {
		if (isQueryMode()) {
			return factory.createVariable(var.getName());
		}
		else {
			Resource node = null;

			try {
				node = factory.createResource(var.getName());
			} catch (final Exception e) {
				node = factory.createResource("urn:var:" + var.getName());
			}

			graph.add(node, RDFTerm.RDF_type, RDFTerm.SWRL_Variable);
			return node;
		}
	}

	@Override
	public <N, R extends N, P extends R> void write(final Iterable<? extends Term> axioms, final RDFOutput<N, R, P> output) {
		// The output's type parameters are cast to this writer's own through a raw type. The cast
		// is unchecked and relies on the output's factory producing nodes of the same kinds.
		writeInternal(axioms, (RDFOutput<Node, Resource, Predicate>) (RDFOutput) output);
	}

	// graph and factory must be assigned before any term is visited, since every visitor reads
	// them. Each call overwrites both fields, so one write must finish before another starts on
	// the same instance.
	public void writeInternal(final Iterable<? extends Term> axioms, final RDFOutput<Node, Resource, Predicate> output) {
		graph = output;
		factory = graph.getFactory();

		for (final Term axiom : axioms) {
			axiom.accept(axiomWriter);
		}
	}

	// A new flattener is used for each rule body, so generated variable names restart at auto0 for
	// every rule.
	private static List<RuleAtom> flattenRuleAtoms(final Iterable<RuleAtom> atoms) {
		final FunctionFlattener flattener = new FunctionFlattener();

		for (final RuleAtom atom : atoms) {
			atom.accept(flattener);
		}

		return flattener.getAtoms();
	}

	// Rewrites a rule body so every builtin call is flat. Atoms other than filters and binds pass
	// through unchanged and in their original order. Binds of a call turn into filters, and
	// nested calls are pulled out into separate atoms. The counter belongs to one instance, so
	// fresh variable names are unique within one body only.
	private static class FunctionFlattener extends BaseTermVisitorVoid {
		/**
		 * Output atoms in the order they are produced; nested calls are added before the calls
		 * that use their results.
		 */
		private List<RuleAtom> atoms = Lists.newArrayList();

		/**
		 * Suffix for the next generated variable name. It is incremented once for each nested call
		 * found.
		 */
		private int varCount;

		public List<RuleAtom> getAtoms() {
			return atoms;
		}

		@Override
		protected void defaultVisit(final Term term) {
			// The cast assumes every body element reaching the default path is a rule atom.
			atoms.add((RuleAtom) term);
		}

		@Override
		public void visit(final FilterAtom filterAtom) {
			// A filter whose value is a bare entity is kept as it is.
			if (filterAtom.getValue() instanceof FunctionEval) {
				final FunctionEval functionEval = (FunctionEval) filterAtom.getValue();

				// Only a top-level AND is split, giving one filter per conjunct. A conjunct that
				// is a bare entity becomes a filter of its own.
				if (functionEval.getFunction().equals(Functions.AND)) {
					for (final Expression aExpression : functionEval.getArgs()) {
						if (aExpression instanceof FunctionEval) {
							flattenFunction((FunctionEval) aExpression);
						}
						else {
							atoms.add(TermFactory.filter(aExpression));
						}
					}
				}
				else {
					flattenFunction(functionEval);
				}
			}
			else {
				atoms.add(filterAtom);
			}
		}

		@Override
		public void visit(final BindAtom bindAtom) {
			// The bound variable becomes the first argument of the call. For example, bind(?z,
			// add(?x, ?y)) turns into filter(add(?z, ?x, ?y)). A bind whose value is a bare
			// entity is kept as it is.
			if (bindAtom.getValue() instanceof FunctionEval) {
				FunctionEval eval = (FunctionEval) bindAtom.getValue();
				flattenFunction(TermFactory.functionEval(eval.getFunction(), Iterables.concat(Collections.singleton(bindAtom.getVar()), eval.getArgs())));
			}
			else {
				atoms.add(bindAtom);
			}
		}

		/**
		 * Each nested call is replaced by a fresh variable, and the nested call is flattened with
		 * that variable as its first argument before the outer atom is added. For example
		 * filter(gt(add(?x, ?y), 5)) gives filter(add(?auto0, ?x, ?y)) and then filter(gt(?auto0,
		 * 5)).
		 */
		public void flattenFunction(final FunctionEval functionAtom) {
			List<Expression> args = Lists.newArrayList();
			for (final Expression aExpression : functionAtom) {
				if (aExpression instanceof FunctionEval) {
					FunctionEval eval = (FunctionEval) aExpression;
					// introduce variable to accept the result of this function
					final Variable newVar = TermFactory.datatypeVariable("auto" + varCount++);
					args.add(newVar);
					flattenFunction(TermFactory.functionEval(eval.getFunction(), Iterables.concat(Collections.singleton(newVar), eval.getArgs())));
				}
				else {
					args.add(aExpression);
				}
			}

			// The outer call is added last, with its nested calls already replaced by their result
			// variables.
			atoms.add(TermFactory.filter(TermFactory.functionEval(functionAtom.getFunction(), Iterables.toArray(args, Expression.class))));
		}
	}
}

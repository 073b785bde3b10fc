/*
 * Turns schema-level OWL axioms into SPARQL rules and writes each rule as RDF statements to a
 * handler. Axioms go through the AxiomTranslator visitor, which sends each axiom kind to a process
 * method. That method builds rule body and head atoms from class and property expressions, drawing
 * variable names from a counter that is reset at the start of every rule. translateRule then
 * filters out rules it cannot use, serializes the rest, and emits them with a comment showing the
 * source axiom. Option flags decide which axiom kinds are translated at all, and an axiom that
 * fails is logged and skipped without stopping the rest.
 */
package com.selrobex.drasator.reasoning.stride;

import com.clarkparsia.pellet.api.io.OntologyReaderOptions;
import com.clarkparsia.pellet.api.io.OntologyWriter;
import com.clarkparsia.pellet.api.io.OntologyWriterOptions;
import com.clarkparsia.pellet.api.io.impl.TerpWriterFactory;
import com.clarkparsia.pellet.api.query.SPARQLSerializer;
import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.TermSet;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyRange;
import com.clarkparsia.pellet.api.term.axiom.EquivalentClasses;
import com.clarkparsia.pellet.api.term.axiom.EquivalentDataProperties;
import com.clarkparsia.pellet.api.term.axiom.EquivalentObjectProperties;
import com.clarkparsia.pellet.api.term.axiom.InverseProperties;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyRange;
import com.clarkparsia.pellet.api.term.axiom.SubClassOf;
import com.clarkparsia.pellet.api.term.axiom.SubDataPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.SubObjectPropertyChain;
import com.clarkparsia.pellet.api.term.axiom.SubObjectPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.Symmetric;
import com.clarkparsia.pellet.api.term.axiom.Transitive;
import com.clarkparsia.pellet.api.term.axiom.TypeAssertion;
import com.clarkparsia.pellet.api.term.builtins.Classes;
import com.clarkparsia.pellet.api.term.builtins.Functions;
import com.clarkparsia.pellet.api.term.entity.AnnotationProperty;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.entity.DataQualifiedRestriction;
import com.clarkparsia.pellet.api.term.entity.DataRestriction;
import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.entity.HasValue;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.IndividualVariable;
import com.clarkparsia.pellet.api.term.entity.InverseObjectProperty;
import com.clarkparsia.pellet.api.term.entity.LiteralValue;
import com.clarkparsia.pellet.api.term.entity.LiteralVariable;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.NamedEntity;
import com.clarkparsia.pellet.api.term.entity.ObjectAnd;
import com.clarkparsia.pellet.api.term.entity.ObjectOr;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.entity.ObjectPropertyList;
import com.clarkparsia.pellet.api.term.entity.ObjectQualifiedRestriction;
import com.clarkparsia.pellet.api.term.entity.ObjectRestriction;
import com.clarkparsia.pellet.api.term.entity.ObjectSelf;
import com.clarkparsia.pellet.api.term.entity.Property;
import com.clarkparsia.pellet.api.term.entity.Restriction;
import com.clarkparsia.pellet.api.term.entity.SomeRestriction;
import com.clarkparsia.pellet.api.term.entity.Value;
import com.clarkparsia.pellet.api.term.entity.Variable;
import com.clarkparsia.pellet.api.term.function.FilterAtom;
import com.clarkparsia.pellet.api.term.query.QueryAnd;
import com.clarkparsia.pellet.api.term.query.QueryAtom;
import com.clarkparsia.pellet.api.term.rule.Rule;
import com.clarkparsia.pellet.api.term.rule.RuleAtom;
import com.clarkparsia.pellet.api.term.visitor.BaseTermVisitor;
import com.clarkparsia.pellet.api.term.visitor.BaseTermVisitorVoid;
import com.clarkparsia.pellet.rules.VariableUtils;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.model.RuleVocab;
import com.selrobex.common.util.PrefixMapping;
import com.selrobex.drasator.reasoning.ReasoningUtils;
import com.drasator.stark.Namespace;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.io.ParserOptions;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFHandler;
import com.drasator.stark.io.RDFHandlers;
import com.drasator.stark.io.RDFParser;
import com.drasator.stark.io.RDFWriter;
import com.drasator.stark.io.TrigParserWithRules;
import com.drasator.stark.io.WritingFailed;
import com.drasator.stark.io.turtle.TurtleWriter;
import com.drasator.stark.vocabs.RDF;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Predicates;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Translate OWL schema axioms into SPARQL rules.
 * 
 */
public class RuleTranslator {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleTranslator.class);

    /**
     * Defaults to false. When false, axioms whose arguments are all named entities are skipped, as
     * are symmetric, transitive, sub data property and rule axioms. When true, all of these are
     * translated too.
     */
    public static final Option<Boolean> TRANSLATE_STRIDE = Option.create("translate.stride", false);
    /**
     * Off by default, so domain axioms of both object and data properties produce no rule unless
     * this is set.
     */
    public static final Option<Boolean> TRANSLATE_DOMAIN = Option.create("translate.domain", false);
    /**
     * Off by default; gates only object property ranges, since data property ranges never produce
     * a rule.
     */
    public static final Option<Boolean> TRANSLATE_RANGE = Option.create("translate.range", false);

	/**
	 * Static entry point: reads the statements with schema scope, then runs one fresh translator
	 * over the resulting axioms, so no variable or serializer state is carried between calls.
	 */
	public static void translateRules(Iterable<Statement> statements,
	                                  Options options, RDFHandler handler) {
	    Iterable<Axiom> axioms = ReasoningUtils.convertToAxioms(statements, OntologyReaderOptions.Scope.SCHEMA);
	    RuleTranslator rt = new RuleTranslator(options, handler);
	    rt.translate(axioms);
	}

	/**
	 * Shared by every process method of this instance; each rule-building method resets it first,
	 * so names such as y0 and y1 repeat across rules but are unique within one rule.
	 */
	private final VariableGenerator variables = new VariableGenerator();

	private final RDFHandler rdfOutput;

	private final SPARQLSerializer ruleSerializer;

	/**
	 * Inner, non-static visitor, so it reads the flags and calls the process methods of this
	 * instance.
	 */
	private final AxiomTranslator translator = new AxiomTranslator();

	/**
	 * Used only to parse each generated rule back as a check; its parsed output is discarded.
	 */
	private final RDFParser parser;

    private final OntologyWriter axiomSerializer;

    private final boolean translateStride;

    private final Options options;
	
	/**
	 * Both serializers get the same options, so rule text and axiom comments use the prefixes from
	 * the NAMESPACES option, and no other prefixes are generated because auto-generation is off.
	 */
	public RuleTranslator(Options options, RDFHandler handler) {
	    translateStride = options.is(TRANSLATE_STRIDE);
        this.options = options;

	    rdfOutput = handler;

	    PrefixMapping prefixes = new PrefixMapping();
	    Iterable<Namespace> namespaces = options.get(ParserOptions.NAMESPACES);
	    namespaces.forEach(ns -> prefixes.setMapping(ns.prefix(), ns.iri()));
        
        Options sparqlOptions = Options.of(SPARQLSerializer.SPARQL11, true, OntologyWriterOptions.PREFIX_MAPPING, prefixes, OntologyWriterOptions.AUTO_GENERATE_PREFIXES,
                false);

        ruleSerializer = new SPARQLSerializer(sparqlOptions);
        axiomSerializer = new TerpWriterFactory().create(sparqlOptions);

        parser = new TrigParserWithRules();
	}

	/**
	 * Brackets all output between start and end. A comment header is written only when the handler
	 * is an RDFWriter; plain handlers just receive statements.
	 */
	public void translate(Iterable<Axiom> axioms) {
		rdfOutput.start();
		if (rdfOutput instanceof RDFWriter) {
		    ((RDFWriter) rdfOutput).comment("Auto-generated rules from OWL axioms");
		}

		for (Axiom axiom : axioms) {
		    try {
    			// Any exception thrown while translating one axiom, including from the handler, is
    			// caught here. Rules already emitted for that axiom stay emitted, for example
    			// earlier pairs of an equivalence.
    			axiom.accept(translator);
		    } catch (UnsupportedAxiomException e) {
		        // ignore
		        LOGGER.debug("Unsupported axiom: " + axiom);
		    } catch (Exception e) {
		        // ignore but log
		        LOGGER.warn("Failed to translate axiom: " + axiom, e);
		    }
		}

		rdfOutput.end();
	}
	
    /**
     * Rules that fail isSafe are dropped without any log. A rule that fails the parse-back check
     * is still emitted after the warning.
     */
    private void translateRule(Rule rule, Axiom axiom) {
        if (isSafe(rule)) {
            String ruleStr = ruleSerializer.serialize(rule);
            
            try {
                // check that the generated rule can be parsed back; failures are only logged
                parser.parse(new ByteArrayInputStream(ruleStr.getBytes(StandardCharsets.UTF_8)), RDFHandlers.toSet(), options);
            } catch (Exception e) {
                LOGGER.warn("Invalid rule generated: " + ruleStr, e);
            }

            String comment = generateComment(axiom);

            if (rdfOutput instanceof RDFWriter) {
                ((RDFWriter) rdfOutput).comment(comment);
            }

            // Each rule gets a fresh blank node carrying an rdf:type statement and the rule text,
            // so rules from the same axiom stay separate resources.
            Resource ruleResource = Values.bnode();
            
            rdfOutput.handle(Values.statement(ruleResource, RDF.TYPE, RuleVocab.SPARQLRule));
            rdfOutput.handle(RuleVocab.rule(ruleResource, ruleStr));
        }
    }

    /**
     * Produces text such as "OWL Axiom " followed by the serialized axiom, or "OWL Axiom N/A" if
     * writing fails with an IOException.
     */
    private String generateComment(Axiom axiom) {
        StringWriter sw = new StringWriter();
        sw.append("OWL Axiom ");

        try {
            axiomSerializer.write(Collections.singleton(axiom), sw);
        } catch (IOException e) {
            sw.append("N/A");
        }
        
        return sw.toString();
    }

    /**
     * Emits subclass rules in both directions for every unordered pair. With three classes A, B
     * and C there are pairs (A,B), (A,C) and (B,C), which give six processSubClass calls. A set
     * with one element yields none. Pair order follows the set's iteration order.
     */
    private void processEquivalentClasses(Set<ClassExpression> eqClasses, Axiom axiom) {
        ClassExpression[] classExpressions = eqClasses.toArray(new ClassExpression[0]);

        for (int i = 0; i < classExpressions.length - 1; i++) {
            for (int j = i+1; j < classExpressions.length; j++) {
                processSubClass(classExpressions[i], classExpressions[j], axiom);
                processSubClass(classExpressions[j], classExpressions[i], axiom);
            }
        }
    }

    /**
     * Builds p(y0, y1) as the body and the domain class applied to y0 as the head. y1 is an
     * individual variable for object properties and a literal variable otherwise.
     */
    private void processPropertyDomain(Property p, ClassExpression c, Axiom axiom) {
        
        if (!options.is(TRANSLATE_DOMAIN)) {
            // not translating domain
            return;
        }
                
        IndividualVariable var = variables.reset();

        RuleAtom bodyAtom;
        if (p instanceof ObjectProperty) {
            bodyAtom = propertyValueAtom(p, var, variables.next());
        } else {
            bodyAtom = propertyValueAtom(p, var, variables.nextLiteral());
        }
        
        TermSet<RuleAtom> body = TermFactory.ruleAtoms(bodyAtom);
        List<QueryAtom> atoms = Lists.newArrayList();
        // The head is built after the body variable is allocated, so any existential in the domain
        // gets a variable number above 1 that does not occur in the body.
        processClass(var, c, atoms);

        TermSet<RuleAtom> head = TermFactory.ruleAtoms(atoms);

        translateRule(TermFactory.rule(head, body), axiom);
    }

    /**
     * Same pairwise scheme as processEquivalentClasses, applied to properties: n properties give
     * n*(n-1) sub-property rules.
     */
    private void processEquivalentProperties(Set<? extends Property> properties, Axiom axiom) {
        Property[] props = properties.toArray(new Property[0]);

        for (int i = 0; i < props.length - 1; i++) {
            for (int j = i + 1; j < props.length; j++) {
                processSubProperty(props[i], props[j], axiom);
                processSubProperty(props[j], props[i], axiom);
            }
        }
    }

    /**
     * Relies on propertyValueAtom swapping arguments for an inverse, so p1(y0,y1) implies
     * p2(y1,y0), and the reverse.
     */
    private void processInverseProperties(ObjectProperty p1, ObjectProperty p2, Axiom axiom) {
        processSubProperty(p1, p2.inverse(), axiom);
        processSubProperty(p2, p1.inverse(), axiom);
    }
    
    /**
     * Chains variables through the counter. For a chain p, q the body is p(y0,y1), q(y1,y2) and
     * the head is sup(y0,y2). This works because Java evaluates current() before next() increments
     * the counter.
     */
    private void processSubPropertyChain(ObjectPropertyList sub, ObjectProperty sup, Axiom axiom) {
        IndividualVariable var  = variables.reset();
        List<QueryAtom> body = Lists.newArrayList();

        for (ObjectProperty p : sub.getArgs()) {
            // Swapping the two argument expressions would break the chain, because each atom must
            // start where the previous one ended.
            body.add(propertyValueAtom(p, variables.current(), variables.next()));
        }

        QueryAtom head = propertyValueAtom(sup, var, variables.current());

        translateRule(TermFactory.rule(Collections.singleton(head), body), axiom);
    }

    /**
     * Body is p(y1, y0) and the range class is applied to y0 in the head, so the object of p is
     * the one classified.
     */
    private void processObjectPropertyRange(ObjectProperty p, ClassExpression c, Axiom axiom) {
        
        if (!options.is(TRANSLATE_RANGE)) {
            // not translating range
            return;
        }

        IndividualVariable var = variables.reset();

        QueryAtom body = propertyValueAtom(p, variables.next(), var);
        List<QueryAtom> head = Lists.newArrayList();
        processClass(var, c, head);

        translateRule(TermFactory.rule(head, Collections.singleton(body)), axiom);
    }

    /**
     * Appends to atoms the conditions that put var in class c. owl:Thing adds nothing, so a Thing
     * side gives an empty list. Expressions not matched here throw UnsupportedAxiomException,
     * which abandons the whole current axiom.
     */
    private void processClass(Individual var, ClassExpression c, List<QueryAtom> atoms) {
        if (c instanceof NamedClass) {
            if (!c.equals(Classes.THING)) {
                atoms.add(typeAtom(c, var));
            }
        } else if (c instanceof ObjectAnd) {
            processConjunction(var, (ObjectAnd) c, atoms);
        } else if (c instanceof ObjectOr) {
            processDisjunction(var, (ObjectOr) c, atoms);
        } else if (c instanceof SomeRestriction) {
            processExistential(var, c, atoms);
        } else if (c instanceof HasValue) {
            processExistential(var,c, atoms);
        } else if (c instanceof ObjectSelf) {
            processSelf(var, c, atoms);
        } else {
            throw new UnsupportedAxiomException("Unsupported class expression: " + c);
        }
    }

    /**
     * Sub and super are both expressed over y0, so the head speaks of the same individual as the
     * body. Existentials in the super class get fresh variables that are absent from the body. For
     * A ⊑ ∃p.B the head p(y0,y1), B(y1) fails isSafe and the rule is dropped.
     */
    private void processSubClass(ClassExpression sub, ClassExpression sup, Axiom axiom) {
        
        IndividualVariable var = variables.reset();

        // process sub class
        List<QueryAtom> atoms = Lists.newArrayList();
        processClass(var, sub, atoms);
        TermSet<RuleAtom> body = TermFactory.ruleAtoms(atoms);
        
        // process super class
        atoms = Lists.newArrayList();
        processClass(var, sup, atoms);
        TermSet<RuleAtom> head = TermFactory.ruleAtoms(atoms);

        translateRule(TermFactory.rule(head, body), axiom);

        // also emit one rule per conjunct of a conjunctive super class
        if (sub.isNamed() && sup instanceof ObjectAnd) {
            // For A ⊑ B ⊓ C this yields A(y0)→B(y0),C(y0) and then A→B and A→C. A failing conjunct
            // no longer removes the others, since each is checked by isSafe on its own. A nested
            // conjunction recurses again.
            ObjectAnd conjunction = (ObjectAnd) sup;
            for (ClassExpression conjunct : conjunction) {
                processSubClass(sub, conjunct, axiom);
            }
        }
    }

    /**
     * Builds sub(y0,y1) → sup(y0,y1). y1 is an individual variable when sub is an object property
     * and a literal variable when sup is a data property. With an inverse super property, the head
     * becomes p(y1,y0).
     */
    private void processSubProperty(Property sub, Property sup, Axiom axiom) {
        Individual x = variables.reset();

        Value y = null;
        if (sub instanceof ObjectProperty) {
            y = variables.next();
        } else if (sup instanceof DataProperty) {
            y = variables.nextLiteral();
        }

        TermSet<RuleAtom> body = TermFactory.ruleAtoms(propertyValueAtom(sub, x, y));
        TermSet<RuleAtom> head = TermFactory.ruleAtoms(propertyValueAtom(sup, x, y));

        translateRule(TermFactory.rule(head, body), axiom);
    }
    
    /**
     * Adds one datatype atom restricting the literal variable to d.
     */
    private void processDatatype(LiteralVariable var, Datatype d, List<QueryAtom> atoms) {
        atoms.add(datatypeAtom(d, var));
    }
        
    /**
     * Produces p(y0,y1), p(y1,y2) → p(y0,y2).
     */
    private void processTransitive(Property p, Axiom axiom) {
        IndividualVariable x = variables.reset();
        IndividualVariable y = variables.next();
        IndividualVariable z = variables.next();
        
        List<QueryAtom> body = Lists.newArrayList();
        body.add(propertyValueAtom(p, x, y));
        body.add(propertyValueAtom(p, y, z));

        QueryAtom head = propertyValueAtom(p, x, z);

        translateRule(TermFactory.rule(Collections.singleton(head), body), axiom);
    }
    
    /**
     * Produces p(y0,y1) → p(y1,y0) through the inverse swap in propertyValueAtom.
     */
    private void processSymmetric(ObjectProperty p, Axiom axiom) {
        processSubProperty(p, p.inverse(), axiom);
    }

    /**
     * All conjuncts describe the same var, so their atoms are simply appended as one flat list
     * that must all hold. Conjunct atoms are collected apart first and appended only after every
     * conjunct succeeded.
     */
    private void processConjunction(Individual var, TermSet<ClassExpression> c, List<QueryAtom> atoms) {
        List<QueryAtom> newAtoms = Lists.newArrayList();
        
        for (ClassExpression ce : c) {
            processClass(var, ce, newAtoms);
        }
        
        atoms.addAll(newAtoms);
    }

    /**
     * Each disjunct's atoms are grouped into one atom by createAnd, then all groups are combined
     * by createOr into a single atom. For example A ⊔ (B ⊓ C) gives OR(A(y0), AND(B(y0), C(y0))).
     */
    private void processDisjunction(Individual var, TermSet<ClassExpression> c, List<QueryAtom> atoms) {        
        List<QueryAtom> allAtoms = Lists.newArrayList();

        for (ClassExpression ce : c) {
            List<QueryAtom> innerAtoms = Lists.newArrayList();
            processClass(var, ce, innerAtoms);
            allAtoms.add(createAnd(var, innerAtoms));
        }
        
        atoms.add(createOr(allAtoms));
    }

    private void processExistential(Individual var, ClassExpression c, List<QueryAtom> atoms) {
        assert c instanceof SomeRestriction||  c instanceof HasValue;

        boolean isNominal = c instanceof HasValue;
        boolean isObjectRestriction = c instanceof ObjectRestriction;
        boolean isDataRestriction = c instanceof DataRestriction;

        // A HasValue uses its given value, so no variable is allocated. Otherwise the counter
        // advances and yields an individual variable for object restrictions and a literal
        // variable for data restrictions.
        Value newVar = isNominal ? ((HasValue) c).getValue() : isObjectRestriction ? variables.next() : variables.nextLiteral();

        List<QueryAtom> newAtoms = Lists.newArrayList();
        
        Property p = ((Restriction) c).getProperty();
        newAtoms.add(propertyValueAtom(p, var, newVar));
        
        // For ∃p.B on y0 this yields p(y0,y1) and B(y1). A data restriction instead yields
        // p(y0,y1) and a datatype atom on y1. A nominal adds only the property atom.
        if (!isNominal) {
            if (isObjectRestriction) {
                processClass((IndividualVariable) newVar, ((ObjectQualifiedRestriction) c).getQualification(), newAtoms);
            } else if (isDataRestriction) {                
                processDatatype((LiteralVariable) newVar, ((DataQualifiedRestriction) c).getQualification(), newAtoms);
            } else {
                throw new UnsupportedAxiomException("Unknown property: " + p);
            }
        }
        
        atoms.addAll(newAtoms);
    }

    /**
     * Self restriction becomes p(var, var), with no new variable.
     */
    private void processSelf(Individual var, ClassExpression c, List<QueryAtom> atoms)  {
        Property p = ((ObjectSelf)c).getProperty();
        atoms.add(propertyValueAtom(p, var, var));
    }

    // translate class declaration term: c(var)
    private QueryAtom typeAtom(ClassExpression c, Individual i) {
        return TermFactory.type(i, c);
    }

    // translate property value term: p(var,val)
    private QueryAtom propertyValueAtom(Property p, Individual s, Value o) {
        // For an inverse property the subject and object are swapped, so inv(p)(s,o) becomes
        // p(o,s) and o must then be an individual. Property kinds not matched leave the result
        // null.
        QueryAtom atom = null;
        
        if (p instanceof InverseObjectProperty) {
            atom = TermFactory.assertion((Individual)o, ((InverseObjectProperty) p).getProperty(), s);
        } else if (p instanceof AnnotationProperty) {
            atom = TermFactory.annotation((NamedEntity)s, (AnnotationProperty) p, o);
        } else if (p instanceof DataProperty) {
            atom = TermFactory.assertion(s, (DataProperty) p, (LiteralValue) o);
        } else if (p instanceof ObjectProperty) {
            atom = TermFactory.assertion(s, (ObjectProperty) p, (Individual)o);
        }

        return atom;
    }
    
    private QueryAtom datatypeAtom(Datatype d, LiteralVariable l) {
        return TermFactory.datatypeAtom(d, l);
    }

    /**
     * A single atom is returned unwrapped, so a one-class disjunct does not add a nested
     * conjunction.
     */
    private QueryAtom createAnd(Individual var, List<QueryAtom> atoms) {
        if (atoms.size() == 1) {
            return atoms.get(0);
        } else {
            return TermFactory.queryAnd(atoms);
        }
    }

    /**
     * When every alternative is a filter, they merge into one filter that ORs their values instead
     * of a union of patterns. A single alternative is returned unwrapped.
     */
    private QueryAtom createOr(List<QueryAtom> atoms) {
        if (atoms.size() == 1) {
            return atoms.get(0);
        } else if (Iterables.all(atoms, Predicates.instanceOf(FilterAtom.class))) {
            return TermFactory.filter(TermFactory.functionEval(Functions.OR, Lists.transform(atoms, atom -> ((FilterAtom)atom).getValue())));
        } else {
            return TermFactory.queryOr(atoms);
        }
    }

    /**
     * Axiom kinds without an override reach defaultVisit and throw, which translate logs at debug
     * level. Most overrides translate an axiom only when one of its parts is not named, or when
     * the stride flag is set.
     */
    private class AxiomTranslator extends BaseTermVisitorVoid {

        @Override
        protected void defaultVisit(Term term) {
            throw new UnsupportedAxiomException("Unsupported: " + term);
        }
        
        @Override
        public void visit(DataPropertyDomain axiom) {
            DataProperty p = axiom.getProperty();
            ClassExpression c = axiom.getDomain();
            
            processPropertyDomain(p, c, axiom);
        }

        /**
         * Data property ranges are accepted but produce no rule and no log entry.
         */
        @Override
        public void visit(DataPropertyRange axiom) {
        }

        @Override
        public void visit(ObjectPropertyDomain axiom) {
            ObjectProperty p = axiom.getProperty();
            ClassExpression c = axiom.getDomain();
            
            processPropertyDomain(p, c, axiom);
        }

        @Override
        public void visit(ObjectPropertyRange axiom) {
            ObjectProperty p = axiom.getProperty();
            ClassExpression c = axiom.getRange();
                    
            processObjectPropertyRange(p,c, axiom);
        }

        @Override
        public void visit(EquivalentClasses axiom) {
            Set<ClassExpression> eqClasses = axiom.getArgs();

            // True only when every class in the axiom is named; with the flag off, such axioms
            // produce no rules.
            boolean supportedByStride = eqClasses.stream().allMatch(Term::isNamed);

            if (!supportedByStride || translateStride) {
                processEquivalentClasses(eqClasses, axiom);
            }
        }

        @Override
        public void visit(EquivalentDataProperties axiom) {
            Set<DataProperty> properties = axiom.getArgs();
            processEquivalentProperties(properties, axiom);
        }

        @Override
        public void visit(EquivalentObjectProperties axiom) {
            Set<ObjectProperty> properties = axiom.getArgs();

            boolean supportedByStride = properties.stream().allMatch(Term::isNamed);

            if (!supportedByStride || translateStride) {
                processEquivalentProperties(properties, axiom);
            }
        }

        @Override
        public void visit(InverseProperties axiom) {
            ObjectProperty p1 = axiom.getProperty();
            ObjectProperty p2 = axiom.getInverseProperty();

            boolean supportedByStride = p1.isNamed() && p2.isNamed();

            if (!supportedByStride || translateStride) {
                processInverseProperties(p1, p2, axiom);
            }
        }

        /**
         * Existing rules are passed through unchanged, only when the flag is set, and the rule
         * itself is used as the axiom for the comment.
         */
        @Override
        public void visit(Rule rule) {
            if (translateStride) {
                translateRule(rule, rule);
            }
        }

        @Override
        public void visit(SubClassOf axiom) {
            ClassExpression sub = axiom.getSub();
            ClassExpression sup = axiom.getSuper();

            boolean supportedByStride = sub.isNamed() && sup.isNamed();

            if (!supportedByStride || translateStride) {
                processSubClass(sub, sup, axiom);
            }
        }

        @Override
        public void visit(SubDataPropertyOf axiom) {
            DataProperty sub = axiom.getSub();
            DataProperty sup = axiom.getSuper();

            // Unlike object sub-properties, data sub-properties are translated only when the flag
            // is set, whether named or not.
            if (translateStride) {
                processSubProperty(sub, sup, axiom);
            }
        }

        @Override
        public void visit(SubObjectPropertyChain axiom) {
            ObjectPropertyList sub = axiom.getSub();
            ObjectProperty sup = axiom.getSuper();
            
            // Property chains are translated whatever the flag, since no named-only check applies
            // here.
            processSubPropertyChain(sub, sup, axiom);
        }

        @Override
        public void visit(SubObjectPropertyOf axiom) {
            ObjectProperty sub = axiom.getSub();
            ObjectProperty sup = axiom.getSuper();

            boolean supportedByStride = sub.isNamed() && sup.isNamed();

            if (!supportedByStride || translateStride) {
                processSubProperty(sub, sup, axiom);
            }
        }

        @Override
        public void visit(Symmetric axiom) {
            if (translateStride) {
                processSymmetric(axiom.getProperty(), axiom);
            }
        }

        @Override
        public void visit(Transitive axiom) {
            if (translateStride) {
                processTransitive(axiom.getProperty(), axiom);
            }
        }
    }

    /**
     * A rule is kept only if every head variable also occurs in the body and every head atom
     * passes VALID_HEAD_ATOM. For example A ⊑ ∃p.{a} gives A(y0) → p(y0,a) and is kept, while A ⊑
     * ∃p.B introduces y1 only in the head and is rejected.
     */
    private boolean isSafe(Rule rule) {
        Set<Variable> bodyVars = Sets.newHashSet();
        
        for (RuleAtom atom : rule.getBody()) {
            bodyVars.addAll(VariableUtils.getVars(atom));
        }
        
        for (RuleAtom atom : rule.getHead()) {
            if (!bodyVars.containsAll(VariableUtils.getVars(atom))) {
                return false;
            }
        }
        
        return isValidHead(rule.getHead());
    }

    /**
     * True when all atoms pass the visitor; an empty head passes vacuously.
     */
    private static <V extends RuleAtom> boolean isValidHead(TermSet<V> atoms) {
        return atoms.getArgs().stream().allMatch(atom -> atom.accept(VALID_HEAD_ATOM));
    }

    /**
     * Names are "y" plus the counter. Individual and literal variables at the same index would
     * share a name, so both next methods advance the one counter, while current does not.
     */
    private static class VariableGenerator {
        private static final String PREFIX = "y";
        private int index = 0;
        
        private IndividualVariable current() {
            return TermFactory.individualVariable(PREFIX + index);
        }

        private LiteralVariable currentLiteral() {
            return TermFactory.literalVariable(PREFIX + index);
        }

        private IndividualVariable next() {
            index++;
            return current();
        }
        
        private LiteralVariable nextLiteral() {
            index++;
            return currentLiteral();
        }

        private IndividualVariable reset() {
            index = 0;
            return current();
        }
    }

    /**
     * Accepts type assertions on named classes, object and data property assertions, and
     * conjunctions whose members all pass. Every other atom kind returns false through
     * defaultVisit.
     */
    private static final BaseTermVisitor<Boolean> VALID_HEAD_ATOM = new BaseTermVisitor<Boolean>() {
        @Override
        protected Boolean defaultVisit(Term term) {
            return false;
        }

        @Override
        public Boolean visit(TypeAssertion assertion) {
            return assertion.getType().isNamed();
        }

        
        @Override
        public Boolean visit(ObjectPropertyAssertion assertion) {
            return true;
        }
        
        @Override
        public Boolean visit(DataPropertyAssertion assertion) {
            return true;
        }

        @Override
        public Boolean visit(QueryAnd and) {
            return isValidHead(and);
        }
    };

    /**
     * Turtle-based writer that outputs only the lexical text of statements whose predicate is
     * RuleVocab.content, one per line. All other statements are dropped, so the output is plain
     * text with no RDF syntax.
     */
    public static class TextWriter extends TurtleWriter {

        public TextWriter(OutputStream theWriter, Options theOptions) {
            super(theWriter, theOptions);
        }

        @Override
        public void handle(Statement stmt) {
            if (stmt.predicate().equals(RuleVocab.content)) {
                try {
                    mWriter.append(com.drasator.stark.Value.lex(stmt.object()));
                    mWriter.println();
                }
                catch (IOException e) {
                    // IOException is wrapped in the unchecked WritingFailed because handle cannot
                    // declare checked exceptions.
                    throw new WritingFailed(e);
                }
            }
        }

        @Override
        public RDFFormat format() {
            return RDFFormats.UNKNOWN_BASE_FORMAT;
        }

    }

    /**
     * Signals a construct the translator cannot express. translate catches it and logs at debug
     * rather than warn, unlike other failures.
     */
    private static class UnsupportedAxiomException extends RuntimeException {
        public UnsupportedAxiomException(String message) {
            super(message);
        }
    }
}

/*
 * Answers an atomic query atom that has exactly one variable by returning every term that makes
 * the atom true in the knowledge base. An inner visitor sends each kind of atom to its own private
 * routine. Where the kb has a class or property hierarchy, those routines read it. Otherwise they
 * call ask, isSatisfiable or ABox consistency checks once per candidate. Instance-style routines
 * first split candidates into known and unknown using cheap ABox lookups, and then settle the
 * unknowns with the partitioned consistency tests of binaryInstanceRetrieval. Several routines
 * call kb.perform for classification or realization, or ensureConsistency, so one query can start
 * expensive reasoning on the shared kb.
 */
package com.clarkparsia.pellet.tableau;

import com.clarkparsia.pellet.PelletOptions;
import com.clarkparsia.pellet.api.kb.PelletReasoningOptions;
import com.clarkparsia.pellet.api.kb.ReasoningTask;
import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.axiom.AnnotationPropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.AnnotationPropertyRange;
import com.clarkparsia.pellet.api.term.axiom.Asymmetric;
import com.clarkparsia.pellet.api.term.axiom.DataFunctional;
import com.clarkparsia.pellet.api.term.axiom.DataInverseFunctional;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyRange;
import com.clarkparsia.pellet.api.term.axiom.Declaration;
import com.clarkparsia.pellet.api.term.axiom.DifferentIndividuals;
import com.clarkparsia.pellet.api.term.axiom.DisjointClasses;
import com.clarkparsia.pellet.api.term.axiom.DisjointDataProperties;
import com.clarkparsia.pellet.api.term.axiom.DisjointObjectProperties;
import com.clarkparsia.pellet.api.term.axiom.DisjointProperties;
import com.clarkparsia.pellet.api.term.axiom.EntityAnnotation;
import com.clarkparsia.pellet.api.term.axiom.EquivalentClasses;
import com.clarkparsia.pellet.api.term.axiom.EquivalentDataProperties;
import com.clarkparsia.pellet.api.term.axiom.EquivalentObjectProperties;
import com.clarkparsia.pellet.api.term.axiom.InverseProperties;
import com.clarkparsia.pellet.api.term.axiom.Irreflexive;
import com.clarkparsia.pellet.api.term.axiom.ObjectFunctional;
import com.clarkparsia.pellet.api.term.axiom.ObjectInverseFunctional;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyRange;
import com.clarkparsia.pellet.api.term.axiom.Reflexive;
import com.clarkparsia.pellet.api.term.axiom.SameIndividual;
import com.clarkparsia.pellet.api.term.axiom.SubClassOf;
import com.clarkparsia.pellet.api.term.axiom.SubDataPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.SubObjectPropertyChain;
import com.clarkparsia.pellet.api.term.axiom.SubObjectPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.Symmetric;
import com.clarkparsia.pellet.api.term.axiom.Transitive;
import com.clarkparsia.pellet.api.term.axiom.TypeAssertion;
import com.clarkparsia.pellet.api.term.builtins.Classes;
import com.clarkparsia.pellet.api.term.builtins.DataProperties;
import com.clarkparsia.pellet.api.term.builtins.Datatypes;
import com.clarkparsia.pellet.api.term.builtins.ObjectProperties;
import com.clarkparsia.pellet.api.term.builtins.Terms;
import com.clarkparsia.pellet.api.term.builtins.Types;
import com.clarkparsia.pellet.api.term.entity.AnnotationProperty;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.entity.Entity;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.LiteralValue;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.NamedDataProperty;
import com.clarkparsia.pellet.api.term.entity.NamedDatatype;
import com.clarkparsia.pellet.api.term.entity.NamedEntity;
import com.clarkparsia.pellet.api.term.entity.NamedObjectProperty;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.entity.Property;
import com.clarkparsia.pellet.api.term.entity.Type;
import com.clarkparsia.pellet.api.term.entity.Variable;
import com.clarkparsia.pellet.api.term.query.AtomicQueryAtom;
import com.clarkparsia.pellet.api.term.query.DirectSubClassOf;
import com.clarkparsia.pellet.api.term.query.DirectSubDataPropertyOf;
import com.clarkparsia.pellet.api.term.query.DirectSubObjectPropertyOf;
import com.clarkparsia.pellet.api.term.query.DirectTypeAssertion;
import com.clarkparsia.pellet.api.term.query.StrictSubClassOf;
import com.clarkparsia.pellet.api.term.query.StrictSubDataPropertyOf;
import com.clarkparsia.pellet.api.term.query.StrictSubObjectPropertyOf;
import com.clarkparsia.pellet.api.term.visitor.BaseTermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.classifier.Classifier;
import com.clarkparsia.pellet.classifier.Realizer;
import com.clarkparsia.pellet.classifier.RealizerUtils;
import com.clarkparsia.pellet.classifier.impl.NodeMarker;
import com.clarkparsia.pellet.datatypes.exceptions.InvalidLiteralException;
import com.clarkparsia.pellet.datatypes.exceptions.UnrecognizedDatatypeException;
import com.clarkparsia.pellet.hierarchy.Direction;
import com.clarkparsia.pellet.hierarchy.Hierarchy;
import com.clarkparsia.pellet.hierarchy.HierarchyIterator;
import com.clarkparsia.pellet.hierarchy.HierarchyNode;
import com.clarkparsia.pellet.tableau.abox.ABox;
import com.clarkparsia.pellet.tableau.abox.Edge;
import com.clarkparsia.pellet.tableau.abox.EdgeList;
import com.clarkparsia.pellet.tableau.abox.IndNode;
import com.clarkparsia.pellet.tableau.abox.LitNode;
import com.clarkparsia.pellet.tableau.abox.Node;
import com.clarkparsia.pellet.tableau.rbox.Role;
import com.clarkparsia.pellet.util.Vars;
import com.clarkparsia.pellet.util.terms.TermCollector;
import com.selrobex.common.base.Bool;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Predicate;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Naive retrieval engine which can be used to answer simple atomic queries.
 */
public class TableauRetrievalEngine {
    /**
     * Used only by querySubjects, which logs a warning when the input literal is invalid or has an
     * unrecognized datatype.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(TableauRetrievalEngine.class);

    /**
     * Knowledge base that every routine reads from and whose reasoning tasks the routines trigger
     * on demand.
     */
    private final TableauKB kb;

    /**
     * Created once and reused by every execute call; as an inner class it reaches kb and the
     * private query routines through the enclosing instance.
     */
    private final TermVisitor<Iterable<? extends Term>> visitor;

    /**
     * Create a new retrieval engine for the given knowledge base.
     */
    public TableauRetrievalEngine(TableauKB kb) {
        this.kb = kb;
        this.visitor = new Visitor();
    }

    /**
     * <p>Execute the single-variable atomic query 'query'. Retrieves all bindings
     * of the variable inside 'query' such that 'query' is true under that binding.</p>
     */
    public Iterable<? extends Term> execute(AtomicQueryAtom query) {

        // only support retrieval of one tuple element,
        // needs generalization
        // get the variables in the query
        final Set<Variable> variables = TermCollector.collect(query, Variable.class);

        // A fully constant atom is rejected here, not answered as a yes/no question.
        if (variables.isEmpty()) {
            throw new IllegalArgumentException("No variables found in the query atom: " + query);
        }

        // TermCollector returns a Set, so an atom that uses the same variable twice, such as
        // SubClassOf(?x, ?x), passes this check; several branches below rely on this and assert
        // that the two variable positions are equal.
        if (variables.size() > 1) {
            throw new UnsupportedOperationException("Muliple variables in query atom not supoprted: " + query);
        }

        // Atom kinds without their own visit method reach defaultVisit and throw
        // UnsupportedOperationException.
        return query.accept(visitor);
    }

    /**
     * Iterables.filter gives a lazy view, so isSatisfiable runs once per named class each time the
     * result is iterated; callers use it to find empty classes without forcing a full
     * classification.
     */
    private Iterable<NamedClass> queryUnsatisfiableClasses() {
        return Iterables.filter(kb.getClasses(), new Predicate<NamedClass>() {
            @Override
            public boolean apply(final NamedClass input) {
                return !kb.isSatisfiable(input);
            }
        });
    }

    /**
     * Evaluate query where only direct subclass atoms are included.
     */
    private <E extends Entity, H extends E> Iterable<H> queryDirectSubsumption(final Hierarchy hierarchy,
                                                                                final E sub,
                                                                                final E sup) {
        // Exactly one side must be a variable: a variable sub returns the direct subs of a fixed
        // sup, and a variable sup returns the direct supers of a fixed sub.
        if (sub.isVariable()) {
            if (sup.isVariable()) {
                // The same variable on both sides, as in a direct sub-of-itself query, yields no
                // answers.
                assert (sub.equals(sup));
                return Collections.<H> emptySet();
            } else {
                if (hierarchy.contains(sup)) {
                    // The hierarchy returns nested groups of equivalent entities, and the
                    // one-argument concat flattens them into a single sequence.
                    return Iterables.concat(hierarchy.getDirectSubs(sup));
                } else {
                    // An entity the hierarchy does not contain gives an empty answer rather than
                    // an exception.
                    return Collections.<H> emptyList();
                }
            }
        } else if (sup.isVariable()) {
            if (hierarchy.contains(sub)) {
                return Iterables.concat(hierarchy.getDirectSupers(sub));
            } else {
                return Collections.<H> emptyList();
            }
        } else {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Evaluate query where the sub is contained in subsumption atom.
     *
     * @param hierarchy The hierarchy
     * @param sub The sub entity
     * @param sup The sup entity
     * @param excludeEquivalents If true, equivalents are not returned
     * @param <E> The type of the entities (the leaves in the hierarchy)
     * @param <H> The type of the elements in the hierarchy
     */
    @SuppressWarnings("unchecked")
    private <E extends Entity, H extends E> Iterable<H> querySubsumption(final Hierarchy hierarchy,
                                                                          final E sub,
                                                                          final E sup,
                                                                          boolean excludeEquivalents) {
        // A node iterator starts at the node of the fixed entity; the branches below choose the
        // start node and the direction, and the common tail applies the strictness flag.
        final HierarchyIterator<H> i;
        if (sub.isVariable()) {
            if (sup.isVariable()) {
                assert (sub.equals(sup));
                // With the same variable on both sides the iterator starts at the bottom node when
                // equivalents are excluded, and at the top node otherwise.
                i = excludeEquivalents ? hierarchy.getBottom().nodeIterator() : hierarchy.getTop().nodeIterator();
            } else {
                // An anonymous class expression is not a hierarchy node, so the classifier places
                // it in the class hierarchy on the fly to get a start node; the raw-type cast
                // bridges the classifier's NamedClass node type to the generic H.
                if (sup instanceof ClassExpression && !sup.isNamed()) {
                    i = (HierarchyIterator<H>) (HierarchyIterator) kb.getClassifier().classify((ClassExpression)sup).nodeIterator();
                } else {
                    // A named entity missing from the hierarchy gives an empty answer.
                    if (hierarchy.contains(sup)) {
                        i = hierarchy.get(sup).nodeIterator();
                    } else {
                        return Collections.<H> emptyList();
                    }
                }
            }
        } else if (sup.isVariable()) {
            // Same on-the-fly classification as above, this time for a fixed anonymous sub whose
            // superclasses are wanted.
            if (sub instanceof ClassExpression && !sub.isNamed()) {
                i = (HierarchyIterator<H>) (HierarchyIterator) kb.getClassifier().classify((ClassExpression)sub).nodeIterator();
            } else {
                if (hierarchy.contains(sub)) {
                    i = hierarchy.get(sub).nodeIterator();
                } else {
                    return Collections.<H> emptyList();
                }
            }

            // With a fixed sub the answers are its supers, so the walk is turned upward; the
            // fixed-sup branch keeps the iterator's default direction, which yields the subs.
            i.bottomUp();
        } else {
            throw new UnsupportedOperationException();
        }

        if (excludeEquivalents) {
            // The start node holds the fixed entity together with its equivalents; strict queries
            // drop that whole node, so for a fixed class A neither A nor any class equivalent to A
            // is returned.
            i.excludeBegin();
        }

        // buildIterable yields one element group per visited node, and concat flattens these
        // groups into entities.
        return Iterables.concat(i.buildIterable());
    }

    /**
     * Returns the named classes equivalent to cls, including cls itself when it is named and sits
     * in the hierarchy.
     */
    private Iterable<NamedClass> queryEquivalents(final ClassExpression cls) {
        // Before classification the classes equivalent to Nothing are exactly the unsatisfiable
        // named classes, so this shortcut avoids forcing a classification.
        if (cls.equals(Classes.NOTHING) && !kb.isPerformed(ReasoningTask.CLASSIFICATION)) {
            return queryUnsatisfiableClasses();
        }

        // Classification must be complete before the classifier can place cls among existing
        // nodes.
        kb.perform(ReasoningTask.CLASSIFICATION);

        // Works for anonymous expressions as well: classify returns the node whose elements are
        // the named classes equivalent to cls.
        final HierarchyNode<NamedClass> node = kb.getClassifier().classify(cls);

        // With no node, a named class is reported as equivalent only to itself and an anonymous
        // expression gets no equivalents.
        return node == null
               ? cls.isNamed() ? ImmutableSet.of((NamedClass)cls) : ImmutableSet.<NamedClass>of()
               : node.getElements();
    }

    /**
     * Reads equivalent properties straight from the RBox role rather than from a property
     * hierarchy.
     */
    private Iterable<Property> queryEquivalents(final Property p) {
        final Set<Property> result = Sets.newHashSet();

        final Role role = kb.getRBox().getDefinedRole(p);
        // A property the RBox does not define has no equivalents.
        if (role == null) {
            return Collections.emptyList();
        }

        // If this is a builtin such as owl:topDataProperty or owl:bottomDataProperty, add this property, 
        // or it's inverse in case of object properties
        if (role.isBuiltin()) {
            if (!role.isAnon()) {
                result.add(role.getName());
            }
            else {
                result.add(role.getInverse().getName());
            }
        }
        
        // Anonymous equivalent roles have no name to return and are skipped.
        final Set<Role> equivalentRoles = role.getEquivalentProperties();

        for (final Role eqRole : equivalentRoles) {
            if (!eqRole.isAnon()) {
                result.add(eqRole.getName());
            }
        }

        return result;
    }

    private Iterable<NamedClass> queryDisjointClasses(final ClassExpression c) {
        // A class D is disjoint with c exactly when D is a subclass of not c, so this is a
        // subsumption query with a variable sub and the normalized negation as the fixed sup;
        // being anonymous, that negation is classified on the fly.
        return querySubsumption(kb.getClassHierarchy(), Vars.CLS, Types.normalize(TermFactory.not(c)), false);
    }

    /**
     * Collects the individuals y such that x has property r to y; a certain value is added
     * directly, while a possible value is confirmed by reasoning.
     */
    private Collection<Individual> queryObjects(final ObjectProperty r, final Individual x) {
        // Consistency is established before any ABox node is read below.
        kb.ensureConsistency();

        final Role role = kb.getRBox().getDefinedRole(r);

        // An undefined property or an individual missing from the ABox yields an empty answer.
        if (role == null) {
            return Collections.emptyList();
        }

        final IndNode ind = kb.getABox().getIndividual(x);

        if (ind == null) {
            return Collections.emptySet();
        }

        final Set<Individual> knowns = Sets.newHashSet();
        final Set<Individual> unknowns = Sets.newHashSet();

        // The top property links every pair of individuals, so all individuals are returned unless
        // HIDE_TOP_PROPERTY_VALUES is set; when it is set, knowns stays empty and the method
        // returns an empty set, and the bottom property also gives an empty set.
        if (role.isTop()) {
            if (!PelletOptions.HIDE_TOP_PROPERTY_VALUES) {
                return kb.getIndividuals();
            }
        } else if (!role.isBottom()) {
            // The ABox splits the values it finds into knowns, which are added directly, and
            // unknowns, which still need proof.
            kb.getABox().getObjectPropertyValues(x, role, knowns, unknowns, true);
        }

        if (!unknowns.isEmpty()) {
            // A candidate y is a value of r for x exactly when y is an instance of the inverse of
            // r restricted to the value x, so each unknown is tested against that class.
            final ClassExpression cls = Types.normalize(r.inverse().value(x));

            binaryInstanceRetrieval(cls, unknowns, knowns);
        }

        return knowns;
    }

    /**
     * Data-property counterpart of the object version: it collects the literals that x has as
     * values of r.
     */
    private Collection<LiteralValue> queryObjects(final DataProperty r, final Individual x) {

        kb.ensureConsistency();

        final Role role = kb.getRBox().getDefinedRole(r);

        if (role == null) {
            return Collections.emptyList();
        }

        final IndNode ind = kb.getABox().getIndividual(x);

        if (ind == null) {
            return Collections.emptySet();
        }

        final Set<LiteralValue> knowns = Sets.newHashSet();
        final Set<LiteralValue> unknowns = Sets.newHashSet();

        // For the top data property, every literal node in the ABox that carries a term counts as
        // a value, unless top property values are hidden.
        if (role.isTop()) {
            if (!PelletOptions.HIDE_TOP_PROPERTY_VALUES) {
                for (final Node node : kb.getABox().getNodes()) {
                    if (node.isLiteral() && node.getTerm() != null) {
                        knowns.add((LiteralValue) node.getTerm());
                    }
                }
            }
        } else if (!role.isBottom()) {
            // Datatypes.LITERAL is passed as the datatype argument; known and possible values land
            // in the two sets as in the object case.
            kb.getABox().getDataPropertyValues(x, role, knowns, unknowns, Datatypes.LITERAL);
        }

        if (!unknowns.isEmpty()) {
            for (final LiteralValue literal : unknowns) {
                // Each unknown literal costs one consistency check: if asserting that x lacks
                // value r equal to the literal makes the ABox inconsistent, the value is entailed.
                if (!kb.getABox().isConsistent(ImmutableSet.of(x.type(TermFactory.not(r.value(literal)))))) {
                    knowns.add(literal);
                }
            }
        }

        return knowns;
    }

    /**
     * Returns the individuals that have litValue as a value of data property r.
     */
    private Collection<Individual> querySubjects(final DataProperty r, final LiteralValue litValue) {
        kb.ensureConsistency();

        final List<Individual> knowns = Lists.newArrayList();
        final List<Individual> unknowns = Lists.newArrayList();

        final LiteralValue canonicalLit;
        try {
            // The literal is canonicalized first, so lexically different spellings of one value,
            // such as the integers 01 and 1, find the same ABox literal node.
            canonicalLit = kb.getABox().getDatatypeReasoner().getCanonicalRepresentation(litValue);
        }
        catch (InvalidLiteralException e) {
            // Invalid or unrecognized literals are logged and answered with an empty list instead
            // of propagating the exception.
            LOGGER.warn(String.format("Invalid literal '%s' passed as input, returning empty set of individuals: %s", litValue, e.getMessage()));
            return Collections.emptyList();
        }
        catch (UnrecognizedDatatypeException e) {
            LOGGER.warn(String.format("Unrecognized datatype for literal '%s' passed as input, returning empty set of individuals: %s", litValue, e.getMessage()));
            return Collections.emptyList();
        }

        final LitNode literal = kb.getABox().getLiteral(canonicalLit);

        // With no ABox node for the value, no individual can have it asserted, and the empty list
        // is returned before the role is looked up.
        if (literal == null) {
            return knowns;
        }

        final Role role = kb.getRBox().getDefinedRole(r);

        if (role == null) {
            return Collections.emptyList();
        }

        final EdgeList edges = literal.getInEdges();
        for (final Edge edge : edges) {
            // Incoming edges labelled with any subproperty of r count, so a value asserted through
            // a subproperty is also found.
            if (edge.getRole().isSubRoleOf(role)) {
                final Individual subj = edge.getFrom().getName();
                // An edge whose dependency set is independent is certain; any other edge only
                // makes its source a candidate for the reasoning step below.
                if (edge.getDepends().isIndependent()) {
                    knowns.add(subj);
                } else {
                    unknowns.add(subj);
                }
            }
        }

        if (!unknowns.isEmpty()) {
            // The class built for the unknowns uses the original litValue, not its canonical form.
            final ClassExpression c = Types.normalize(r.value(litValue));

            binaryInstanceRetrieval(c, unknowns, knowns);
        }

        return knowns;
    }

    /**
     * Returns the named types of ind, either all of them or only the direct ones.
     */
    private Iterable<NamedClass> queryTypes(final Individual ind, final boolean direct) {
        // Realization is used when direct types are asked for, when classification is already
        // done, or when eager classification is on; otherwise each class is tested on its own so
        // no classification is triggered.
        if (direct || kb.isPerformed(ReasoningTask.CLASSIFICATION)
            || kb.getOptions().is(PelletReasoningOptions.EAGER_CLASSIFY)) {
            kb.perform(ReasoningTask.REALIZATION);

            // The realized hierarchy yields groups of equivalent classes, which concat flattens.
            return Iterables.concat(RealizerUtils.getTypes(kb.getClassHierarchy(), ind, direct));
        } else {
            final Set<NamedClass> types = Sets.newHashSet();

            for (final NamedClass cls : kb.getClasses()) {
                // This fallback makes one ask call per named class, so its cost grows with the
                // number of classes.
                if (kb.ask(ind.type(cls))) {
                    types.add(cls);
                }
            }

            return types;
        }
    }

    /**
     * Returns every individual that is an instance of c.
     */
    private Collection<Individual> queryInstances(final ClassExpression c) {
        // After realization, instances of a named class are read from the hierarchy without
        // further reasoning; any other case tests all individuals through retrieve.
        if (c.isNamed() && kb.isPerformed(ReasoningTask.REALIZATION)) {
            final Hierarchy<NamedClass> hierarchy = kb.getClassHierarchy();

            return RealizerUtils.getAllInstances(hierarchy, (NamedClass)c);
        }

        return retrieve(c, kb.getIndividuals());
    }


    /**
     * Returns instances of c; named classes use the realized hierarchy's direct instances, while
     * anonymous expressions are narrowed from super nodes and then checked by retrieve.
     */
    private Iterable<? extends Term> queryDirectInstances(final ClassExpression c) {
        // Realization is needed both for the named lookup and for the per-node instance sets read
        // below.
        kb.perform(ReasoningTask.REALIZATION);

        final Hierarchy<NamedClass> hierarchy = kb.getClassHierarchy();

        if (c.isNamed()) {
            return RealizerUtils.getDirectInstances(hierarchy, (NamedClass)c);
        }

        final Classifier classifier = kb.getClassifier();

        // We know that the instances of a class is the intersection of the instances
        // of the corresponding nodes in the class hierarchy, thus, we can start with
        // the nodes and successively remove individuals.
        final Set<Individual> candidates = Sets.newHashSet();

        // Classifying c places it in the hierarchy, and every instance of c must be an instance of
        // each of its super nodes.
        final Iterable<HierarchyNode<NamedClass>> sups = classifier.classify(c).getSupers();
        for (final HierarchyNode<NamedClass> sup : sups) {
            final Set<Individual> inds = sup.getData(Realizer.INSTANCES);

            // A super node with no instance data is skipped, not treated as an empty set; while
            // candidates is empty the next set seeds it, and each later set narrows it.
            if (inds != null) {
                if (candidates.isEmpty()) {
                    candidates.addAll(inds);
                } else {
                    candidates.retainAll(inds);
                    if (candidates.isEmpty()) {
                        // Once the intersection is empty no individual can be an instance, so the
                        // search ends without any retrieve call.
                        return candidates;
                    }
                }
            }
        }

        // Candidates are only a superset, so retrieve still confirms each one against c.
        return retrieve(c, candidates);
    }

    /**
     * Returns those of the given individuals that are instances of cls, using cheap tests before
     * full reasoning.
     */
    private Collection<Individual> retrieve(final ClassExpression cls, final Collection<Individual> individuals) {
        kb.ensureConsistency();

        // Normalization brings the expression into the form used by the satisfiability and type
        // checks below.
        final ClassExpression c = Types.normalize(cls);

        final List<Individual> knowns = Lists.newArrayList();

        // If not c is unsatisfiable then c is equivalent to Thing, so every given individual is an
        // instance with no per-individual check; if c itself is unsatisfiable, neither branch runs
        // and the result is empty.
        if (!kb.isSatisfiable(TermFactory.not(c))) {
            knowns.addAll(individuals);
        } else if (kb.isSatisfiable(c)) {
            Set<NamedClass> subs = Collections.emptySet();

            // Named subclasses of a classified class are handed to isKnownType, where they can
            // settle an individual's membership without reasoning.
            if (cls.isNamed() && kb.isPerformed(ReasoningTask.CLASSIFICATION)) {
                final Hierarchy<NamedClass> hierarchy = kb.getClassHierarchy();

                if (hierarchy.contains((NamedClass)c)) {
                    // The nested groups of subclasses are flattened into one set.
                    subs = Sets.newHashSet(Iterables.concat(hierarchy.getSubs((NamedClass)c)));
                }
            }

            final List<Individual> unknowns = Lists.newArrayList();

            for (final Individual x : individuals) {

                // isKnownType is three-valued: true makes x known, a known false drops x, and an
                // unknown answer defers x to the consistency checks.
                final Bool isType = kb.getABox().isKnownType(x, c, subs);

                if (isType.isTrue()) {
                    knowns.add(x);
                } else if (!isType.isKnown()) {
                    unknowns.add(x);
                }
            }

            if (!unknowns.isEmpty()) {
                binaryInstanceRetrieval(c, unknowns, knowns);
            }
        }

        return knowns;
    }

    /**
     * Retrieves the list of individuals that are of type c. Retrieved individuals are added to the list "results".
     */
    public void binaryInstanceRetrieval(final ClassExpression c, final Collection<Individual> candidates, final Collection<Individual> results) {
        // x is an instance of c exactly when asserting that x is of type not c makes the ABox
        // inconsistent, so each candidate becomes such an assertion.
        final ClassExpression notC = TermFactory.not(c);

        final List<TypeAssertion> assertions = Lists.newArrayListWithCapacity(candidates.size());
        for (final Individual ind : candidates) {
            assertions.add(ind.type(notC));
        }

        binaryInstanceRetrieval(assertions, results);
    }
    
    /**
     * Retrieves the list of individuals that are of type c. Retrieved individuals are added to the list "results".
     */
    public void binaryInstanceRetrieval(final List<TypeAssertion> candidates, final Collection<Individual> results) {
        // Partitions the assertion list for partitionInstanceRetrieval; every individual proven to
        // be an instance is appended to results, and an empty list does nothing.
        int n = candidates.size();
        
        if (n > 0) {
            final List<TypeAssertion> partition1;
            final List<TypeAssertion> partition2;
            
            // A single assertion cannot be split, so it goes alone into the first partition with
            // an empty second partition.
            if (n == 1) {
                partition1 = candidates;
                partition2 = ImmutableList.of();
            }
            else {
                // The halves are subList views of candidates, for example n = 5 gives split = 2,
                // partitions of sizes 2 and 3; candidates must not change structurally while the
                // recursion runs.
                int split = n / 2;
                
                partition1 = candidates.subList(0, split);
                partition2 = candidates.subList(split, n);
            }
            
            partitionInstanceRetrieval( partition1, partition2, results );
        }
    }
    
    /**
     * Retrieves the list of individuals that are of type c. Retrieved individuals are added to the list "results".
     */
    private void partitionInstanceRetrieval(final List<TypeAssertion> partition1, final List<TypeAssertion> partition2, final Collection<Individual> results) {
        // One assertion on its own: inconsistency proves its individual is an instance; the second
        // partition is then processed, and if it is empty the recursion stops at once.
        if (partition1.size() == 1) {
            if (!kb.getABox().isConsistent(partition1)) {
                final TypeAssertion assertion = partition1.get(0);
                results.add(assertion.getIndividual());
            }
            
            binaryInstanceRetrieval(partition2, results);
        }
        else {
            // If all negated assertions of partition1 hold together, there is a model where none
            // of those individuals is in the class, so the whole partition is discarded with one
            // check. For example, with a, b, c, d and only b an instance: {a,b} is inconsistent
            // and {c,d} consistent, then {a} is consistent and {b} inconsistent, so b is found
            // after four checks.
            if (kb.getABox().isConsistent(partition1)) {
                binaryInstanceRetrieval(partition2, results);
            }
            else {
                // When only partition1 is inconsistent, partition2 holds no instances and just
                // partition1 is searched further.
                if (kb.getABox().isConsistent(partition2)) {
                    binaryInstanceRetrieval(partition1, results);
                }
                else {
                    // When both partitions are inconsistent, each may contain instances, so both
                    // are searched.
                    binaryInstanceRetrieval(partition1, results);
                    binaryInstanceRetrieval(partition2, results);
                }
            }
        }
    }

    /**
     * Returns the individuals that are the same as name; name itself is included only when
     * getSames reports it or when the merge branch below adds it.
     */
    private Collection<Individual> querySames(final Individual name) {
        kb.ensureConsistency();

        final ABox abox = kb.getABox();

        IndNode ind = abox.getIndividual(name);

        if (ind == null) {
            return Collections.emptySet();
        }

        final Set<Individual> knowns = Sets.newHashSet();
        final Set<Individual> unknowns = Sets.newHashSet();

        // If the node was merged into another node with a merge that depends on branch choices,
        // only name is certain; passing unknowns twice puts every other member of the merged node
        // into unknowns, and name is removed so it is not asked about itself.
        if (ind.isMerged() && !ind.getMergeDependency(true).isIndependent()) {
            knowns.add(name);
            abox.getSames(ind.getSame(), unknowns, unknowns);
            unknowns.remove(name);
        } else {
            // An independent merge, or none at all, lets the ABox sort members of the same node
            // into knowns and unknowns directly.
            abox.getSames(ind.getSame(), knowns, unknowns);
        }

        for (final Individual other : unknowns) {
            // Each uncertain candidate is confirmed with its own sameAs entailment check.
            if (kb.ask(name.sameAs(other))) {
                knowns.add(other);
            }
        }
        
        return knowns;
    }

    /**
     * Returns the individuals entailed to be different from name, by testing every individual of
     * the kb.
     */
    private Collection<Individual> queryDifferents(final Individual name) {
        kb.ensureConsistency();

        final ABox abox = kb.getABox();

        IndNode ind = abox.getIndividual(name);

        if (ind == null) {
            return Collections.emptySet();
        }

        boolean isIndependent = true;
        // A merge that depends on branch choices makes the cheap ABox answers untrustworthy for
        // this individual, which forces full reasoning below.
        if (ind.isMerged()) {
            isIndependent = ind.getMergeDependency(true).isIndependent();
            ind = ind.getSame();
        }

        // Being different from name means being an instance of the complement of the singleton
        // class containing name.
        final ClassExpression c = TermFactory.not(TermFactory.oneOf(name));
        final Set<Individual> differents = Sets.newHashSet();

        for (final Individual x : kb.getIndividuals()) {
            final Bool isType = abox.isKnownType(x, c);

            // A known cheap answer is trusted only when the merge is independent; a known false is
            // skipped, and every other case makes one ask call.
            if (isIndependent && isType.isKnown()) {
                if (isType.isTrue()) {
                    differents.add(x);
                }
            } else if (kb.ask(x.type(c))) {
                differents.add(x);
            }
        }

        return differents;
    }

    /**
     * Walks the property hierarchy breadth-first from the top and returns the properties disjoint
     * with p.
     */
    private <E extends Property> Iterable<E> queryDisjointProperties(final Hierarchy<E> hierarchy, final E p, final boolean direct) {
        final Role role = kb.getRBox().getDefinedRole(p);
        // Only object and data roles are handled; an undefined or other kind of role gives an
        // empty answer.
        if (role == null || !(role.isObjectRole() || role.isDatatypeRole())) {
            return Collections.emptySet();
        }

        final NodeMarker<E> marker = new NodeMarker<E>();

        // Marking p's own node first means p is never tested for disjointness with itself.
        marker.mark(hierarchy.get(p), Boolean.TRUE, Direction.NONE);

        final Set<HierarchyNode<E>> disjoints = Sets.newHashSet();

        final Deque<HierarchyNode<E>> visit = new ArrayDeque<HierarchyNode<E>>();
        // add and remove make the deque a FIFO queue, so the walk is breadth-first.
        visit.add(hierarchy.getTop());

        while (!visit.isEmpty()) {
            final HierarchyNode<E> node = visit.remove();

            if (marker.isMarked(node)) {
                continue;
            }

            marker.mark(node, Boolean.TRUE, Direction.NONE);

            final E r = node.getElement();

            // A subproperty of a property disjoint with p is also disjoint with p, so the walk
            // never goes below a disjoint node.
            if (kb.ask(disjointProperties(p, r))) {
                disjoints.add(node);

                if (direct) {
                    // In direct mode the node is marked downward so its descendants count as
                    // visited and are skipped even when reached through another parent.
                    marker.mark(node, Boolean.TRUE, Direction.DOWN);
                } else {
                    // In full mode the nodes returned by getSubs of the disjoint property are
                    // added without testing each of them.
                    Iterables.addAll(disjoints, hierarchy.getSubs(r));
                }
            } else {
                // A property not disjoint with p may still have disjoint subproperties, so its
                // child nodes are queued.
                visit.addAll(node.getSubs());
            }
        }

        // Marks are cleared before returning so they do not outlive this call.
        marker.clearMarks();

        return Iterables.concat(disjoints);
    }

    @SuppressWarnings("unchecked")
    private <P extends Property> DisjointProperties<P> disjointProperties(P p1, P p2) {
        if (p1 instanceof ObjectProperty) {
            return (DisjointProperties<P>) (DisjointProperties) TermFactory.disjointProperties((ObjectProperty) p1, (ObjectProperty) p2);
        } else {
            return (DisjointProperties<P>) (DisjointProperties) TermFactory.disjointDataProperties((DataProperty) p1, (DataProperty) p2);
        }
    }

    /**
     * Reads characteristic flags straight from the RBox without reasoning; callers combine flags
     * such as Role.OBJECT with Role.FUNCTIONAL, and anonymous roles are skipped since they have no
     * name to return.
     */
    private Iterable<? extends Property> queryProperties(final int characteristic) {
        final List<Property> result = Lists.newArrayList();

        for (final Role role : kb.getRBox().getRoles()) {
            if (!role.isAnon() && role.hasCharacteristic(characteristic)) {
                result.add(role.getName());
            }
        }

        return result;
    }

    private Iterable<? extends Property> queryInverses(final ObjectProperty p) {
        // The inverses of p are the named properties equivalent to the inverse expression of p.
        return queryEquivalents(p.inverse());
    }

    /**
     * Returns the named classes that are domains of p: asserted named domains plus all their
     * superclasses.
     */
    private Iterable<? extends NamedClass> queryDomains(final Property p) {
        final Role role = kb.getRBox().getDefinedRole(p);

        if (role == null) {
            return Collections.emptyList();
        }

        // A bottom property, or one whose named inverse is bottom, relates no pair, so every class
        // is trivially a domain.
        if (role.isBottom() || (role.hasNamedInverse() && role.getInverse().isBottom())) {
            return kb.getClasses();
        }

        return collectSuperClasses(role.getDomains());
    }

    @SuppressWarnings("unchecked")
    private Iterable<? extends Type> queryObjectRanges(final Property p) {
        final Role role = kb.getRBox().getDefinedRole(p);

        if (role == null) {
            return Collections.emptyList();
        }

        if (role.isBottom() || (role.hasNamedInverse() && role.getInverse().isBottom())) {
            return kb.getClasses();
        }

        return collectSuperClasses((Iterable<? extends ClassExpression>) (Iterable) role.getRanges());
    }

    /**
     * Reports only asserted ranges without reasoning over datatypes.
     */
    private Iterable<? extends Type> queryAssertedRanges(final Property p) {
        final Role role = kb.getRBox().getDefinedRole(p);

        if (role == null) {
            return Collections.emptyList();
        }

        final Set<Type> ranges = role.getRanges();

        // With no asserted range, Datatypes.LITERAL is the only answer; otherwise only named
        // datatypes are returned, so anonymous data ranges and classes are left out.
        return ranges.isEmpty() ? ImmutableSet.of(Datatypes.LITERAL)
                                : Iterables.filter(ranges, NamedDatatype.class);
    }

    /**
     * Only named classes among the values are expanded; anonymous expressions are dropped before
     * the hierarchy is consulted.
     */
    private Iterable<? extends NamedClass> collectSuperClasses(final Iterable<? extends ClassExpression> values) {
        final Iterable<? extends NamedClass> assertedDomains = Iterables.filter(values, NamedClass.class);

        final Hierarchy<NamedClass> hierarchy = kb.getClassHierarchy();

        final Set<NamedClass> domains = Sets.newHashSet();

        for (final ClassExpression assertedDomain : assertedDomains) {
            // A fixed sub with the class variable as sup, and equivalents kept, yields the
            // asserted class, its equivalents and all of its superclasses.
            Iterables.<NamedClass> addAll(domains, querySubsumption(hierarchy, assertedDomain, Vars.CLS, false));
        }

        // If no named class was found, the elements of the top node are used as the answer.
        if (domains.isEmpty()) {
            domains.addAll(hierarchy.getTop().getElements());
        }

        return domains;
    }

    /**
     * Maps each supported atom shape to one routine of the enclosing engine; unsupported shapes,
     * and both-constant or both-variable combinations the routines cannot handle, throw
     * UnsupportedOperationException.
     */
    private class Visitor extends BaseTermVisitor<Iterable<? extends Term>> {
        @Override
        public Iterable<? extends Term> defaultVisit(final Term axiom) {
            throw new UnsupportedOperationException( "Cannot answer query: " + axiom );
        }

        @Override
        public Iterable<? extends Term> visit(final Asymmetric axiom) {
            // Characteristic atoms ignore their argument, since the only possible variable is the
            // property being sought.
            return queryProperties(Role.ASYM);
        }

        @Override
        public Iterable<? extends Term> visit(final DataPropertyRange axiom) {
            final Datatype cls = axiom.getRange();
            final DataProperty p = axiom.getProperty();

            // A variable range asks for the asserted ranges of p; a fixed range lazily filters all
            // data properties with one ask call per property each time the result is iterated.
            if (cls.isVariable()) {
                return queryAssertedRanges(p);
            }

            return Iterables.filter(kb.getDataProperties(), new Predicate<DataProperty>() {
                @Override
                public boolean apply(final DataProperty p) {
                    return kb.ask(p.range(cls));
                }
            });
        }

        @Override
        public Iterable<? extends Term> visit(final DataPropertyAssertion axiom) {
            final Individual subject = axiom.getSubject();
            final DataProperty property = axiom.getProperty();
            final LiteralValue object = axiom.getObject();

            // With a variable property the asserts require subject and object to be constants, and
            // builtin data properties are left out of the answer.
            if (property.isVariable()) {
                assert !subject.isVariable() && !object.isVariable();

                return Iterables.filter(kb.getDataProperties(), new Predicate<DataProperty>() {
                    @Override
                    public boolean apply(final DataProperty prop) {
                        return !DataProperties.isBuiltIn(prop) && kb.ask(subject.fact(prop, object));
                    }
                });
            }

            if (subject.isVariable()) {
                if (object.isVariable()) {
                    throw new UnsupportedOperationException();
                }

                return querySubjects(property, object);
            } else if (object.isVariable()) {
                return queryObjects(property, subject);
            } else {
                throw new UnsupportedOperationException();
            }
        }

        @Override
        public Iterable<? extends Term> visit(final DifferentIndividuals axiom) {
            // The first constant argument is chosen; an atom whose arguments are all variables
            // gets an empty answer.
            final Individual ind = Iterables.find(axiom.getArgs(), Terms.isNotVariable(), null);

            return ind == null ? Collections.<Individual> emptySet() : queryDifferents(ind);
        }

        @Override
        public Iterable<? extends Term> visit(final DisjointClasses axiom) {
            // A class disjoint with itself must be empty, so an all-variable atom returns the
            // unsatisfiable classes.
            final ClassExpression cls = Iterables.find(axiom, Terms.isNotVariable(), null);

            return cls == null ? queryUnsatisfiableClasses() : queryDisjointClasses(cls);
        }

        @Override
        public Iterable<? extends Term> visit(final TypeAssertion axiom) {
            final Individual ind = axiom.getIndividual();
            final ClassExpression c = axiom.getType();

            // A variable individual returns instances of the fixed class, and a variable class
            // returns all types of the fixed individual.
            if (ind.isVariable()) {
                if (c.isVariable()) {
                    throw new UnsupportedOperationException();
                }

                return queryInstances(axiom.getType());
            } else if (c.isVariable()) {
                return queryTypes(ind, false);
            } else {
                throw new UnsupportedOperationException();
            }
        }

        @Override
        public Iterable<? extends Term> visit(final DirectTypeAssertion axiom) {
            final Individual ind = axiom.getIndividual();
            final ClassExpression c = axiom.getType();

            // Direct variant of the type atom: direct instances or only the direct types.
            if (ind.isVariable()) {
                if (c.isVariable()) {
                    throw new UnsupportedOperationException();
                }

                return queryDirectInstances(axiom.getType());
            } else if (c.isVariable()) {
                return queryTypes(ind, true);
            } else {
                throw new UnsupportedOperationException();
            }
        }

        @Override
        public Iterable<? extends Term> visit(final ObjectInverseFunctional axiom) {
            return queryProperties(Role.OBJECT | Role.INV_FUNCTIONAL);
        }

        @Override
        public Iterable<? extends Term> visit(final ObjectFunctional axiom) {
            return queryProperties(Role.OBJECT | Role.FUNCTIONAL);
        }

        @Override
        public Iterable<? extends Term> visit(final Irreflexive axiom) {
            return queryProperties(Role.IRREFLEXIVE);
        }

        @Override
        public Iterable<? extends Term> visit(final ObjectPropertyRange axiom) {
            final ClassExpression cls = axiom.getRange();
            final ObjectProperty p = axiom.getProperty();

            // Variable range gives the object ranges of p; a fixed range lazily filters object
            // properties with one ask call each.
            if (cls.isVariable()) {
                return queryObjectRanges(p);
            }

            return Iterables.filter(kb.getObjectProperties(), new Predicate<ObjectProperty>() {
                @Override
                public boolean apply(final ObjectProperty p) {
                    return kb.ask(p.range(cls));
                }
            });
        }

        @Override
        public Iterable<? extends Term> visit(final ObjectPropertyAssertion axiom) {
            final Individual subject = axiom.getSubject();
            final ObjectProperty property = axiom.getProperty();
            final Individual object = axiom.getObject();

            // With a variable property, subject and object must be constants, and builtin object
            // properties are excluded.
            if (property.isVariable()) {
                assert !subject.isVariable() && !object.isVariable();

                return Iterables.filter(kb.getObjectProperties(), new Predicate<ObjectProperty>() {
                    @Override
                    public boolean apply(final ObjectProperty prop) {
                        return !ObjectProperties.isBuiltIn(prop) && kb.ask(subject.fact(prop, object));
                    }
                });
            }

            // The same variable as subject and object asks for individuals related to themselves,
            // which are the instances of the self restriction on the property.
            if (subject.isVariable()) {
                if (object.isVariable()) {
                    assert subject.equals(object);

                    return queryInstances(property.self());
                } else {
                    // A fixed object with a variable subject is answered as the values of the
                    // inverse property starting from that object.
                    return queryObjects(property.inverse(), object);
                }
            } else if (object.isVariable()) {
                return queryObjects(property, subject);
            } else {
                throw new UnsupportedOperationException();
            }
        }

        @Override
        public Iterable<? extends Term> visit(final Reflexive axiom) {
            return queryProperties(Role.REFLEXIVE);
        }

        @Override
        public Iterable<? extends Term> visit(final SameIndividual axiom) {
            final Individual ind = Iterables.find(axiom.getArgs(), Terms.isNotVariable(), null);

            // Every individual is the same as itself, so an all-variable atom returns all
            // individuals.
            return ind == null ? kb.getIndividuals() : querySames(ind);
        }

        @Override
        public Iterable<? extends Term> visit(final EquivalentClasses axiom) {
            final ClassExpression cls = Iterables.find(axiom, Terms.isNotVariable(), null);

            // Every class is equivalent to itself, so an all-variable atom returns all classes.
            return cls == null ? kb.getClasses() : queryEquivalents(cls);
        }

        @Override
        public Iterable<? extends Term> visit(final SubClassOf axiom) {
            // Before classification, subclasses of Nothing are found through the satisfiability
            // filter instead of forcing the hierarchy to be built.
            if (axiom.getSub().isVariable() && axiom.getSuper().equals(Classes.NOTHING) && !kb.isPerformed(ReasoningTask.CLASSIFICATION)) {
                return queryUnsatisfiableClasses();
            }

            return querySubsumption(kb.getClassHierarchy(),
                                    axiom.getSub(),
                                    axiom.getSuper(),
                                    false);
        }

        @Override
        public Iterable<? extends Term> visit(final DirectSubClassOf axiom) {
            return queryDirectSubsumption(kb.getClassHierarchy(),
                                          axiom.getSub(),
                                          axiom.getSuper());
        }

        @Override
        public Iterable<? extends Term> visit(final StrictSubClassOf axiom) {
            return querySubsumption(kb.getClassHierarchy(),
                                    axiom.getSub(),
                                    axiom.getSuper(),
                                    true);
        }

        @Override
        public Iterable<? extends Term> visit(final SubDataPropertyOf axiom) {
            return querySubsumption(kb.getDataPropertyHiearchy(),
                                    axiom.getSub(),
                                    axiom.getSuper(),
                                    false);
        }

        @Override
        public Iterable<? extends Term> visit(final DirectSubDataPropertyOf axiom) {
            return queryDirectSubsumption(kb.getDataPropertyHiearchy(),
                                          axiom.getSub(),
                                          axiom.getSuper());
        }

        @Override
        public Iterable<? extends Term> visit(final StrictSubDataPropertyOf axiom) {
            return querySubsumption(kb.getDataPropertyHiearchy(),
                                    axiom.getSub(),
                                    axiom.getSuper(),
                                    true);
        }
        
        /**
         * Property chain atoms are sent to defaultVisit and so are always rejected.
         */
        @Override
        public Iterable<? extends Term> visit(final SubObjectPropertyChain axiom) {
            // Property chain queries are not supported
            return defaultVisit(axiom);
        }        

        @Override
        public Iterable<? extends Term> visit(final SubObjectPropertyOf axiom) {
            return querySubsumption(kb.getObjectPropertyHiearchy(),
                                    axiom.getSub(),
                                    axiom.getSuper(),
                                    false);
        }

        @Override
        public Iterable<? extends Term> visit(final DirectSubObjectPropertyOf axiom) {
            return queryDirectSubsumption(kb.getObjectPropertyHiearchy(),
                                          axiom.getSub(),
                                          axiom.getSuper());
        }

        @Override
        public Iterable<? extends Term> visit(final StrictSubObjectPropertyOf axiom) {
            return querySubsumption(kb.getObjectPropertyHiearchy(),
                                    axiom.getSub(),
                                    axiom.getSuper(),
                                    true);
        }

        @Override
        public Iterable<? extends Term> visit(final Symmetric axiom) {
            return queryProperties(Role.SYM);
        }

        @Override
        public Iterable<? extends Term> visit(final Transitive axiom) {
            return queryProperties(Role.TRANSITIVE);
        }

        @Override
        public Iterable<? extends Term> visit(final InverseProperties axiom) {
            final ObjectProperty p1 = axiom.getProperty();
            final ObjectProperty p2 = axiom.getInverseProperty();

            // A property is its own inverse exactly when it is symmetric, so two variables return
            // the symmetric properties; otherwise the inverses of whichever side is fixed are
            // returned.
            if (p1.isVariable()) {
                if (p2.isVariable()) {
                    return queryProperties(Role.SYM);
                } else {
                    return queryInverses(p2);
                }
            } else {
                return queryInverses(p1);
            }
        }

        @Override
        public Iterable<? extends Term> visit(final DataPropertyDomain axiom) {
            // Variable domain gives the domains of p; a fixed domain lazily filters data
            // properties with one ask call each.
            final ClassExpression cls = axiom.getDomain();
            final DataProperty p = axiom.getProperty();

            if (cls.isVariable()) {
                return queryDomains(p);
            }

            return Iterables.filter(kb.getDataProperties(), new Predicate<DataProperty>() {
                @Override
                public boolean apply(final DataProperty p) {
                    return kb.ask(p.domain(cls));
                }
            });
        }

        @Override
        public Iterable<? extends Term> visit(final DisjointDataProperties axiom) {
            final DataProperty p = Iterables.find(axiom, Terms.isNotVariable(), null);

            // Only empty properties are disjoint with the top property, and a property disjoint
            // with itself must be empty, so both cases return the bottom node's elements.
            if (p == null || p.equals(DataProperties.TOP) ) {
                return kb.getDataPropertyHiearchy().getBottom().getElements();
            } else if (p.equals(DataProperties.BOTTOM)) {
                // The bottom data property is disjoint with every data property, so all of them
                // are returned.
                return kb.getDataProperties();
            }
            else if (p.isNamed()) {
                // Only named properties reach the hierarchy walk; any other expression is
                // rejected.
                return queryDisjointProperties(kb.getDataPropertyHiearchy(), (NamedDataProperty)p, false);
            }
            else {
                throw new UnsupportedOperationException();
            }
        }

        @Override
        public Iterable<? extends Term> visit(final DisjointObjectProperties axiom) {
            final ObjectProperty p = Iterables.find(axiom, Terms.isNotVariable(), null);

            // Same case analysis as for data properties, applied to the object property hierarchy.
            if (p == null || p.equals(ObjectProperties.TOP)) {
                return kb.getObjectPropertyHiearchy().getBottom().getElements();
            } else if (p.equals(ObjectProperties.BOTTOM)) {
                return kb.getObjectProperties();
            }
            else if (p.isNamed()) {
                return queryDisjointProperties(kb.getObjectPropertyHiearchy(), (NamedObjectProperty)p, false);
            }
            else {
                // An anonymous object property expression, such as an inverse, is rejected.
                throw new UnsupportedOperationException();
            }            
        }

        @Override
        public Iterable<? extends Term> visit(final EquivalentDataProperties axiom) {
            final DataProperty prop = Iterables.find(axiom.getArgs(), Terms.isNotVariable(), null);

            // With all arguments variable every data property qualifies, since each is equivalent
            // to itself.
            return prop == null ? kb.getDataProperties() : queryEquivalents(prop);
        }

        @Override
        public Iterable<? extends Term> visit(final EquivalentObjectProperties axiom) {
            final ObjectProperty prop = Iterables.find(axiom.getArgs(), Terms.isNotVariable(), null);

            // With all arguments variable every object property qualifies, since each is
            // equivalent to itself.
            return prop == null ? kb.getObjectProperties() : queryEquivalents(prop);
        }

        @Override
        public Iterable<? extends Term> visit(final DataFunctional axiom) {
            // Data functional and data inverse-functional atoms combine the data kind flag with
            // the characteristic flag.
            return queryProperties(Role.DATA | Role.FUNCTIONAL);
        }

        @Override
        public Iterable<? extends Term> visit(final DataInverseFunctional axiom) {
            return queryProperties(Role.DATA | Role.INV_FUNCTIONAL);
        }

        @Override
        public Iterable<? extends Term> visit(final ObjectPropertyDomain axiom) {
            final ClassExpression cls = axiom.getDomain();
            final ObjectProperty p = axiom.getProperty();

            // Variable domain gives the domains of p; a fixed domain lazily filters object
            // properties with one ask call each.
            if (cls.isVariable()) {
                return queryDomains(p);
            }

            return Iterables.filter(kb.getObjectProperties(), new Predicate<ObjectProperty>() {
                @Override
                public boolean apply(final ObjectProperty p) {
                    return kb.ask(p.domain(cls));
                }
            });
        }

        @Override
        public Iterable<? extends Term> visit(final Declaration declaration) {
            NamedEntity e = declaration.getEntity();
           
            // The declared entity's runtime type selects which collection of the kb is returned;
            // the checks run in order, so the class test comes first.
            if( e instanceof ClassExpression ) {
                return kb.getClasses();
            }
            else if( e instanceof AnnotationProperty ) {
                return kb.getAnnotationProperties();
            }
            else if( e instanceof ObjectProperty ) {
                return kb.getObjectProperties();
            }
            else if( e instanceof DataProperty ) {
                return kb.getDataProperties();
            }
            else if( e instanceof Individual ) {
                return kb.getIndividuals();
            }
            else {
                // Any other entity kind, datatypes included, gives an empty answer.
                return ImmutableSet.of();
            }
        }

        @Override
        public Iterable<? extends Term> visit(final EntityAnnotation annotation) {
            // Scans every axiom of the kb, keeps the entity annotations whose constant positions
            // match the query, and collects the variable position; when several positions are
            // variables, subject wins over property and property over object.
            final ImmutableSet.Builder<Entity> aResult = ImmutableSet.builder();

            kb.getAxioms().stream()
                         .filter(theAxiom -> theAxiom instanceof EntityAnnotation)
                         .map(theAxiom -> (EntityAnnotation)theAxiom)
                         .filter(theAxiom -> (annotation.getSubject().isVariable()
                                              || theAxiom.getSubject().equals(annotation.getSubject()))
                                             && (annotation.getProperty().isVariable()
                                                 || theAxiom.getProperty().equals(annotation.getProperty()))
                                             && (annotation.getObject().isVariable()
                                                 || theAxiom.getObject().equals(annotation.getObject())))
                         .map(theAxiom -> annotation.getSubject().isVariable()
                                          ? theAxiom.getSubject()
                                          : annotation.getProperty().isVariable()
                                            ? theAxiom.getProperty()
                                            : theAxiom.getObject())
                         .forEach(aResult::add);

            // The builder drops duplicates, so each matching term appears once.
            return aResult.build();
        }

        @Override
        public Iterable<? extends Term> visit(final AnnotationPropertyDomain axiom) {
            // Only a variable domain is answered, through the same domain lookup as for other
            // properties; a fixed domain is rejected.
            if (axiom.getDomain().isVariable()) {
                return queryDomains(axiom.getProperty());
            }

            return defaultVisit(axiom);
        }

        @Override
        public Iterable<? extends Term> visit(final AnnotationPropertyRange axiom) {
            if (axiom.getRange().isVariable()) {
                // Only a variable range is answered, from the asserted ranges; a fixed range is
                // rejected.
                return queryAssertedRanges(axiom.getProperty());
            }

            return defaultVisit(axiom);
        }
    }
}

package com.selrobex.drasator.reasoning;

import com.clarkparsia.pellet.api.io.OntologyReaderOptions;
import com.clarkparsia.pellet.api.io.OntologyWriterOptions;
import com.clarkparsia.pellet.api.kb.PelletReasoningOptions;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.entity.Value;
import com.clarkparsia.pellet.rdf.RDFAxiomReaders;
import com.clarkparsia.pellet.rdf.RDFAxiomWriter;
import com.clarkparsia.pellet.rdf.RDFAxiomWriters;
import com.clarkparsia.pellet.stark.StarkGraphInput;
import com.clarkparsia.pellet.stark.StarkRDFFactory;
import com.clarkparsia.pellet.stark.StarkRDFOutputs;
import com.clarkparsia.pellet.util.progress.SilentProgressMonitor;
import com.selrobex.common.base.Options;
import com.drasator.stark.Axioms;
import com.drasator.stark.BNode;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.OWL;
import com.drasator.stark.Statement;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.RDFS;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Iterators;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Converts between Stark statements and values and Pellet axioms and values. The class has no
 * instances.
 */
public final class ReasoningUtils {

    private ReasoningUtils() {
        throw new AssertionError();
    }

    /**
     * The factory to use when building Drasator graphs.
     */
    private static final StarkRDFFactory FACTORY = StarkRDFFactory.INSTANCE;

    /**
     * Set of RDF/OWL/RDFS vocabulary IRIs which are used for declaring concepts.
     */
    private static final Set<IRI> SYNTAX_TYPES = Sets.newHashSet(OWL.CLASS,
                                                                 OWL.OBJECTPROPERTY,
                                                                 OWL.DATATYPEPROPERTY,
                                                                 OWL.THING,
                                                                 OWL.NAMED_INDIVIDUAL,
                                                                 RDFS.DATATYPE);

    /**
     * Converts a Stark value into a value in Pellet.
     * 
     * @param theValue
     *            the Stark value.
     * @return the converted value in Pellet.
     */
    public static Value convertToValue(com.drasator.stark.Value theValue) {
        // IRIs become named individuals and blank nodes become anonymous individuals. Anything
        // else is cast to Literal, so other value kinds throw ClassCastException, and null fails
        // at label().
        if (theValue instanceof IRI) {
            return TermFactory.namedIndividual(theValue.toString());
        }
        else if (theValue instanceof BNode) {
            return TermFactory.anonymousIndividual(theValue.toString());
        }
        else {
            Literal aLiteral = (Literal) theValue;
            String aLabel = aLiteral.label();
            if (Literal.isLanguageLiteral(aLiteral)) {
                // A language literal always carries a tag, so get() is called without a check.
                return TermFactory.literal(aLabel, aLiteral.lang().get());
            }
            else {
                IRI aDatatype = aLiteral.datatypeIRI();
                // The datatype is compared by reference with Datatype.STRING. Only xsd:string
                // literals become untyped Pellet literals; every other datatype keeps its IRI.
                if (aLiteral.datatype() != Datatype.STRING) {
                    return TermFactory.literal(aLabel, TermFactory.namedDatatype(aDatatype.toString()));
                }
                else {
                    return TermFactory.literal(aLabel);
                }
            }
        }
    }

    /**
     * Converts Stark RDF statements in to Pellet axioms.
     * 
     * @param stmts
     *            the Stark statements.
     * @return the converted axioms in Pellet.
     */
    public static Set<Axiom> convertToAxioms(Statement... stmts) {
        // This goes through the Iterator overload, which copies the statements into a HashSet, so
        // duplicates collapse.
        return convertToAxioms(Iterators.forArray(stmts));
    }

    /**
     * Converts Stark RDF statements in to Pellet axioms.
     * 
     * @param stmts
     *            the Stark statements.
     * @return the converted axioms in Pellet.
     */
    public static Set<Axiom> convertToAxioms(Iterable<Statement> stmts) {
        return convertToAxioms(stmts, OntologyReaderOptions.Scope.ALL);
    }

    /**
     * Converts Stark RDF statements in to Pellet axioms.
     * 
     * @param stmts
     *            the Stark statements.
     * @param scope
     *            the scope in which the statements should be processed.
     * @return the converted axioms in Pellet.
     */
    public static Set<Axiom> convertToAxioms(Iterable<Statement> stmts, OntologyReaderOptions.Scope scope) {
        // The silent monitor keeps the conversion from reporting progress.
        Options options = Options.of(OntologyReaderOptions.SCOPE, 
                                     scope,
                                     PelletReasoningOptions.PROGRESS_MONITOR,
                                     new SilentProgressMonitor());
        /*
         * Use the given set directly if it is one, otherwise copy the statements into a new set.
         */
        Set<Statement> aGraph = (stmts instanceof Set<?>) ? ((Set<Statement>) stmts) : Sets.newHashSet(stmts);
        // A Set argument is read directly without a copy. Any other Iterable was copied into a
        // HashSet first, dropping duplicate statements.
        return RDFAxiomReaders.read(new StarkGraphInput(FACTORY, aGraph), options);
    }

    /**
     * Converts Stark RDF statements in to Pellet axioms.
     * 
     * @param stmts
     *            the Stark statements.
     * @return the converted axioms in Pellet.
     */
    public static Set<Axiom> convertToAxioms(Iterator<Statement> stmts) {
        // This consumes the iterator fully. The copy is a Set, so the Iterable overload uses it as
        // is.
        return convertToAxioms(Sets.newHashSet(stmts));
    }

    /**
     * Converts the Stark axiom to a Pellet axiom.
     * 
     * @param theExpression
     *            the Stark axiom.
     * @return the converted axiom.
     */
    public static Axiom convertToAxiom(com.drasator.stark.Axiom theExpression) {
        // getOnlyElement throws if the statements yield no axiom or more than one, so the Stark
        // axiom must map to exactly one Pellet axiom.
        return Iterables.getOnlyElement(convertToAxioms(theExpression.iterator()));
    }

    /**
     * Converts a set of Pellet axiom into statements.
     * 
     * @param axioms
     *            the Pellet axioms.
     * @return the converted statements.
     */
    public static Set<Statement> convertToStatements(Axiom... axioms) {
        return convertToStatements(Arrays.asList(axioms));
    }

    /**
     * Converts a set of Pellet axiom into statements.
     * 
     * @param axioms
     *            the Pellet axioms.
     * @return the converted statements.
     */
    public static Set<Statement> convertToStatements(Iterator<Axiom> axioms) {
        // The lambda returns the same iterator on every call, so this Iterable can be walked only
        // once.
        return convertToStatements(() -> axioms);
    }

    /**
     * Converts a set of Pellet axiom into statements.
     * 
     * @param axioms
     *            the Pellet axioms.
     * @return the converted statements.
     */
    public static Set<Statement> convertToStatements(Iterable<Axiom> axioms) {
        RDFAxiomWriter writer = createStmtWriter();
        return convertToStatements(writer, axioms);
    }

    /**
     * Output goes into a HashSet, so statements shared by several axioms appear once.
     */
    private static Set<Statement> convertToStatements(RDFAxiomWriter writer, Iterable<Axiom> axioms) {
        Set<Statement> aStmts = Sets.newHashSet();
        writer.write(axioms, StarkRDFOutputs.forCollection(aStmts, FACTORY));
        return aStmts;
    }

    /**
     * Creates an axiom writer that writes the asserted declarations.
     * 
     * @return axiom writer that writes the asserted declarations.
     */
    private static RDFAxiomWriter createStmtWriter() {
        // WRITE_ASSERTED makes the writer emit the declarations that were asserted.
        Options options = Options.of(OntologyWriterOptions.DECLARATION_HANDLING,
                                     OntologyWriterOptions.DeclarationHandling.WRITE_ASSERTED,
                                     PelletReasoningOptions.PROGRESS_MONITOR,
                                     new SilentProgressMonitor());
        return RDFAxiomWriters.create(options);
    }

    /**
     * Converts the Pellet axiom to a Stark axiom.
     * 
     * @param theAxiom
     *            the Pellet axiom.
     * @return the converted axiom.
     */
    public static com.drasator.stark.Axiom convertToExpression(Axiom theAxiom) {
        Set<Statement> aGraph = convertToStatements(theAxiom);
        return Axioms.fromStatements(aGraph);
    }

    /**
     * Converts Pellet axioms to a set of Stark axioms.
     * 
     * @param axioms
     *            the Pellet axioms.
     * @return the converted Stark axioms.
     */
    public static Set<com.drasator.stark.Axiom> convertToExpressions(Iterable<Axiom> axioms) {
        // A single writer serves all the axioms. Each axiom is written on its own, so each Stark
        // axiom holds only its own statements rather than a merged graph.
        RDFAxiomWriter aWriter = createStmtWriter();
        Set<com.drasator.stark.Axiom> aExpr = Sets.newHashSet();
        for (Axiom aAxiom : axioms) {
            Set<Statement> aGraph = convertToStatements(aWriter, Collections.singleton(aAxiom));
            aExpr.add(Axioms.fromStatements(aGraph));
        }
        return aExpr;
    }

    /**
     * Converts Stark RDF statemens into Stark axioms.
     * 
     * @param theStatements
     *            the Stark RDF statements.
     * @return the corresponding Stark axioms.
     */
    public static Set<com.drasator.stark.Axiom> convertToExpressions(Set<Statement> theStatements) {
        // Round-trips through Pellet axioms using Scope.ALL.
        return convertToExpressions(convertToAxioms(theStatements));
    }

    /**
     * Remove rdf:type statements whose object is one of the {@link #SYNTAX_TYPES}.
     * 
     * @param stmts
     *            the statements to filter.
     * @return the filtered statements.
     */
    public static Iterable<Statement> filterSyntaxTypes(Iterable<Statement> stmts) {
        // The filter is lazy and re-evaluated on each iteration. For example, ":C rdf:type
        // owl:Class" is dropped, while ":a rdf:type :C" and all non-rdf:type statements are kept.
        return Iterables.filter(stmts, (theStmt) -> !theStmt.predicate().equals(RDF.TYPE) || !SYNTAX_TYPES.contains(theStmt.object()));
    }
}

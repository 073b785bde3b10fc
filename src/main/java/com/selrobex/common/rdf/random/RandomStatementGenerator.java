/*
 * Produces an endless stream of random quad statements, drawing every subject, predicate, object
 * and graph from one RandomValueGenerator. Each subject is reused for a fixed run of statements.
 * When classes are enabled, the first statement of each run is an rdf:type statement whose class
 * comes from a fixed pool, and the later ones pick predicates from a fixed or fresh property set.
 * next() must call generateSubject first, because the type and graph steps read the run counter it
 * updates. Graphs change every few subjects, or stay null while that count is zero.
 */
package com.selrobex.common.rdf.random;

import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFWriter;
import com.drasator.stark.io.RDFWriters;
import com.drasator.stark.vocabs.RDF;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.UnmodifiableIterator;

/**
 * <p>Generator of random statements.
 * The generator will create statements belonging to random sets of resources and properties,
 * with value distributions defined by {@code RandomValueGenerator}.
 * </p>
 */
public class RandomStatementGenerator extends UnmodifiableIterator<Statement> {

    private final RandomValueGenerator mValueGenerator;

    private int mNumberOfDistinctProperties = 100;

    private IRI[] mPredicates;

    private int mNumberOfDistinctClasses = 100;

    private IRI[] mClasses;

    private int mNumberOfStatementsPerSubject = 10;

    /**
     * Statements left for the current subject; starting at 0 makes the first next() pick a new
     * subject.
     */
    private int mCurrentSubjectRemaining = 0;

    private Resource mCurrentSubject;

    private int mNumberOfSubjectsPerGraph = 0;

    private int mCurrentGraphRemaining = 0;

    private IRI mCurrentGraph;

    public RandomStatementGenerator() {
        this(new RandomValueGenerator());
    }

    public RandomStatementGenerator(final RandomValueGenerator theRandomValueGenerator) {
        mValueGenerator = theRandomValueGenerator;
    }

    public boolean hasNext() {
        return true;
    }

    private Resource generateSubject() {
        // Pre-decrement with 10 per subject: the first call resets to 10, calls two to ten see 9
        // down to 1, and the eleventh sees 0 and resets again. So each subject gets exactly 10
        // statements, and the reset value marks the first one.
        if (--mCurrentSubjectRemaining <= 0) {
            mCurrentSubjectRemaining = mNumberOfStatementsPerSubject;
            mCurrentSubject = mValueGenerator.nextResource();
        }
        return mCurrentSubject;
    }

    private IRI[] generateURIs(int theCount) {
        IRI[] aURIs = new IRI[theCount];
        for (int i = 0; i < theCount;i++) {
            aURIs[i] = mValueGenerator.nextURI();
        }
        return aURIs;
    }
    
    private IRI chooseURI(IRI[] theURIs) {
        int aIndex = mValueGenerator.nextInt(theURIs.length);
        return theURIs[aIndex];
    }
    
    private IRI generatePredicate() {
        if (isType()) { // predicate == RDF:TYPE
           return RDF.TYPE;
        }
        // Zero disables the pool, so each call yields a new predicate IRI.
        if (mNumberOfDistinctProperties == 0) { // just create new URI
            return mValueGenerator.nextURI();
        }
        // The pool is built once, on first need, from the count at that moment.
        if (mPredicates == null) {
            mPredicates = generateURIs(mNumberOfDistinctProperties);
        }
        return chooseURI(mPredicates);
    }

    private Value generateValue() {
        // Uses the same first-statement test as generatePredicate, so an rdf:type predicate is
        // always paired with a class object.
        return isType() ? generateType() : mValueGenerator.next();
    }

    private IRI generateType() {
        if (mClasses == null) {
            mClasses = generateURIs(mNumberOfDistinctClasses);
        }
        return chooseURI(mClasses);
    }

    private IRI generateGraph() {
        if (mNumberOfSubjectsPerGraph > 0) {
            // Counts subjects, not statements: the counter drops once per subject run and a new
            // graph IRI is drawn when it reaches 0. For example, with 2 the graph changes every
            // second subject.
            if (isFirstStatement()) {
                mCurrentGraphRemaining--;
            }
            if (mCurrentGraphRemaining <= 0) {
                mCurrentGraphRemaining = mNumberOfSubjectsPerGraph;
                mCurrentGraph = mValueGenerator.nextURI();
            }
        }
        return mCurrentGraph;
    }

    private boolean isFirstStatement() {
        return mCurrentSubjectRemaining == mNumberOfStatementsPerSubject;
    }

    private boolean isType() {
        // With classes set to 0 no rdf:type statements appear, and a subject's first statement
        // takes an ordinary predicate.
        return mNumberOfDistinctClasses > 0 && isFirstStatement();
    }

    public int getNumberOfDistinctProperties() {
        return mNumberOfDistinctProperties;
    }

    public void setNumberOfDistinctProperties(final int theNumberOfDistinctProperties) {
        mNumberOfDistinctProperties = theNumberOfDistinctProperties;
    }

    public int getNumberOfStatementsPerSubject() {
        return mNumberOfStatementsPerSubject;
    }

    public void setNumberOfStatementsPerSubject(final int theNumberOfStatementsPerSubject) {
        Preconditions.checkArgument(theNumberOfStatementsPerSubject > 0, "Positive number required");
        mNumberOfStatementsPerSubject = theNumberOfStatementsPerSubject;
    }

    public int getNumberOfDistinctClasses() {
        return mNumberOfDistinctClasses;
    }

    public void setNumberOfDistinctClasses(final int theNumberOfDistinctClasses) {
        mNumberOfDistinctClasses = theNumberOfDistinctClasses;
    }

    public int getNumberOfSubjectsPerGraph() {
        return mNumberOfSubjectsPerGraph;
    }

    public void setNumberOfSubjectsPerGraph(final int theNumberOfSubjectsPerGraph) {
        Preconditions.checkArgument(theNumberOfSubjectsPerGraph >= 0, "Non-negative number required");
        this.mNumberOfSubjectsPerGraph = theNumberOfSubjectsPerGraph;
    }

    @Override
    public Statement next() {
        Resource s = generateSubject();
        IRI p = generatePredicate();
        Value o = generateValue();
        IRI g = generateGraph();
        return Values.statement(s, p, o, g);
    }

    public static void main(String[] theArgs) {
        RandomValueGenerator values = new RandomValueGenerator(4);
        RandomStatementGenerator stmts = new RandomStatementGenerator(values);
        // Large enough that all 100 statements below fall into a single graph.
        stmts.setNumberOfSubjectsPerGraph(Integer.MAX_VALUE);

        RDFWriter writer = RDFWriters.to(System.out, RDFFormats.TRIG).get();
        writer.start();
        char prefix = 'a';
        // Binds the prefixes a, b, c and d to the four namespaces so the TriG output can
        // abbreviate IRIs.
        for (String ns : values.getNameSpaces()) {
            writer.namespace(String.valueOf(prefix++), ns);
        }
        for(int i = 0; i < 100; i++) {
            writer.handle(stmts.next());
        }
        writer.end();
    }
}

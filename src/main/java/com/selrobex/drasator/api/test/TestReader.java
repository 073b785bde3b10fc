/*
 * Parses an RDF test-definition file into a TestSuite. Statements are processed in the order the
 * parser emits them. A type-Test statement creates a test from the suite defaults, and later
 * statements about that subject set its fields. Statements about the DEFAULTS subject change the
 * defaults, and INCLUDE statements recursively read another file into a child suite. read then
 * applies validate through suite.test, while readWithDefaults, which includes use, does not
 * validate.
 */
package com.selrobex.drasator.api.test;

import com.selrobex.common.rdf.rio.RDFStreams;
import com.selrobex.drasator.Schemas;
import com.selrobex.drasator.DrasatorException;
import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.impl.BooleanLiteral;
import com.drasator.stark.io.ParserOptions;
import com.drasator.stark.vocabs.RDF;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import shadow.com.google.common.google.common.base.MoreObjects;
import shadow.com.google.common.google.common.base.StandardSystemProperty;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.io.Files;

/**
 * A reader for the RDF-based test-definition format.
 */
public final class TestReader {

    public TestSuite read(final Path file) throws IOException {
        TestSuite suite = readWithDefaults(file, new Test());
        suite.test(this::validate);
        return suite;
    }

    public TestSuite readWithDefaults(Path file, Test defaults) throws IOException {
        String name = Files.getNameWithoutExtension(file.getFileName().toString());
        // A bare file name with no parent directory is resolved against the JVM's working
        // directory.
        Path dir = MoreObjects.firstNonNull(file.getParent(), Paths.get(StandardSystemProperty.USER_DIR.value()));
        TestSuite suite = new TestSuite(name, dir, defaults);
        List<Statement> graph = parse(file);
        read(graph, suite);
        return suite;
    }

    private List<Statement> parse(Path file) {
        try {
            return RDFStreams
                .forFile(file)
                .config(ParserOptions.namespaces(ImmutableList.of(Values.namespace("", "tag:drasator:api:test:"))))
                .parseInto(Lists.newArrayList());
        } catch (Exception e) {
            // Any parse failure is rethrown with the file and the original exception's text in the
            // message.
            throw new DrasatorException("Failed to read " + file + ": " + e);
        }
    }

    private void read(List<Statement> graph, TestSuite suite) throws IOException {
        // Keyed by local name or blank-node id, so two subjects with the same local name in
        // different namespaces count as duplicates.
        Map<String, Test> lookupTable = Maps.newLinkedHashMap();
        Test test = null;
        for (Statement stmt : graph) {
            Resource subj = stmt.subject();
            IRI prop = stmt.predicate();
            Value obj = stmt.object();
            if (prop.equals(TestVocab.INCLUDE)) {
                String include = Value.lex(obj);
                // The include path is resolved against this suite's directory, and the child suite
                // is given this suite's defaults object.
                TestSuite child = readWithDefaults(suite.dir().resolve(include), suite.defaults());
                suite.tests.add(child);
                test = null;
                continue;
            }
            String testName = localName(subj);
            // A defaults statement must come before a test's type statement to affect it, because
            // the test copies the defaults when it is created.
            if (subj.equals(TestVocab.DEFAULTS)) {
                test = suite.defaults();
            } else if (prop.equals(RDF.TYPE) && obj.equals(TestVocab.TEST)) {
                test = new Test(testName, suite.defaults());
                Testable prev = lookupTable.put(testName, test);
                // A second type-Test statement for the same name throws instead of replacing the
                // first test.
                assertCondition(prev == null, "Duplicate test: " + testName);
                suite.tests.add(test);
                continue;
            } else {
                test = lookupTable.get(testName);
                // A property statement that appears before its subject's type-Test statement fails
                // here.
                assertCondition(test != null, "Test not defined: " + localName(subj));
            }
            if (prop.equals(TestVocab.SERVER)) {
                test.setServer(Value.lex(obj));
                continue;
            } else if (prop.equals(TestVocab.DATABASE)) {
                test.setDb(Value.lex(obj));
                continue;
            } else if (prop.equals(TestVocab.REASONING)) {
                Value value = obj;
                // Boolean true selects the "default" schema, false selects Schemas.NULL, and any
                // other literal's lexical form is used as the schema name.
                test.setReasoning(value.equals(BooleanLiteral.TRUE) ? "default" :
                    value.equals(BooleanLiteral.FALSE) ? Schemas.NULL :
                        Value.lex(value));
                continue;
            } else if (prop.equals(TestVocab.WARMUPS)) {
                // The object must be a literal; a resource here throws ClassCastException.
                test.setWarmups(Literal.intValue((Literal) obj));
                continue;
            } else if (prop.equals(TestVocab.RUNS)) {
                test.setRuns(Literal.intValue((Literal) obj));
                continue;
            } else if (prop.equals(TestVocab.QUERY_FILE)) {
                test.setQueryFile(Value.lex(obj));
                continue;
            } else if (prop.equals(TestVocab.QUERY_STRING)) {
                test.setQueryString(Value.lex(obj));
                continue;
            } else if (prop.equals(TestVocab.QUERY_STORED)) {
                test.setQueryStored(Value.lex(obj));
                continue;
            } else if (prop.equals(TestVocab.RESULT_FILE)) {
                test.setResultFile(Value.lex(obj));
                continue;
            } else if (prop.equals(TestVocab.RESULT_COUNT)) {
                test.setResultCount(Literal.intValue((Literal) obj));
                continue;
            } else if (prop.equals(TestVocab.RESULT_ORDERED)) {
                test.setResultOrdered(Literal.booleanValue((Literal) obj));
                continue;
            } else if (prop.equals(TestVocab.EXPECTED_TIME)) {
                test.setExpectedTime(Literal.longValue((Literal) obj));
                continue;
            } else if (prop.equals(TestVocab.FAILURE_THRESHOLD)) {
                test.setFailureThreshold(Literal.intValue((Literal) obj));
                continue;
            } else if (prop.equals(TestVocab.IGNORE)) {
                test.setIgnored(Literal.booleanValue((Literal) obj));
                continue;
            }
            // Unknown predicates only produce a warning on standard error and do not stop reading.
            System.err.println("Ignoring triple: " + stmt);
        }
    }

    private String localName(Resource value) {
        // Any subject that is not an IRI is cast to BNode and named by its id.
        return value instanceof IRI ? ((IRI) value).localName() : ((BNode) value).id();
    }

    private void assertCondition(boolean condition, String msg) {
        if (!condition) {
            throw new TestDefinitionException(msg);
        }
    }

    private void validate(Test test) {
        assertCondition(test.server() != null, "Server not specified for " + test.name());
        assertCondition(test.db() != null, "Database not specified for " + test.name());
        // Exactly one source must be set, which means two nulls. For example, only queryFile set
        // gives 2 nulls and passes, while queryFile plus queryString gives 1 null and fails.
        assertCondition(Stream.of(test.queryFile(), test.queryString(), test.queryStored()).filter(Objects::isNull).count() == 2,
            "Exactly one of [queryFile, queryString, queryStored] should be specified for " + test.name());
        // At least one expectation is required; an expected time alone is enough.
        assertCondition(test.resultFile() != null || test.resultCount() != Test.UNDEFINED || test.expectedTime() != -1L,
            "One of [resultFile, resultCount, expectedTime] should be specified for " + test.name());
        // A result file and a result count cannot both be given, although either may be combined
        // with an expected time.
        assertCondition(test.resultFile() == null || test.resultCount() == Test.UNDEFINED,
            "Only one of [resultFile, resultCount] must be specified for  " + test.name());
    }
}

/*
 * Generates a test suite from a directory tree of query files, then runs it once so expected
 * values can be recorded. createSuite walks directories recursively in sorted order. It makes a
 * nested suite for each subdirectory and a Test for each file whose name matches the glob. Every
 * test starts from a copy of the supplied defaults with server and database taken from the
 * connection configuration. runAndSetParameters hands the create options to a TestRunner, and any
 * failing result aborts generation with a TestDefinitionException.
 */
package com.selrobex.drasator.api.test;

import com.selrobex.common.util.AlphaNumericComparator;
import com.selrobex.drasator.api.ConnectionConfiguration;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Ordering;

public class TestCreator {

    public enum CreateOption {
        RESULT, RESULT_COUNT, EXPECTED_TIME;
    }

    private final ConnectionConfiguration connConfig;
    private final Test defaults;
    private final Set<CreateOption> createOptions;

    public TestCreator(ConnectionConfiguration config,
                       Test defaults,
                       Set<CreateOption> options) {
        this.connConfig = config;
        this.createOptions = options;
        // Copying keeps the caller's Test untouched when server and db are set, but the copy keeps
        // only the fields the copy constructor carries over.
        this.defaults = new Test(defaults);
        this.defaults.setServer(config.get(ConnectionConfiguration.SERVER));
        this.defaults.setDb(config.get(ConnectionConfiguration.DATABASE));
    }

    public TestSuite create(Path path, String glob) throws IOException {
        // The checks reject an empty option set and requests for both RESULT and RESULT_COUNT.
        // They also reject warmups and runs both 0; warmups 0 with runs 1 passes.
        Preconditions.checkArgument(!createOptions.isEmpty(), "No options to create tests were provided");
        Preconditions.checkArgument(!(createOptions.contains(CreateOption.RESULT) && createOptions.contains(CreateOption.RESULT_COUNT)),
                      "Only one of " + CreateOption.RESULT + " or " + CreateOption.RESULT_COUNT + " should be provided");
        Preconditions.checkArgument(defaults.warmups() != 0 || defaults.runs() != 0, "Warmups and runs cannot be both 0");
        TestSuite suite = createSuite(path, glob);
        runAndSetParameters(suite);
        return suite;
    }

    private TestSuite createSuite(Path path, String glob) throws IOException {
        final TestSuite suite = new TestSuite(path.getFileName().toString(), path, defaults);
        final FileSystem fs = path.getFileSystem();
        // The glob is matched against the file name only, so "*.rq" matches at any depth;
        // directories bypass the glob so recursion always descends into them.
        final PathMatcher matcher = fs.getPathMatcher("glob:" + glob);
        final DirectoryStream.Filter<Path> filter = entry -> Files.isDirectory(entry) || matcher.matches(entry.getFileName());
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(path, filter)) {
            // Sorting with the case-insensitive comparator makes the order of tests independent of
            // the order the file system lists entries in.
            for (Path child : Ordering.from(AlphaNumericComparator.caseInsensitive()).immutableSortedCopy(ds)) {
                if (Files.isDirectory(child)) {
                    TestSuite childSuite = createSuite(child, glob);
                    // Subdirectories with no matching files are left out, though the top-level
                    // suite is returned even when empty.
                    if (!childSuite.tests().isEmpty()) {
                        suite.tests.add(childSuite);
                    }
                } else {
                    Test test = createTest(suite, child);
                    suite.tests.add(test);
                }
            }
        }
        return suite;
    }

    private Test createTest(TestSuite suite, Path file) throws IOException {
        // The test name is the file name without its extension, while queryFile keeps the bare
        // file name including its extension.
        String name = shadow.com.google.common.google.common.io.Files.getNameWithoutExtension(file.getFileName().toString());
        Test test = new Test(name, defaults);
        test.setSuite(suite);
        test.setQueryFile(file.getFileName().toString());
        return test;
    }

    /**
     * If {@link #createOptions} contains {@link CreateOption#RESULT_COUNT} or {@link CreateOption#EXPECTED_TIME},
     * run the test and set those in every test.
     */
    private void runAndSetParameters(TestSuite suite) {
        TestRunner runner = new TestRunner(connConfig);
        runner.createOptions = createOptions;
        // Generation stops at the first failing test rather than collecting values for the rest.
        runner.setStopOnFirstFailure(true);
        List<TestResult> results = runner.run(suite);
        List<String> failures = results.stream()
            .filter(r -> r.type().isFailure())
            .map(r -> r.test().toString())
            .collect(Collectors.toList());
        // Failing tests are reported by their toString, which lists their query and connection
        // settings.
        if (!failures.isEmpty()) {
            throw new TestDefinitionException("Failures during test generation: " + failures);
        }
    }

}

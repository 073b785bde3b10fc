/*
 * A mutable bag of settings for one query test. It holds the target server and database, one of
 * three query sources, the reasoning schema, expected results or timing, and run counts. Tests are
 * built from a defaults Test through the copy constructor, then setters fill in per-test values.
 * test passes the object to a consumer, so code that walks a suite can handle leaves uniformly.
 * Sentinel values mark numbers that were never set: UNDEFINED for resultCount and -1 for
 * expectedTime.
 */
package com.selrobex.drasator.api.test;

import com.selrobex.drasator.Schemas;

import java.util.function.Consumer;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * Represents a single SPARQL query test.
 */
public class Test implements Testable {

    /**
     * Marks a result count that was never set; TestReader.validate compares against it.
     */
    public static final int UNDEFINED = -1;
    private final String name;

    private TestSuite suite;

    private String server;
    private String db;

    private String queryFile;
    private String queryString;
    private String queryStored;

    /**
     * Schemas.NULL is what TestReader stores for reasoning set to false.
     */
    private String reasoning = Schemas.NULL;

    private String resultFile;
    private int resultCount = UNDEFINED;
    private boolean resultOrdered = false;

    private int warmups = 0;
    private int runs = 1;

    /**
     * -1 means no expected time was given; validation treats any other value as set.
     */
    private long expectedTime = -1;
    private int failureThreshold = 10;

    private boolean ignored = false;

    /**
     * Produces blank defaults with an empty name and no suite, as used by TestReader.read.
     */
    public Test() {
        name = "";
        this.suite = null;
    }

    /**
     * Copy constructor.
     */
    public Test(Test that) {
        this("", that);
    }

    /**
     * Copies only suite, server, db, resultOrdered, reasoning, warmups and runs. Query sources,
     * result file and count, expected time, failure threshold and ignored start from their field
     * defaults. So a defaults Test passes on none of those, and values are captured at copy time.
     * A null name throws.
     */
    public Test(String name, Test that) {
        this.name = Preconditions.checkNotNull(name);
        this.suite = that.suite;
        this.server = that.server;
        this.db = that.db;
        this.resultOrdered = that.resultOrdered;
        this.reasoning = that.reasoning;
        this.warmups = that.warmups;
        this.runs = that.runs;
    }

    @Override
    public String name() {
        return name;
    }

    /**
     * Check if this test has been marked as ignored.
     *
     * @return true if the test is ignored, false otherwise
     */
    public boolean isIgnored() {
        return ignored;
    }

    /**
     * Sets whether or not the test has been marked as ignored.
     *
     * @param ignored if the test is marked as ignored
     */
    public void setIgnored(boolean ignored) {
        this.ignored = ignored;
    }

    @Override
    public void test(Consumer<Test> tester) {
        tester.accept(this);
    }

    public TestSuite suite() {
        return suite;
    }

    public void setSuite(TestSuite suite) {
        this.suite = suite;
    }

    public String server() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String db() {
        return db;
    }

    public void setDb(String db) {
        this.db = db;
    }

    public String queryFile() {
        return queryFile;
    }

    public void setQueryFile(String queryFile) {
        this.queryFile = queryFile;
    }

    public String queryString() {
        return queryString;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    public String queryStored() {
        return queryStored;
    }

    public void setQueryStored(String queryStored) {
        this.queryStored = queryStored;
    }

    /**
     * Despite the boolean-style name, this returns the schema name, or Schemas.NULL when reasoning
     * is off.
     */
    public String isReasoning() {
        return reasoning;
    }

    public void setReasoning(String reasoning) {
        this.reasoning = reasoning;
    }

    public String resultFile() {
        return resultFile;
    }

    public void setResultFile(String resultFile) {
        this.resultFile = resultFile;
    }

    public int resultCount() {
        return resultCount;
    }

    public void setResultCount(int resultCount) {
        this.resultCount = resultCount;
    }

    public boolean isResultOrdered() {
        return resultOrdered;
    }

    public void setResultOrdered(boolean resultOrdered) {
        this.resultOrdered = resultOrdered;
    }

    public int warmups() {
        return warmups;
    }

    public void setWarmups(int warmups) {
        this.warmups = warmups;
    }

    public int runs() {
        return runs;
    }

    public void setRuns(int runs) {
        this.runs = runs;
    }

    public long expectedTime() {
        return expectedTime;
    }

    public void setExpectedTime(long expectedTime) {
        this.expectedTime = expectedTime;
    }

    public int failureThreshold() {
        return failureThreshold;
    }

    public void setFailureThreshold(int failureThreshold) {
        this.failureThreshold = failureThreshold;
    }

    @Override
    public String toString() {
        // failureThreshold, ignored and suite are not included in this string.
        return "Test{" +
                "name='" + name + '\'' +
                ", queryFile='" + queryFile + '\'' +
                ", queryString='" + queryString + '\'' +
                ", queryStored='" + queryStored + '\'' +
                ", db='" + db + '\'' +
                ", server='" + server + '\'' +
                ", reasoning='" + reasoning + '\'' +
                ", resultOrdered=" + resultOrdered +
                ", resultFile='" + resultFile + '\'' +
                ", resultCount=" + resultCount +
                ", warmups=" + warmups +
                ", runs=" + runs +
                ", expectedTime=" + expectedTime +
                '}';
    }

    @Override
    public String toString(String indent) {
        // Only the first line gets the indent, since the whole object prints on one line.
        return indent + this;
    }
}

package com.drasator.metrics;

/**
 * Holds only the naming rules for the KGA metrics; it is never instantiated here.
 */
public final class KGMetrics {

    public static final class Naming {

        /**
         * All of the "knowledge graph analytics" (KGA) metrics begin with the base: <code>kga</code>.
         */
        private static final String BASE = "kga";
        private static final String SEP = ".";

        /**
         * Return the base name for all metrics associated with the given database name.
         */
        public static String base(final String theDb) {
            // For example, database "sales" gives "kga.sales". Every per-database metric extends
            // this with a ".", and dropping a database removes metrics by that prefix.
            return BASE + SEP + theDb;
        }

        /**
         * Return the metric name for the "take" of the given database.
         */
        public static String take(final String theDb) {
            return base(theDb) + SEP + "take";
        }

        /**
         * The time at which the KG metrics were last updated.
         */
        public static String lastUpdated() {
            // This name has no database segment, so it survives the prefix removal done when a
            // database is dropped.
            return BASE + SEP + "lastUpdated";
        }

        /**
         * Return the virtual graph size metric name.
         */
        public static String vgTriples(final String theNamespace, final String theLocalName) {
            // For example, namespace "ns" and local name "people" give "kga.ns.people.triples".
            // This name has no database segment.
            return BASE + SEP + theNamespace + SEP + theLocalName + SEP + "triples";
        }

        /**
         * The total number of triples in the KG.
         */
        public static String totalTriples() {
            return BASE + SEP + "totalTriples";
        }

        /**
         * The number of connected nodes of the given database.
         */
        public static String cn(final String theDb) {
            return base(theDb) + SEP + "cn";
        }

        /**
         * Base metric name for knowledge graph instance information.
         */
        public static String ce(final String theDb, final String theClass) {
            // For example, "kga.sales.ce.Person". ConnectedEntities also uses "sum" as the class
            // for the total, and "*" only as a title in failure logs.
            return base(theDb) + SEP + "ce" + SEP + theClass;
        }

        /**
         * The accuracy of the reach statistics. One of the levels from {@link com.selrobex.drasator.index.statistics.Accuracy}.
         */
        @Deprecated
        public static String reachAccuracy(final String theDb) {
            return base(theDb) + SEP + "reach" + SEP + "accuracy";
        }

        /**
         * The name of the histogram for the reach of the database values.
         */
        public static String reachMeter(final String theDb) {
            // This histogram keeps a one-hour sliding window. The cardinality and rate gauges are
            // derived from it on every recorded query.
            return base(theDb) + SEP + "reach" + SEP + "histogram";
        }

        /**
         * How much data is being accessed by the clients.
         */
        public static String reachCardinality(String theDb) {
            return base(theDb) + SEP + "reach" + SEP + "cardinality";
        }

        /**
         * The rates of data being accessed by the clients in reach per second.
         */
        public static String reachRate(String theDb) {
            return base(theDb) + SEP + "reach" + SEP + "rate";
        }
    }


}

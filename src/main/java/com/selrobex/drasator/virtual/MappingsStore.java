/*
 * Keeps registry records in the system index. Each record's database, properties and optional
 * mappings are written as literals into a context named by the record's graph IRI. A separate
 * entry in the STORE context points GRAPHS at that graph. getMappings walks the STORE entries,
 * then reads each graph's context to rebuild the records. Every operation opens its own
 * connection, begins, and commits at the end, so an exception skips the commit.
 */
package com.selrobex.drasator.virtual;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUpdaters;
import com.selrobex.drasator.index.IndexWriter;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.QuadContexts;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.inject.google.inject.Inject;
import shadow.com.google.inject.google.inject.Provider;
import shadow.com.google.inject.google.inject.name.Named;

@Deprecated
public final class MappingsStore {

    private final Index mSystemIndex;

    private static final IRI GRAPHS = Values.iri("tag:drasator:api:mappingsstore:graphs");

    private static final IRI STORE = Values.iri("tag:drasator:api:mappingsstore:store");

    @Inject
    public MappingsStore(@Named("system.index") Provider<Index> theSystemIndex) {
        // The provider is resolved once, at construction, and that index is reused for every call.
        mSystemIndex = theSystemIndex.get();
    }

    void store(RegistryRecord theRecord) throws Exception {
        try (IndexConnection aConn = mSystemIndex.openConnection()) {
            aConn.begin();

            try (IndexWriter aWriter = aConn.getWriter()) {
                // This entry in the STORE context is the only way getMappings finds the record
                // later.
                Statement aGraphRecord = Values.statement(GRAPHS, MappingsOntology.record, theRecord.mGraph, STORE);
                List<Statement> aStatements = theRecord.toStatements();
                // toStatements returns a mutable ArrayList, so appending here works.
                aStatements.add(aGraphRecord);

                Indexes.add(aWriter, aStatements);
            }

            aConn.commit();
        }
    }

    List<RegistryRecord> getMappings() throws IndexException {
        try (IndexConnection aConn = mSystemIndex.openConnection()) {
            aConn.begin();

            ImmutableList.Builder<RegistryRecord> aRecords = ImmutableList.builder();
            try (IndexReader aReader = aConn.getReader();
                 CloseableIterator<Statement> aIter = Indexes.statements(aReader, null, null, null, STORE)) {

                while (aIter.hasNext()) {
                    // The object of each STORE entry is the record's graph IRI, rebuilt from its
                    // lexical form.
                    IRI aGraph = Values.iri(Value.lex(aIter.next().object()));
                    try (CloseableIterator<Statement> aStatements = Indexes.statements(aReader, null, null, null, aGraph)) {
                        // A record without a database statement reads back as "*".
                        String aDatabase = "*";
                        String aMappings = null;
                        String aProperties = null;

                        while (aStatements.hasNext()) {
                            Statement aStmt = aStatements.next();
                            String objectString = Value.lex(aStmt.object());
                            // Other predicates are ignored. If a predicate repeats, the last value
                            // read wins.
                            if (MappingsOntology.database.equals(aStmt.predicate())) {
                                aDatabase = objectString;
                            } else if (MappingsOntology.mappings.equals(aStmt.predicate())) {
                                aMappings = objectString;
                            } else if (MappingsOntology.properties.equals(aStmt.predicate())) {
                                aProperties = objectString;
                            }
                        }
                        // Properties are required. One broken record aborts the whole listing
                        // before the commit.
                        if (aProperties == null) {
                            throw new DrasatorException("Cannot recover mappings from store");
                        }
                        aRecords.add(new RegistryRecord(aGraph, aDatabase, aProperties, aMappings));
                    }
                }
            }

            aConn.commit();

            return aRecords.build();
        }
    }

    void update(RegistryRecord theRecord) throws Exception {
        try (IndexConnection aConn = mSystemIndex.openConnection()) {
            aConn.begin();

            try (IndexWriter aWriter = aConn.getWriter()) {
                // The whole graph context is cleared and rewritten, but no STORE entry is added. A
                // record that was updated without ever being stored is therefore not returned by
                // getMappings.
                Indexes.removeContext(aWriter, theRecord.mGraph);

                Indexes.add(aWriter, theRecord.toStatements());
            }

            aConn.commit();
        }
    }

    void remove(IRI theGraph) throws Exception {
        try (IndexConnection aConn = mSystemIndex.openConnection()) {
            aConn.begin();
        
            try (IndexWriter aWriter = aConn.getWriter()) {
                remove(aConn, aWriter, theGraph);
            }

            aConn.commit();
        }
    }

    /**
     * Unlike update, this removes only the three known predicates on the graph within its own
     * context, then the STORE entry.
     */
    private void remove(IndexConnection theConn, IndexWriter theWriter, IRI theGraph) throws IndexException {
        
        try (IndexReader aReader = theConn.getReader()) {
            // The predicates and the graph are turned into IDs through the reader's mappings,
            // because find works on IDs.
            long databaseId = aReader.getMappings().add(MappingsOntology.database);
            long mappingsId = aReader.getMappings().add(MappingsOntology.mappings);
            long propertiesId = aReader.getMappings().add(MappingsOntology.properties);
            long graphId = aReader.getMappings().add(theGraph);   
            
            for (long property: new long[] { databaseId,
                                             mappingsId,
                                             propertiesId }) {
                
                // Finds the quads whose subject and context are the graph and whose predicate is
                // the current property, and feeds them to the writer's remover.
                try (CloseableIterator<Quad> aQuads = Indexes.find(theWriter, aReader, graphId, property, 0, QuadContexts.of(graphId))) {
    
                    IndexUpdaters.update(theWriter.remove(), aQuads);
                }
            }
        }

        // Rebuilt exactly as store() wrote it, so the STORE entry matches and is removed.
        Set<Statement> aGraphRecord = ImmutableSet.of(Values.statement(GRAPHS, MappingsOntology.record, theGraph, STORE));

        Indexes.remove(theWriter, aGraphRecord);
    }

    @Deprecated
    static class RegistryRecord {

        private final IRI mGraph;
        private final String mDatabase;
        private final String mProperties;
        private final String mMappings;

        RegistryRecord(final IRI theGraph, final String theDatabase, final String theProperties, final String theMappings) {
            mGraph = theGraph;
            mDatabase = theDatabase;
            mProperties = theProperties;
            mMappings = theMappings;
        }

        public String getName() {
            // The name is the local name of the graph IRI.
            return mGraph.localName();
        }

        public String getDatabase() {
            return mDatabase;
        }

        public String getProperties() {
            return mProperties;
        }

        public String getMappings() {
            return mMappings;
        }

        List<Statement> toStatements() {
            List<Statement> aList = Lists.newArrayList();
            aList.add(Values.statement(mGraph, MappingsOntology.database, Values.literal(mDatabase), mGraph));
            aList.add(Values.statement(mGraph, MappingsOntology.properties, Values.literal(mProperties), mGraph));
            // Mappings are optional. When they are null, no statement is written, and getMappings
            // reads them back as null.
            if (mMappings != null) {
                aList.add(Values.statement(mGraph, MappingsOntology.mappings, Values.literal(mMappings), mGraph));
            }
            return aList;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj)
                return true;

            if (!(obj instanceof RegistryRecord))
                return false;

            RegistryRecord that = (RegistryRecord) obj;

            return Objects.equals(this.mGraph, that.mGraph)
                   && Objects.equals(this.mDatabase, that.mDatabase)
                   && Objects.equals(this.mProperties, that.mProperties)
                   && Objects.equals(this.mMappings, that.mMappings);
        }

        @Override
        public int hashCode() {
            // The hash uses only the graph. This stays consistent with equals, since equal records
            // share the same graph.
            return Objects.hash(mGraph);
        }
    }

    private static class MappingsOntology {
        static final String NS = "tag:drasator:api:mappingsstore:";

        static final IRI database = Values.iri("tag:drasator:api:mappingsstore:database");

        static final IRI properties = Values.iri("tag:drasator:api:mappingsstore:properties");

        static final IRI mappings = Values.iri("tag:drasator:api:mappingsstore:mappings");

        static final IRI record = Values.iri("tag:drasator:api:mappingsstore:record");
    }
}

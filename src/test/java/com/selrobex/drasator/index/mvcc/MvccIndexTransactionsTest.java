/*
 * Tests MVCC transactions on a native index built by the disk bulk loader that the test kernel's
 * injector supplies. write changes the index by first removing and then adding statements in one
 * transaction, which it commits or rolls back. assertContents then reads every order the reader
 * reports, plus the unary P counts, and compares them with the expected statements. The tests
 * cover a snapshot that ignores later commits and rollbacks, a commit after a writer rollback, a
 * drop inside a caller's transaction, and the copying of object join cardinalities. They also
 * cover property statistics computed, then found again when IndexIO reads the closed index back.
 */
package com.selrobex.drasator.index.mvcc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.starrocks.NativeStorageKernel;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.TestKernel;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.AbstractIndex;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexBulkLoader;
import com.selrobex.drasator.index.IndexBulkLoaderFactory;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexWriter;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.index.io.IndexIO;
import com.selrobex.drasator.index.statistics.PrecomputedObjectJoinCardinality;
import com.selrobex.drasator.index.statistics.PropertyStatistics;
import com.selrobex.drasator.index.statistics.SinglePropertyStatistics;
import com.selrobex.drasator.process.Liveness;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.api.oracle.TransactionOracle;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * MVCC index transactions on a native index created as the kernel creates its indexes (the disk bulk loader of the
 * kernel's injector): quads written and removed in transactions, read back by every stored order and by the count
 * indexes, a reader keeping the snapshot it began with; statistics computed, persisted and loaded when the index is
 * read again.
 */
public class MvccIndexTransactionsTest {

	private static final IRI P = Values.iri("urn:p");

	private static final IRI Q = Values.iri("urn:q");

	@TempDir
	Path mHome;

	/**
	 * A String object becomes a string literal; anything else is cast to Integer, so other types
	 * throw ClassCastException. A null graph gives a default-graph triple, and any other graph
	 * gives a quad with the same subject, P and object.
	 */
	private static Statement triple(final String theSubject, final Object theObject, final Resource theGraph) {
		final Statement aTriple = Values.statement(Values.iri(theSubject), P, theObject instanceof String ? Values.literal((String) theObject) : Values.literal((Integer) theObject));
		return theGraph == null ? aTriple : Values.statement(aTriple.subject(), P, aTriple.object(), theGraph);
	}

	/**
	 * The loader builds an index with no data and is closed after build returns. The name "mvcc"
	 * is the one that drop and getVersionedDatabase use later.
	 */
	private static Index create(final TestKernel theTest, final File theDir) throws Exception {
		try (IndexBulkLoader aLoader = theTest.injector().getInstance(IndexBulkLoaderFactory.class)
		                                      .createDiskIndexBulkLoader(theDir, DiskOptions.defaults().set(DatabaseOptions.NAME, "mvcc"), Liveness.dummy())) {
			return aLoader.build();
		}
	}

	/**
	 * Removes are applied before adds within the same writer, and the writer closes before the
	 * commit or rollback.
	 */
	private static void write(final Index theIndex, final boolean theCommit, final List<Statement> theAdded, final List<Statement> theRemoved) throws Exception {
		try (IndexConnection aConn = theIndex.openConnection()) {
			aConn.begin();
			try (IndexWriter aWriter = aConn.getWriter()) {
				aWriter.remove(MemoryStatementSource.of(theRemoved));
				Indexes.add(aWriter, MemoryStatementSource.of(theAdded));
			}
			if (theCommit) {
				aConn.commit();
			}
			else {
				aConn.rollback();
			}
		}
	}

	/**
	 * The quads of every stored ternary order (as subject, predicate, object, context ids) must be the expected ones,
	 * and the predicate counts (unary P index, all graphs) must add up to them.
	 */
	private static void assertContents(final IndexReader theReader, final List<Statement> theExpected) {
		// Expected statements are turned into id lists by the reader's own dictionary. The default
		// graph maps to context -1, which must match the context the reader reports for it.
		final MappingDictionary aDict = theReader.getMappings();
		final Set<List<Long>> aExpected = theExpected.stream()
		                                             .map(theStmt -> Arrays.asList(aDict.getID(theStmt.subject()), aDict.getID(theStmt.predicate()),
		                                                                           aDict.getID(theStmt.object()),
		                                                                           Values.isDefaultGraph(theStmt.context()) ? -1L : aDict.getID(theStmt.context())))
		                                             .collect(Collectors.toSet());
		final Set<IndexOrder> aOrders = theReader.getOrders();
		// At least these four orders must exist, but the loop checks every order the reader
		// reports, including any others.
		assertTrue(aOrders.containsAll(ImmutableList.of(IndexOrder.SPOC, IndexOrder.PSOC, IndexOrder.POSC, IndexOrder.OSPC)), aOrders::toString);
		for (IndexOrder aOrder : aOrders) {
			final Set<List<Long>> aRead = new HashSet<>();
			try (CloseableIterator<Quad> aQuads = IteratorBuilder.create(theReader, aOrder, CancelCheck.DUMMY).contexts(QuadContexts.LOCAL).iterator()) {
				aQuads.forEachRemaining(theQuad -> aRead.add(Arrays.asList(theQuad.getX(), theQuad.getY(), theQuad.getZ(), theQuad.getContext())));
			}
			// Sets are compared, so order of iteration and repeated quads do not matter.
			assertEquals(aExpected, aRead, aOrder::toString);
		}
		// Every statement these tests write through assertContents uses P, so the summed P counts
		// must equal the list size; for aFirst that is 4.
		long aCount = 0;
		try (CloseableIterator<UnaryCount> aCounts = IteratorBuilder.create(theReader, IndexOrder.P, CancelCheck.DUMMY).first(aDict.getID(P)).contexts(QuadContexts.LOCAL).iterator()) {
			while (aCounts.hasNext()) {
				aCount += aCounts.next().getCount();
			}
		}
		assertEquals(theExpected.size(), aCount);
	}

	@Test
	public void transactionsSnapshotsAndEveryOrder() throws Exception {
		final IRI aGraph = Values.iri("urn:g");
		final List<Statement> aFirst = ImmutableList.of(triple("urn:s1", 1, null), triple("urn:s1", "x", null), triple("urn:s2", 1, null), triple("urn:s3", "y", aGraph));
		// aSecond is aFirst without s2 1 and with s4 1 in urn:g: the committed write below. s1 1
		// stays because the write that removes it is rolled back.
		final List<Statement> aSecond = ImmutableList.of(triple("urn:s1", 1, null), triple("urn:s1", "x", null), triple("urn:s3", "y", aGraph), triple("urn:s4", 1, aGraph));

		try (TestKernel aTest = TestKernel.start(mHome.toFile())) {
			final Index aIndex = create(aTest, Files.createDirectories(mHome.resolve("mvcc")).toFile());
			try {
				write(aIndex, true, aFirst, ImmutableList.of());

				// This transaction begins after the first commit and stays open across the two
				// writes below.
				try (IndexConnection aSnapshot = aIndex.openConnection()) {
					aSnapshot.begin();
					assertContents(aSnapshot.getReader(), aFirst);

					// committed after the snapshot began: a remove and an add; then a write rolled back
					write(aIndex, true, ImmutableList.of(triple("urn:s4", 1, aGraph)), ImmutableList.of(triple("urn:s2", 1, null)));
					write(aIndex, false, ImmutableList.of(triple("urn:s5", 5, null)), ImmutableList.of(triple("urn:s1", 1, null)));

					// The snapshot still reads aFirst: neither the later commit nor the rollback
					// is visible to it.
					assertContents(aSnapshot.getReader(), aFirst);
					aSnapshot.commit();
				}

				try (IndexConnection aConn = aIndex.openConnection()) {
					aConn.begin();
					assertContents(aConn.getReader(), aSecond);
					// s5 was only in the rolled-back write.
					assertFalse(Indexes.contains(aConn.getReader(), triple("urn:s5", 5, null)));
					aConn.commit();
				}
			}
			finally {
				aIndex.close();
			}
		}
	}

	/**
	 * A transaction whose writer was rolled back commits with nothing changed.
	 */
	@Test
	public void commitAfterWriterRolledBack() throws Exception {
		final List<Statement> aData = ImmutableList.of(triple("urn:s1", 1, null), triple("urn:s2", "y", Values.iri("urn:g")));
		try (TestKernel aTest = TestKernel.start(mHome.toFile())) {
			final Index aIndex = create(aTest, Files.createDirectories(mHome.resolve("mvcc")).toFile());
			try {
				write(aIndex, true, aData, ImmutableList.of());
				try (IndexConnection aConn = aIndex.openConnection()) {
					aConn.begin();
					// The writer is rolled back, yet the transaction still commits, and the data
					// from the earlier write must stay unchanged.
					aConn.getWriter().rollback();
					aConn.commit();
					// The same connection begins a second transaction to read the data back.
					aConn.begin();
					assertContents(aConn.getReader(), aData);
					aConn.commit();
				}
			}
			finally {
				aIndex.close();
			}
		}
	}

	/**
	 * A drop in a transaction of the caller removes the data of the index when that transaction commits.
	 */
	@Test
	public void dropInTheCallersTransaction() throws Exception {
		try (TestKernel aTest = TestKernel.start(mHome.toFile())) {
			// The index is created and closed at once, leaving stored data under the name "mvcc"
			// to drop.
			create(aTest, Files.createDirectories(mHome.resolve("mvcc")).toFile()).close();
			final TransactionOracle aOracle = aTest.injector().getInstance(TransactionOracle.class);
			final Txn aTxn = aOracle.beginTransaction(true);
			// The drop runs under the caller's transaction, and the size check only follows the
			// commit of that transaction.
			aTest.injector().getInstance(IndexIO.class).drop("mvcc", aTxn, CancelCheck.DUMMY);
			aOracle.commit(aTxn);
			assertEquals(0, aTest.injector().getInstance(NativeStorageKernel.class).getVersionedDatabase("mvcc").size());
		}
	}

	/**
	 * A copy of object join cardinalities keeps its counts when the original is reset.
	 */
	@Test
	public void objectJoinCardinalityCopy() {
		final PrecomputedObjectJoinCardinality aStats = new PrecomputedObjectJoinCardinality();
		// The join cardinality of object id 5 is 3, and the total is therefore 3 too.
		aStats.add(5L, 3L);
		final PrecomputedObjectJoinCardinality aCopy = new PrecomputedObjectJoinCardinality();
		aStats.copyTo(aCopy);
		// Resetting the original after copyTo checks that the copy's counts do not depend on the
		// original's.
		aStats.reset();
		assertEquals(3L, aCopy.getJoinCardinality(5L));
		assertEquals(3L, aCopy.getTotalJoinCardinality());
	}

	/**
	 * urn:p over three subjects and two distinct literal objects
	 */
	private static void assertStatistics(final SinglePropertyStatistics theStatistics) {
		// Three subjects s1, s2, s3 and two distinct objects, 1 and 2, give 3 statements over 2
		// objects, an average in-degree of 1.5.
		assertEquals(3, theStatistics.getDomainSize());
		assertEquals(2, theStatistics.getRangeSize());
		assertEquals(1.5, theStatistics.getAverageInDegree());
		assertEquals(PropertyStatistics.RangeType.LITERAL, theStatistics.getRangeType());
	}

	@Test
	public void statisticsComputedAndLoaded() throws Exception {
		try (TestKernel aTest = TestKernel.start(mHome.toFile())) {
			final File aDir = Files.createDirectories(mHome.resolve("mvcc")).toFile();
			final Index aIndex = create(aTest, aDir);
			// The ids are kept past close so that the index read back later can be queried by the
			// same ids.
			long aP, aQ;
			try {
				// and urn:q chained to itself once (s1 q s2 q s3): one chain ends in urn:q
				write(aIndex, true, ImmutableList.of(triple("urn:s1", 1, null), triple("urn:s2", 1, null), triple("urn:s3", 2, null),
				                                     Values.statement(Values.iri("urn:s1"), Q, Values.iri("urn:s2")), Values.statement(Values.iri("urn:s2"), Q, Values.iri("urn:s3"))), ImmutableList.of());
				aP = aIndex.getMappings().getID(P);
				((AbstractIndex) aIndex).updateStatisticsSync(Liveness.dummy());
				assertStatistics(aIndex.getStatistics().getPropertyStatistics().forProperty(aP));
				aQ = aIndex.getMappings().getID(Q);
				assertEquals(1.0, aIndex.getStatistics().getPropertyStatistics().getRightChainsCount(aQ));
			}
			finally {
				aIndex.close();
			}

			// A new index is read from the same directory after the first was closed, so the
			// statistics checked here come from what was stored on disk.
			try (Index aRead = aTest.injector().getInstance(IndexIO.class).read(aDir, CancelCheck.DUMMY)) {
				assertStatistics(aRead.getStatistics().getPropertyStatistics().forProperty(aP));
				assertEquals(1.0, aRead.getStatistics().getPropertyStatistics().getRightChainsCount(aQ));
			}
		}
	}
}

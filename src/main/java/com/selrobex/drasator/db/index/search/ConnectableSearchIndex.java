package com.selrobex.drasator.db.index.search;

import com.carrotsearch.hppc.LongHashSet;
import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Pair;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.io.Files2;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.Backupable;
import com.selrobex.drasator.db.Connectable;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.Droppable;
import com.selrobex.drasator.db.Optimizable;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.process.KernelProcessManager;
import com.selrobex.drasator.process.Liveness;
import com.selrobex.drasator.process.ProcessType;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.drasator.util.backup.Backups;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.SegmentInfos;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.hash.Hashing;
import shadow.com.google.common.google.common.io.MoreFiles;

/**
 * The full-text index of the string literals of a database: one Lucene document per literal found in the database,
 * kept in the directory {@code search} of the database and current with its transactions. A transaction names the
 * literals it added or removed; after its commit each is looked up in the database again, and indexed when some
 * statement still holds it, dropped otherwise. Rebuilt from the database when its directory holds no index (a new
 * database, a bulk load, a backup without one) and when the database is optimized; backed up with the database, and
 * deleted when it is dropped.
 */
public final class ConnectableSearchIndex implements Connectable, Optimizable, Backupable, Droppable {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConnectableSearchIndex.class);

	/**
	 * The prefix of the keys of the index's files in a backup of the database
	 */
	static final String BACKUP_PREFIX = "search.";

	private static final String FIELD_KEY = "key";

	private static final String FIELD_TEXT = "text";

	private static final String FIELD_LANG = "lang";

	private static final int PAGE = 100;

	private final Index mIndex;

	private final KernelProcessManager mProcessManager;

	private final Path mDir;

	private final Analyzer mAnalyzer = new StandardAnalyzer();

	private FSDirectory mDirectory;

	private IndexWriter mWriter;

	private SearcherManager mSearchers;

	ConnectableSearchIndex(final Index theIndex, final KernelProcessManager theProcessManager) {
		mIndex = theIndex;
		mProcessManager = theProcessManager;
		mDir = directory(theIndex);
	}

	static Path directory(final Index theIndex) {
		return theIndex.getLocation().resolve("search");
	}

	/**
	 * Whether a literal goes in the index: plain and language tagged strings
	 */
	static boolean isIndexed(final Value theValue) {
		return theValue instanceof Literal
		       && (((Literal) theValue).datatype() == Datatype.STRING || ((Literal) theValue).datatype() == Datatype.LANG_STRING);
	}

	/**
	 * The key of a literal's document, a digest: a term of the index holds no more than 32K bytes, and a document's
	 * text may be longer
	 */
	private static String key(final Literal theLiteral) {
		return Hashing.sha256().hashString(theLiteral.lang().orElse("") + '\u0000' + theLiteral.label(), StandardCharsets.UTF_8).toString();
	}

	private static Document document(final Literal theLiteral) {
		final Document aDoc = new Document();
		aDoc.add(new StringField(FIELD_KEY, key(theLiteral), Field.Store.NO));
		aDoc.add(new TextField(FIELD_TEXT, theLiteral.label(), Field.Store.YES));
		theLiteral.lang().ifPresent(aLang -> aDoc.add(new StoredField(FIELD_LANG, aLang)));
		return aDoc;
	}

	private static Literal literal(final Document theDoc) {
		final String aLang = theDoc.get(FIELD_LANG);
		return aLang == null ? Values.literal(theDoc.get(FIELD_TEXT)) : Values.literal(theDoc.get(FIELD_TEXT), aLang);
	}

	@Override
	public synchronized void initialize(final Liveness theAlive) throws Exception {
		Preconditions.checkState(mWriter == null, "The full-text index of %s is already open", mIndex.getName());
		Files.createDirectories(mDir);
		mDirectory = FSDirectory.open(mDir);
		final boolean aExists = DirectoryReader.indexExists(mDirectory);
		mWriter = new IndexWriter(mDirectory, new IndexWriterConfig(mAnalyzer).setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND));
		mSearchers = new SearcherManager(mWriter, null);
		if (!aExists) {
			rebuild(theAlive);
		}
	}

	@Override
	public synchronized void close() throws Exception {
		if (mWriter != null) {
			final IndexWriter aWriter = mWriter;
			mWriter = null;
			AutoCloser.close(mSearchers, aWriter, mDirectory);
		}
	}

	@Override
	public ConnectableConnection openConnection(final ConnectionContext theContext) {
		Preconditions.checkState(mWriter != null, "The full-text index of %s is not open", mIndex.getName());
		return new ConnectableSearchIndexConnection(this);
	}

	@Override
	public void optimize(final Metadata theOptions, final Liveness theAlive) throws Exception {
		rebuild(theAlive);
	}

	/**
	 * Index every string literal found in the database anew
	 */
	private synchronized void rebuild(final Liveness theAlive) throws Exception {
		LOGGER.debug("Building the full-text index of the {} database", mIndex.getName());
		try (var aMonitor = mProcessManager.create(ProcessType.FTSIndexing).db(mIndex.getName()).parent(theAlive).build()) {
			mWriter.deleteAll();
			IndexUtils.doInTx(mIndex, aReader -> {
				final MappingDictionary aDict = aReader.getMappings();
				final LongHashSet aSeen = new LongHashSet();
				try (SkippingIterator<Quad> aQuads = Indexes.find(aMonitor, aReader, 0L, 0L, 0L, QuadContexts.LOCAL)) {
					while (aQuads.hasNext()) {
						final long aObject = aQuads.next().getZ();
						if (aSeen.add(aObject)) {
							final Value aValue = aDict.getValue(aObject);
							if (isIndexed(aValue)) {
								mWriter.addDocument(document((Literal) aValue));
							}
						}
					}
				}
				return null;
			});
			commit();
		}
		catch (Exception e) {
			mSearchers.close();
			mWriter.rollback();
			mWriter = new IndexWriter(mDirectory, new IndexWriterConfig(mAnalyzer).setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND));
			mSearchers = new SearcherManager(mWriter, null);
			throw e;
		}
	}

	private void commit() throws IOException {
		mWriter.commit();
		mSearchers.maybeRefreshBlocking();
	}

	/**
	 * Bring the literals a committed transaction changed up to date: each is indexed when the database holds it, and
	 * dropped when it does not. After a transaction that cleared the database every literal it did not add is dropped.
	 * It never throws, the transaction being committed already.
	 */
	synchronized void update(final Collection<Literal> theChanged, final boolean theCleared) {
		if (mWriter == null || (theChanged.isEmpty() && !theCleared)) {
			return;
		}
		try {
			if (theCleared) {
				mWriter.deleteAll();
			}
			IndexUtils.doInTx(mIndex, aReader -> {
				final MappingDictionary aDict = aReader.getMappings();
				for (Literal aLiteral : theChanged) {
					final long aID = aDict.getID(aLiteral);
					if (aID != 0L && Indexes.ask(aReader, 0L, 0L, aID, QuadContexts.LOCAL)) {
						mWriter.updateDocument(new Term(FIELD_KEY, key(aLiteral)), document(aLiteral));
					}
					else {
						mWriter.deleteDocuments(new Term(FIELD_KEY, key(aLiteral)));
					}
				}
				return null;
			});
			commit();
		}
		catch (Exception e) {
			LOGGER.error("The full-text index of the {} database could not be updated, optimize the database to rebuild it", mIndex.getName(), e);
		}
	}

	/**
	 * Search the index for the literals matching a search string, best first.
	 *
	 * @param theQuery    the search string, in the query syntax of Lucene
	 * @param theThreshold the lowest score of a result
	 * @param theOffset   the number of matches to skip
	 * @param theLimit    the largest number of results
	 * @param theFilter   the literals that may be results, e.g. those in the graphs a query reads
	 * @return the literals with their scores
	 */
	List<Pair<Literal, Double>> search(final String theQuery, final double theThreshold, final long theOffset, final long theLimit,
	                                   final Predicate<Literal> theFilter, final CancelCheck theCheck) throws IOException {
		final Query aQuery;
		try {
			aQuery = new QueryParser(FIELD_TEXT, mAnalyzer).parse(theQuery);
		}
		catch (ParseException e) {
			throw new IllegalArgumentException("Invalid search string '" + theQuery + "': " + e.getMessage(), e);
		}

		final List<Pair<Literal, Double>> aResults = new ArrayList<>();
		final IndexSearcher aSearcher;
		synchronized (this) {
			Preconditions.checkState(mSearchers != null, "The full-text index of %s is not open", mIndex.getName());
			aSearcher = mSearchers.acquire();
		}
		try {
			long aSkipped = 0;
			ScoreDoc aLast = null;
			while (aResults.size() < theLimit) {
				theCheck.check();
				final TopDocs aTop = aLast == null ? aSearcher.search(aQuery, PAGE) : aSearcher.searchAfter(aLast, aQuery, PAGE);
				if (aTop.scoreDocs.length == 0) {
					break;
				}
				for (ScoreDoc aDoc : aTop.scoreDocs) {
					aLast = aDoc;
					if (aDoc.score < theThreshold) {
						return aResults;
					}
					final Literal aLiteral = literal(aSearcher.doc(aDoc.doc));
					if (!theFilter.test(aLiteral) || aSkipped++ < theOffset) {
						continue;
					}
					aResults.add(Pair.create(aLiteral, (double) aDoc.score));
					if (aResults.size() >= theLimit) {
						break;
					}
				}
			}
			return aResults;
		}
		finally {
			mSearchers.release(aSearcher);
		}
	}

	@Override
	public synchronized String backup(final Backup.BackupSink theSink, final Options theOptions, final Liveness theAlive) throws DrasatorException {
		if (mWriter == null) {
			return mDir.toString();
		}
		try {
			mWriter.commit();
			final Backup.BackupSink aSink = Backups.prefixed(theSink, BACKUP_PREFIX);
			for (String aFile : SegmentInfos.readLatestCommit(mDirectory).files(true)) {
				theAlive.check();
				MoreFiles.asByteSource(mDir.resolve(aFile)).copyTo(aSink.get(aFile));
			}
			return mDir.toString();
		}
		catch (IOException e) {
			throw new DrasatorException(e);
		}
	}

	/**
	 * Put the index files of a backup in the directory of the database's index; without any, the index is rebuilt
	 * when it is initialized.
	 */
	static void restore(final Index theIndex, final Backup theBackup) throws IOException {
		final Path aDir = directory(theIndex);
		Files2.deleteRecursively(aDir);
		Files.createDirectories(aDir);
		final Backup aBackup = Backups.prefixed(theBackup, BACKUP_PREFIX);
		for (String aFile : aBackup.keys()) {
			aBackup.get(aFile).copyTo(MoreFiles.asByteSink(aDir.resolve(aFile)));
		}
	}

	@Override
	public void drop() throws Exception {
		close();
		Files2.deleteRecursively(mDir);
	}

	@Override
	public String toString() {
		return "SearchIndex(" + mIndex.getName() + ")";
	}
}

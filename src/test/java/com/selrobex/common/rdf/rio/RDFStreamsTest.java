/*
 * Exercises RDF stream parsing. A processor with at most two parsers and two handlers reads plain
 * and gzip N-Triples, gzip Turtle and N-Quads files into one shared statement set. Other tests
 * parse one compressed file with several threads, report a parse error with its file name, print
 * the processor's sizing table, and parse a stream added while the only parser stops.
 */
package com.selrobex.common.rdf.rio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.io.InvalidRDF;
import com.selrobex.common.base.Options;

public class RDFStreamsTest {

	@TempDir
	Path mDir;

	/**
	 * Each line has its own subject urn:<name><i>, so files built with different names share no
	 * statement and their counts add up.
	 */
	private static String triples(final String theName, final int theCount) {
		final StringBuilder aBuilder = new StringBuilder();
		for (int i = 0; i < theCount; i++) {
			aBuilder.append("<urn:").append(theName).append(i).append("> <urn:p> \"").append(i).append("\" .\n");
		}
		return aBuilder.toString();
	}

	private Path gzip(final String theName, final String theContent) throws Exception {
		final Path aFile = mDir.resolve(theName);
		try (OutputStream aOut = new GZIPOutputStream(Files.newOutputStream(aFile))) {
			aOut.write(theContent.getBytes(StandardCharsets.UTF_8));
		}
		return aFile;
	}

	@Test
	public void parsesFilesInParallelIntoOneHandler() throws Exception {
		final List<Path> aFiles = new ArrayList<>();
		aFiles.add(Files.writeString(mDir.resolve("a.nt"), triples("a", 300)));
		aFiles.add(gzip("b.nt.gz", triples("b", 500)));
		// The Turtle prefix line yields no statement, so this file adds 200.
		aFiles.add(gzip("c.ttl.gz", "@prefix ex: <urn:> .\n" + triples("c", 200)));
		aFiles.add(Files.writeString(mDir.resolve("d.nq"), "<urn:d> <urn:p> <urn:o> <urn:g> .\n"));

		// Up to two handlers may run at once, so statements go into a concurrent set and finish
		// calls are counted atomically.
		final Set<Statement> aStatements = ConcurrentHashMap.newKeySet();
		final AtomicInteger aFinished = new AtomicInteger();
		RDFStreamProcessor.create(ProcessorContext.shared())
		                  .maxParsers(2)
		                  .maxHandlers(2)
		                  .handler(() -> new RDFStatementHandler() {
			                  @Override
			                  public void handleStatements(final RDFStatementList theStatements) {
				                  for (int i = 0; i < theStatements.size(); i++) {
					                  aStatements.add(theStatements.statements()[i]);
				                  }
			                  }

			                  @Override
			                  public void finish() {
				                  aFinished.incrementAndGet();
			                  }
		                  })
		                  .add(RDFStreams.forFiles(aFiles).build())
		                  .process();

		// The four files hold 300 + 500 + 200 + 1 distinct statements.
		assertEquals(1001, aStatements.size());
		// The supplier may be asked for more than one handler, so the test requires only at least
		// one finish.
		assertTrue(aFinished.get() >= 1);
		// The N-Quads line keeps urn:g as the statement's context.
		assertTrue(aStatements.stream().anyMatch(theStmt -> theStmt.context() != null && theStmt.context().toString().equals("urn:g")));
	}

	@Test
	public void parsesCompressedNTriplesWithSeveralThreads() throws Exception {
		final Path aFile = gzip("big.nt.gz", triples("g", 1000));
		final Options aConfig = Options.create();
		aConfig.set(RDFStreamOptions.THREAD_COUNT, 2);
		// Uses two threads and a file-size option of 1, so this small compressed file is parsed by
		// several threads.
		aConfig.set(RDFStreamOptions.MULTI_THREAD_FILE_SIZE, 1L);

		assertEquals(1000, RDFStreams.parse(RDFStreams.forFile(aFile).config(aConfig).build()).size());
	}

	@Test
	public void reportsInvalidInputWithTheFileName() throws Exception {
		// The line has a subject and a predicate but no object, which is not valid N-Triples.
		final Path aBad = gzip("bad.nt.gz", "<urn:s> <urn:p> .\n");

		final InvalidRDF aError = assertThrows(InvalidRDF.class, () -> RDFStreams.parse(RDFStreams.forFile(aBad).build()));
		// The message is formatted for a stream built the same way for the same file, and it must
		// carry both the file name and the parser's message.
		final String aMessage = RDFStreams.formatParseException(RDFStreams.forFile(aBad).build().get(0), aError);
		assertTrue(aMessage.contains("bad.nt.gz") && aMessage.contains(aError.getMessage()), aMessage);
	}

	@Test
	public void processorMainPrintsItsSizingTable() {
		// System.out is swapped for a buffer and restored in finally, so a failing main still
		// leaves console output in place.
		final PrintStream aOut = System.out;
		final ByteArrayOutputStream aBuffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(aBuffer, true, StandardCharsets.UTF_8));
		try {
			RDFStreamProcessor.main(new String[0]);
		}
		finally {
			System.setOut(aOut);
		}
		final String aTable = aBuffer.toString(StandardCharsets.UTF_8);
		assertTrue(aTable.contains("Processors"), aTable);
		// 8 processors: 2 parsers and 3 handlers
		assertTrue(aTable.matches("(?s).*\\|\\s+8\\s+\\|\\s+2\\s+\\|\\s+3\\s+\\|.*"), aTable);
	}

	@Test
	public void parsesAStreamAddedWhileTheOnlyParserStops() throws Exception {
		final Set<Statement> aStatements = ConcurrentHashMap.newKeySet();
		// A one-element array lets the context's override reach the processor, which is created
		// after the context.
		final RDFStreamProcessor[] aProcessor = new RDFStreamProcessor[1];
		final CountDownLatch aAdded = new CountDownLatch(1);
		// as the parser that found no stream left stops, another thread adds one
		final ProcessorContext aContext = new ProcessorContext(1, 1) {
			@Override
			ExecutorService getExecutor() {
				return ProcessorContext.shared().getExecutor();
			}

			@Override
			public int stoppedProducer() {
				// Acts only while the latch is open: the first stop starts a thread that adds a
				// second stream and waits up to one second for it, while later stops go straight
				// to the default handling.
				if (aAdded.getCount() > 0) {
					new Thread(() -> {
						aProcessor[0].add(RDFStreams.forStatements(List.of(Values.statement(Values.iri("urn:b"), Values.iri("urn:p"), Values.iri("urn:o"))).iterator(), null));
						aAdded.countDown();
					}).start();
					try {
						aAdded.await(1, TimeUnit.SECONDS);
					}
					catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
				}
				return super.stoppedProducer();
			}
		};
		aProcessor[0] = RDFStreamProcessor.create(aContext).maxParsers(1).handler(() -> new RDFStatementHandler() {
			@Override
			public void handleStatements(final RDFStatementList theStatements) {
				for (int i = 0; i < theStatements.size(); i++) {
					aStatements.add(theStatements.statements()[i]);
				}
			}

			@Override
			public void finish() {
			}
		});
		aProcessor[0].add(RDFStreams.forStatements(List.of(Values.statement(Values.iri("urn:a"), Values.iri("urn:p"), Values.iri("urn:o"))).iterator(), null));
		// Waits until the stop override has added the second stream, which requires the parser
		// started by the first add to run out of input.
		aAdded.await();
		aProcessor[0].process();

		// Both the urn:a and the urn:b statements were handled, so the stream added during the
		// stop was not lost.
		assertEquals(2, aStatements.size());
	}
}

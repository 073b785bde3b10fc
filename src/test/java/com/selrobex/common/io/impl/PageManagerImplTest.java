/*
 * Tests a page manager built over a temporary disk directory, and the segmented file that maps a
 * channel in fixed-size pieces. Pages written in one session are read back in a second session
 * that opens the same file name with the same builder settings. Each session is closed by
 * try-with-resources before the next one opens, so the reopened manager only sees what the first
 * one left behind. One case writes more than a page holds, first in the default mode and then in
 * multi-page mode, where a page continues into further pages.
 */
package com.selrobex.common.io.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageByteWriter;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.SegmentedFile;
import com.selrobex.common.io.SegmentedFileBuilder;
import com.selrobex.common.io.disk.ChannelFile;
import com.selrobex.common.io.disk.DiskDirectory;

public class PageManagerImplTest {

	/**
	 * Kept small, so a single long string is several times larger than a page.
	 */
	private static final int PAGE_SIZE = 64;

	@TempDir
	Path mDir;

	private PageManager open(final PageManagerBuilder theBuilder) throws IOException {
		return theBuilder.build(new DiskDirectory(mDir, new ChannelFile.Factory()));
	}

	/**
	 * Every call with the same name gives the same configuration, which a reopened manager needs
	 * to read the file written earlier.
	 */
	private static PageManagerBuilder builder(final String theName) {
		// three pages in each file, so the pages spread over several files
		return new PageManagerBuilder().fileName(theName).fileSize(8 + 3 * PAGE_SIZE).pageSize(PAGE_SIZE);
	}

	/**
	 * Writes the text and then the page's own id, so a reader can check both the content and that
	 * it got the page it asked for.
	 */
	private static long write(final PageManager theManager, final String theText) throws IOException {
		final Page aPage = theManager.newPage();
		final PageByteWriter aWriter = aPage.write();
		aWriter.writeString(theText);
		aWriter.writeLong(aPage.getID());
		aWriter.flush();
		return aPage.getID();
	}

	@Test
	public void pagesSurviveReopening() throws IOException {
		// Seven pages at three per file fill two files and part of a third.
		final long[] aIDs = new long[7];
		try (PageManager aManager = open(builder("single"))) {
			for (int i = 0; i < aIDs.length; i++) {
				aIDs[i] = write(aManager, "page " + i);
			}
		}

		try (PageManager aManager = open(builder("single"))) {
			// The size counts all seven pages written in the first session.
			assertEquals(7, aManager.size());
			for (int i = 0; i < aIDs.length; i++) {
				final ByteReader aReader = aManager.getPage(aIDs[i]).read();
				assertEquals("page " + i, aReader.readString());
				assertEquals(aIDs[i], aReader.readLong());
			}
			// No page was created under id 7, and asking for it throws rather than returning an
			// empty page.
			assertThrows(PageNotFoundException.class, () -> aManager.getPage(7));

			// a freed page is given out again
			aManager.freePage(aIDs[2]);
			// The next new page reuses the freed id rather than taking a fresh one.
			assertEquals(aIDs[2], aManager.newPage().getID());
		}
	}

	@Test
	public void writesThatDoNotFitOverflowAndMultiPagesChainPages() throws IOException {
		// The string is 3 * 64 = 192 characters, so it cannot fit in one 64-byte page.
		final String aLong = "x".repeat(3 * PAGE_SIZE);
		try (PageManager aManager = open(builder("overflow"))) {
			final PageByteWriter aWriter = aManager.newPage().write();
			aWriter.writeString(aLong);
			// Without multi-page mode the writer reports the overflow through this flag.
			assertTrue(aWriter.isOverflowed());
		}

		final long aID;
		// In multi-page mode the same string spans several pages, so the manager holds more than
		// one.
		try (PageManager aManager = open(builder("multi").multiPage())) {
			aID = write(aManager, aLong);
			assertTrue(aManager.size() > 1);
		}
		// The reopened manager must also be multi-page to follow the chain back to the whole
		// string.
		try (PageManager aManager = open(builder("multi").multiPage())) {
			final ByteReader aReader = aManager.getPage(aID).read();
			assertEquals(aLong, aReader.readString());
			assertEquals(aID, aReader.readLong());
		}
	}

	@Test
	public void segmentedFileReadsWhatWasWrittenAfterReopening() throws IOException {
		final Path aFile = mDir.resolve("segments");
		final int aSegmentSize = 32;
		try (FileChannel aChannel = FileChannel.open(aFile, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE)) {
			// Writes 4 * 32 = 128 zero bytes, so the file already spans four segments before it is
			// mapped.
			aChannel.write(ByteBuffer.allocate(4 * aSegmentSize), 0);
			// The memory limit equals one segment while all four segments are written.
			final SegmentedFile aSegments = SegmentedFileBuilder.newBuilder().file(aChannel).segmentSize(aSegmentSize)
			                                                   .mapMode(FileChannel.MapMode.READ_WRITE).maxMemory(aSegmentSize).build();
			for (int i = 0; i < 4; i++) {
				// The offset places each long 8 bytes into segment i, for example 2 * 32 + 8 = 72
				// for i = 2.
				aSegments.getBuffer(i * aSegmentSize + 8L).putLong(1000L + i);
			}
			aSegments.flush();
			// The length is the 128 bytes written to the channel beforehand.
			assertEquals(4L * aSegmentSize, aSegments.length());
			aSegments.close();
		}

		// The channel is read-only and no map mode is set this time.
		try (FileChannel aChannel = FileChannel.open(aFile, StandardOpenOption.READ)) {
			final SegmentedFile aSegments = SegmentedFileBuilder.newBuilder().file(aChannel).segmentSize(aSegmentSize)
			                                                   .cacheLastAccessedSegment(true).build();
			// Walking backwards makes every read fall in a different segment from the one read
			// just before it.
			for (int i = 3; i >= 0; i--) {
				// Asked for 8 bytes, the returned buffer has exactly 8 remaining.
				final ByteBuffer aBuffer = aSegments.getBuffer(i * aSegmentSize + 8L, 8);
				assertEquals(8, aBuffer.remaining());
				assertEquals(1000L + i, aBuffer.getLong());
			}
			assertFalse(aSegments.debugString().isEmpty());
			aSegments.close();
		}
	}
}

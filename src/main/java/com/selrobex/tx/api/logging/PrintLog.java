/*
 * Dumps a transaction log file as readable text. The file is parsed into a lax log builder and
 * summary totals are printed. Then every master transaction is printed with its flags, its
 * branches and each branch's logged changes. If parsing hits an I/O error partway, whatever was
 * read before it is still built and printed. The command-line entry point runs this for each path
 * argument and reports overall failure through the exit status.
 */
package com.selrobex.tx.api.logging;

import com.selrobex.common.base.Dates;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.logging.impl.disk.DiskTxLogs;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;

import shadow.com.google.common.google.common.base.Charsets;
import shadow.com.google.common.google.common.base.Strings;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Iterators;

/**
 * <p>
 * Utility class for reading logs so that you can visually inspect them.
 * </p>
 *
 *
 */
public final class PrintLog {

	public static void print(final Path theLog, final PrintStream theOut) throws IOException, InconsistentLogException {
		Log.Builder aBuilder = DefaultLogicalLog.builder()
		                                        .lax();

		Log aLog;

		// If reading fails, the builder keeps the records parsed before the error, so building in
		// the catch gives a partial log; build can still throw InconsistentLogException out of
		// this method.
		try {
			DiskTxLogs.read(theLog, aBuilder);

			aLog = aBuilder.build();
		}
		catch (IOException e) {
			e.printStackTrace();
			System.out.println("There was an error while reading the log file, likely it is malformed/corrupted.  Attempting an incomplete build to recover partial log information.  Log build errors will be printed to the console.");
			aLog = aBuilder.build();
		}

		// The header is read straight from the file, separately from the records fed to the
		// builder.
		LogHeader aHeader = DiskTxLogs.getHeader(theLog);

		theOut.println(Strings.repeat("-", 25));
		// Counting walks the log once; the for-each below calls iterator() again to walk it a
		// second time.
		int size = Iterators.size(aLog.iterator());
		theOut.println("File:                     " + theLog);
		theOut.println("Format:                   " + aHeader.getFormat());
		theOut.println("Version:                  " + aHeader.getVersion());
		theOut.println("Total Transactions:       " + size);
		theOut.println("Recoverable Transactions: " + Iterables.size(Logs.getRecoverableTransactions(aLog)));
		theOut.println(Strings.repeat("-", 25));

		for (Log.MasterTx aTx : aLog) {
			theOut.println("UUID:               " + aTx.getId());
			theOut.println("Id:                 " + aTx.getTxId());
			theOut.println("Time:               " + Dates.datetime(new Date(aTx.getTime())));
			theOut.println("Complete:           " + aTx.isComplete());
			theOut.println("Recoverable:        " + aTx.isRecoverable());
			theOut.println("Prepare Initiated:  " + aTx.isPrepareInitiated());
			theOut.println("Prepared:           " + aTx.isPrepared());
			theOut.println("Commit Initiated:   " + aTx.isCommitInitiated());
			theOut.println("Committed:          " + aTx.isCommitted());
			theOut.println("Rollback Initiated: " + aTx.isRollbackInitiated());
			theOut.println("Rolled back:        " + aTx.isRolledBack());
			theOut.println("Branches:");
			for (long aId : aTx.getBranches()) {
				// Each branch id is looked up in the same log and cast to a branch; an absent id
				// makes Optional.get throw NoSuchElementException out of print.
				Log.BranchTx aBranchTx = (Log.BranchTx) aLog.get(aId)
				                                          .get();
				theOut.println("\tBranch Id:   " + aId);
				// Resource ids are raw bytes and are shown by decoding them as UTF-8.
				theOut.println("\tResource Id: " + new String(aBranchTx.getResourceId(), Charsets.UTF_8));
				theOut.println("\tComplete:    " + aBranchTx.isComplete());
				theOut.println("\tRecoverable: " + aBranchTx.isRecoverable());
				theOut.println("\tPrepared:    " + aBranchTx.isPrepared());
				theOut.println("\tCommitted:   " + aBranchTx.isCommitted());
				theOut.println("\tRolled back: " + aBranchTx.isRolledBack());
				theOut.println("\tChanges:");

				// The flag puts a separator between changes but not before the first, so three
				// changes print two separators.
				boolean first = true;
				for (TransactionData aData : aBranchTx.getChanges()) {
					if (!first) {
						theOut.println("---");
					}
					first = false;
					theOut.println("\t\tData Id:     " + aData.getId());
					theOut.println("\t\tData Format: " + aData.getFormat());
					theOut.println("\t\tData Desc:   " + aData.getData());
				}

				theOut.println();
			}
		}

		aLog.close();
	}

	public static void main(String[] theArgs) {
		if (theArgs.length == 0) {
			System.out.println("You must provide an argument which is the location of the log file(s) to read");
			System.exit(1);
		}

		// Set once any file prints fully, so with arguments given the exit status is 1 only when
		// every one was missing or failed.
		boolean success = false;

		for (String aArg : theArgs) {
			Path aFile = Paths.get(aArg);
			// Paths that do not exist are skipped with a message and leave success unchanged.
			if (!Files.exists(aFile)) {
				System.out.println(String.format("Skipping %s, it does not appear to be a valid file.", aArg));
				continue;
			}

			try {
				print(aFile, System.out);
				success = true;
			}
			catch (IOException e) {
				System.out.println("There was an error while reading the log file, the exception was: ");
				e.printStackTrace(System.out);
			}
			catch (InconsistentLogException e) {
				System.out.println(String.format("Skipping %s, it does not appear to be a valid log file.", aArg));
			}
		}
		if (!success) {
			System.exit(1);
		}
	}
}

/*
 * Declares a builder that collects Value-to-ID pairs and then produces a MappingDictionary through
 * build. The default loadDictionary restores those pairs from an IndexBackup, adding each one with
 * its stored ID while reporting progress and checking liveness. The default dispose does nothing.
 */
package com.selrobex.drasator.index.dictionary;

import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposable;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.memory.util.Utilities;
import com.selrobex.drasator.dht.dictionary.ValueIO;
import com.selrobex.drasator.index.io.IndexBackup;
import com.selrobex.drasator.process.Liveness;
import com.drasator.stark.Value;

import java.io.PrintStream;

public interface MappingDictionaryBuilder extends ValueMapper, Disposable {

	public void add(final Value theValue, final long theID) throws IllegalArgumentException;

    public MappingDictionary build();


    public ValueIO getValueIO();

    default void loadDictionary(final IndexBackup theBackup,
                                        final PrintStream theOutput,
                                        final Liveness theAlive) {
        final long aCount = theBackup.getValueCount();

        final ProgressMonitor aMonitor = ProgressMonitor.builder("Restoring Dictionary")
                .maxProgress(aCount)
                .output(theOutput)
                .reportingDelegate(theAlive.reporter())
                .build();

        // Try-with-resources closes the backup's iterator whether the loop ends normally or fails.
        // Any exception, including one from theAlive.check(), is handed to Utilities.rethrow, and
        // the result is thrown.
        try (final CloseableIterator<ObjectLongCursor<Value>> aEntries = theBackup.getValues()) {

            final MappingDictionaryBuilder aDictionaryBuilder = this;

            while (aEntries.hasNext()) {
                final ObjectLongCursor<Value> aEntry = aEntries.next();

                final long aId = aEntry.value;
                final Value aValue = aEntry.key;

                // Uses the ID stored in the backup rather than letting the builder assign one, so
                // restored IDs match the backed-up ones.
                aDictionaryBuilder.add(aValue, aId);

                aMonitor.increment(1);

                // Liveness is checked after every entry, which lets it abort the restore between
                // values.
                theAlive.check();
            }

            // Reached only after every entry has been read, so on an exception the monitor is not
            // stopped.
            aMonitor.stop();
        }
        catch (final Exception theE) {
            throw Utilities.rethrow(theE);
        }
    }

    @Override
    default void dispose() {

    }
}

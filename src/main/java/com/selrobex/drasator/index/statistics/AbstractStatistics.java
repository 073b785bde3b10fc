package com.selrobex.drasator.index.statistics;

import com.selrobex.common.base.AbstractAutoDisposable;
import com.selrobex.common.base.Disposables;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * Base class for disposable selectivity statistics that track whether they have been closed.
 */
public abstract class AbstractStatistics extends AbstractAutoDisposable implements SelectivityStatistics {

    /**
     * Whether or not the statistics have been closed.
     */
    protected final AtomicBoolean mClosed = new AtomicBoolean(false);

    public AbstractStatistics() {
        // Registration here is balanced by markReleased in dispose.
        Disposables.markCreated(this);
    }

    @Override
    public void dispose() {
        // A failing close is ignored so the release is always recorded.
        try {
            close();
        } catch (IOException e) {
            // ignored
        }
        Disposables.markReleased(this);
    }

    void assertNotClosed() {
        // Throws IllegalStateException once mClosed has been set.
        Preconditions.checkState(! mClosed.get(), "Statistics has been closed");        
    }
}

/*
 * Describes a webhook trigger target: a URI read from "trigger.url" and an optional secret read
 * from "trigger.secret". It offers no connection and no SQL dialect. The nested factory builds
 * instances either from options or from RDF statements decoded into a Prototype. The constructor's
 * available flag decides what happens to a missing or malformed URL: when available it throws, and
 * otherwise it logs the problem and leaves the URI null. Restoring from RDF uses that flag to keep
 * a broken source as an unavailable instance instead of failing.
 */
package com.selrobex.drasator.virtual.vega.triggerds;

import com.selrobex.drasator.virtual.rdfio.StatementsIndex;
import com.selrobex.drasator.virtual.rdfio.ToRdf;
import com.selrobex.drasator.virtual.vega.AbstractDataSource;
import com.selrobex.drasator.virtual.vega.DataSource;
import com.selrobex.drasator.virtual.vega.DataSourceFactory;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.drasator.stark.IRI;
import com.drasator.stark.Values;

import java.net.URI;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.inject.google.inject.Inject;

public class WebhookDataSource extends AbstractDataSource {
    private static final Logger LOGGER = LoggerFactory.getLogger(WebhookDataSource.class);

    public interface Vocab {
        IRI TYPE = Values.iri("http://system.drasator.com/registry/", "TriggerDataSource");
    }

    interface Options {
        String TRIGGER_URL = "trigger.url";
        String TRIGGER_SECRET = "trigger.secret";
    }

    public static class WebhookDataSourceFactory implements DataSourceFactory {

        @Inject
        public WebhookDataSourceFactory() {
        }

        @Override
        public boolean canCreate(Properties options) {
            // Only the key's presence is checked, and the URL is validated later by the
            // constructor.
            return options.containsKey(Options.TRIGGER_URL);
        }

        @Override
        public DataSource create(String name, Properties options, boolean sharable) {
            // The source is always marked available and not upgraded, so a missing or bad URL
            // makes create throw.
            return new WebhookDataSource(name, options, sharable, true, false);
        }

        /**
         * The prototype is rebuilt with available set to false, which makes the constructor log a
         * bad URL instead of throwing it again.
         */
        public static WebhookDataSource createUnavailable(Prototype prototype, RuntimeException e) {
            LOGGER.warn("Failed to initialize webhook {}. Marking unavailable.", prototype.name, e);
            return new WebhookDataSource(prototype.name, prototype.options, prototype.sharable, false, prototype.upgraded);
        }

        @Override
        public IRI loadsEntitiesOfType() {
            return Vocab.TYPE;
        }

        @Override
        public ToRdf fromRdf(IRI name, StatementsIndex statements, Set<ToRdf> deps) {
            // A webhook source has no dependencies, and a non-empty set raises
            // IllegalArgumentException.
            Preconditions.checkArgument(deps.isEmpty());
            Prototype prototype = Prototype.fromRdf(name, statements);
            try {
                return new WebhookDataSource(prototype.name, prototype.options, prototype.sharable, prototype.available, prototype.upgraded);
            } catch (RuntimeException e) {
                return createUnavailable(prototype, e);
            }
        }
    }

    private final URI mURI;
    private final String mSecret;

    private WebhookDataSource(String name, Properties options, boolean sharable, boolean available, boolean upgraded) {
        super(name, options, sharable, available, upgraded);
        // If no secret option is set, the secret is null.
        mSecret = options.getProperty(Options.TRIGGER_SECRET);

        URI uri = null;
        try {
            String url = Preconditions.checkNotNull(options.getProperty(Options.TRIGGER_URL), "Trigger URL is required");
            uri = URI.create(url);
        } catch (RuntimeException e) {
            if (available)
                throw e;
            else
                LOGGER.warn("Failed to initialize webhook data-source {}. Marking unavailable.", name, e);
        }
        // The URI stays null only for an unavailable source whose URL failed, so getURI can return
        // null.
        mURI = uri;
    }

    @Override
    protected void testInternal() {
    }

    public URI getURI() {
        return mURI;
    }

    public String getSecret() {
        return mSecret;
    }

    @Override
    public <T> T getConnection(Class<T> clazz) {
        // A webhook source never hands out connections, whatever type is requested.
        throw new UnsupportedOperationException("Cannot create connection for webhook");
    }

    @Override
    public VegaSqlDialect getDialect() {
        // VegaSqlDialect not applicable
        return null;
    }

    @Override
    public IRI getType() {
        return Vocab.TYPE;
    }
}

/*
 * Loads the webhook trigger receiver for a database from options stored in the system index,
 * returning at most one receiver. Inside a cancellation point and a read transaction, it finds the
 * serializedOptions statement for that database's webhook IRI. It then unshrouds the string
 * literal, parses the result as properties, and hands the trigger.url and trigger.secret values to
 * the receiver factory. Unchecked failures propagate unchanged, and checked ones are wrapped in
 * DrasatorException.
 */
package com.selrobex.drasator.triggers;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.PropertiesBuilder;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexReadingTask;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.security.Shroud;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.inject.Provider;

import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.inject.google.inject.Inject;
import shadow.com.google.inject.google.inject.Singleton;
import shadow.com.google.inject.google.inject.name.Named;

@Singleton
class DataSourceReceiverLoader implements ReceiverLoader {

    private final Index mSystemIndex;
    private final CancellationManager mCancellationManager;
    private final ReceiverFactory mReceiverFactory;
    String ELEMENT_PREFIX = "data-source://";

    /**
     * Registry vocabulary used to address the stored trigger options; only SERIALIZED_OPTIONS is
     * read by load.
     */
    interface Vocab {
        String BASE_NS = "http://system.drasator.com/registry/";
        IRI TYPE = Values.iri(BASE_NS, "type");
        IRI TRIGGER_TYPE = Values.iri(BASE_NS, "TriggerDataSource");
        String DS_NS = "http://system.drasator.com/registry/dataSource/";
        IRI SERIALIZED_OPTIONS = Values.iri(DS_NS, "serializedOptions");

    }

    @Inject
    public DataSourceReceiverLoader(CancellationManager theCancellationManager,
                                    @Named("system.index") Provider<Index> systemIndex,
                                    ReceiverFactory theFactory) {
        mCancellationManager = theCancellationManager;
        // The provider is resolved once at construction, so every load reads the same system index
        // instance.
        mSystemIndex = systemIndex.get();
        mReceiverFactory = theFactory;
    }

    @Override
    public Collection<TriggerReceiver> load(String database) {
        // The cancellation point is closed by try-with-resources whether the lookup returns or
        // throws.
        try (CancellationPoint cp = mCancellationManager.registerCancellationPoint("Loading trigger receivers", "system")) {
            return IndexUtils.doInTx(mSystemIndex, (IndexReadingTask<List, IndexReader>) reader -> {

                // The IRI is built from the data-source prefix and the local name trigger_webhook_
                // followed by the database name, for example trigger_webhook_sales for the
                // database sales.
                IRI webhookIri = Values.iri(ELEMENT_PREFIX, "trigger_webhook_" + database);
                    // The same IRI is passed as subject and as context, with predicate
                    // serializedOptions and the object slot left null.
                    Set<Statement> entityGraph = CloseableIterator.toSet(
                        Indexes.statements(reader, webhookIri, Vocab.SERIALIZED_OPTIONS, null, webhookIri));

                // A database with no stored options yields an empty result rather than an error.
                if(entityGraph.isEmpty()) {
                    return List.of();
                }

                // Two or more matching statements are rejected, because only one options string
                // can be turned into the single receiver.
                if (entityGraph.size() > 1) {
                    throw new DrasatorException("Multiple trigger receivers found for database " + database);
                }

                Statement s = entityGraph.iterator().next();
                Value v = s.object();

                // The value must be a literal whose datatype is STRING, compared by reference; any
                // other value aborts the load.
                if (!(v instanceof Literal && ((Literal)v).datatype() == Datatype.STRING)) {
                    throw new DrasatorException("Cannot parse serialized option string for " + database);
                }

                // The literal label is unshrouded before it is parsed as properties text.
                Properties options = PropertiesBuilder.propertiesFromString(
                    new Shroud().unshroudString(((Literal)v).label())
                );

                String url = options.getProperty("trigger.url");
                String secret = options.getProperty("trigger.secret");
                // A missing or empty URL means no receiver is configured; a missing secret still
                // lets a receiver be built, with a null secret.
                if(url == null || url.isEmpty()) {
                   return Collections.emptyList();
                }

                // The receiver is always named default, and the URL is stored as its url
                // attribute.
                ReceiverData data = new ReceiverData.Builder().name("default").secret(secret).attribute("url", url).build();
                return List.of(mReceiverFactory.create(data));
            });
        } catch(Exception e) {
            // Unchecked exceptions propagate unchanged. Checked ones are wrapped in
            // DrasatorException.
            Throwables.throwIfUnchecked(e);
            throw new DrasatorException(e);
        }
    }
}

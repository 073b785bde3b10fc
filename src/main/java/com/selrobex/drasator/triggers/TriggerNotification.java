/*
 * Carries one trigger firing, with a name, database and timestamp plus optional query result
 * bindings, to and from JSON. fromJson reads the three header keys and, when a results object is
 * present, rebuilds binding sets from its bindings array. appendJson writes a plain three-field
 * object when there are no bindings, and otherwise SPARQL JSON select results whose header also
 * carries the three fields.
 */
package com.selrobex.drasator.triggers;

import com.selrobex.common.base.Options;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.StreamWriteFeature;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.drasator.stark.Values;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.impl.MapBindingSet;
import com.drasator.stark.query.io.json.SPARQLJSONSelectResultWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import shadow.com.google.common.google.common.base.Charsets;

public class TriggerNotification {
    /**
     * Use for writing JSON output for this object
     */
    private static final JsonFactory JSON_FACTORY = JsonFactory.builder()
                                                              .disable(StreamWriteFeature.AUTO_CLOSE_TARGET)
                                                              .build();

    private final String mName;
    private final String mDatabase;
    private final long mTimestamp;
    /**
     * Stays null until setQueryData is called; appendJson treats null and an empty collection the
     * same way.
     */
    private Collection<BindingSet> mQueryData;

    public TriggerNotification(String theName, String theDatabase, long theTimestamp) {
        mName = theName;
        mDatabase = theDatabase;
        mTimestamp = theTimestamp;
    }

    public static TriggerNotification fromJson(final Reader theReader) {
        JsonElement toplevel = JsonParser.parseReader(theReader);
        if (!toplevel.isJsonObject()) {
            throw new IllegalArgumentException("TriggerNotification expected JSON object");
        }
        JsonObject doc = toplevel.getAsJsonObject();
        JsonElement name = doc.get("name");
        JsonElement database = doc.get("database");
        JsonElement timestamp = doc.get("timestamp");
        // All three keys are required; a present key whose value is not a primitive makes the Gson
        // getAs calls throw.
        if (name == null || database == null || timestamp == null) {
            throw new IllegalArgumentException("Missing element in JSON");
        }
        TriggerNotification msg = new TriggerNotification(name.getAsString(), database.getAsString(), timestamp.getAsLong());

        // Decode the query results if present.
        JsonElement data = doc.get("results");
        if (data != null && data.isJsonObject()) {
            // A results object with no bindings key makes get return null, so the getAsJsonArray
            // call throws NullPointerException.
            JsonArray bindings = data.getAsJsonObject().get("bindings").getAsJsonArray();
            List<BindingSet> sets = new ArrayList<>();
            // Array entries that are not JSON objects are skipped without error.
            for (JsonElement elem : bindings) {
                if (elem.isJsonObject()) {
                    JsonObject obj = elem.getAsJsonObject();
                    MapBindingSet set = new MapBindingSet(obj.size());
                    obj.entrySet().forEach(e -> set.add(e.getKey(), Values.literal(e.getValue()
                                                                                    .getAsJsonObject()
                                                                                    .get("value")
                                                                                    .getAsString())));
                    sets.add(set);
                }
            }
            // An empty bindings array still sets an empty list, which appendJson then writes in
            // the plain three-field form.
            msg.setQueryData(sets);
        }
        return msg;
    }

    public String getName() {
        return mName;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public String getDatabase() {
        return mDatabase;
    }

    public Collection<BindingSet> getQueryData() {
        return mQueryData;
    }

    public void setQueryData(Collection<BindingSet> theQueryData) {
        mQueryData = theQueryData;
    }

    public void appendJson(OutputStream stream) throws IOException {
        if (mQueryData == null || mQueryData.isEmpty()) {
            // Without query data, write simple JSON with just name, database, timestamp.
            try (JsonGenerator jg = JSON_FACTORY.createGenerator(new OutputStreamWriter(stream, Charsets.UTF_8))) {
                jg.writeStartObject();
                jg.writeStringField("name", getName());
                jg.writeStringField("database", getDatabase());
                jg.writeNumberField("timestamp", getTimestamp());
                jg.writeEndObject();
            }
        } else {
            TriggerJsonResultWriter writer = new TriggerJsonResultWriter(stream, Options.empty());
            writer.start();
            // The variable list is taken from the first binding set only and is written once,
            // before any rows are handled.
            boolean vars = false;
            for (BindingSet bindingSet : mQueryData) {
                if (!vars) {
                    writer.variables(List.copyOf(bindingSet.variables()));
                    vars = true;
                }
                writer.handle(bindingSet);
            }
            writer.end();
        }
    }

    /**
     * As an inner class it reads the enclosing notification's header values, writing name,
     * database and timestamp ahead of the standard header fields into the superclass generator jg.
     */
    private final class TriggerJsonResultWriter extends SPARQLJSONSelectResultWriter {
        public TriggerJsonResultWriter(OutputStream theOutputStream, Options theOptions) {
            super(theOutputStream, theOptions);
        }

        @Override
        protected void writeHeaderFields() throws IOException {
            jg.writeStringField("name", TriggerNotification.this.getName());
            jg.writeStringField("database", TriggerNotification.this.getDatabase());
            jg.writeNumberField("timestamp", TriggerNotification.this.getTimestamp());
            super.writeHeaderFields();
        }
    }
}

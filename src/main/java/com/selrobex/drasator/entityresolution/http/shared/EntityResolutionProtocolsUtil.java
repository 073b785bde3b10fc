package com.selrobex.drasator.entityresolution.http.shared;

import com.selrobex.drasator.entityresolution.EntityResolutionConstants;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Properties;

/**
 * Utilities for the data transformation across EntityResolution client and server
 */
public class EntityResolutionProtocolsUtil {

    /**
     * Gets an json object key's value as String
     * @param json the jsons object
     * @param key the key
     * @return the value as String, or null if the key is missing or JSON null
     */
    public static String getJsonElementAsString(final JsonObject json, final String key){
        final JsonElement element = json.get(key);
        // An explicit JSON null is treated like a missing key, because getAsString would throw on
        // JsonNull.
        return element != null && !element.equals(JsonNull.INSTANCE) ? element.getAsString() : null;
    }

    /**
     *
     * Gets the options from the {@link com.selrobex.drasator.entityresolution.EntityResolutionOptions#ER_CONFIG}
     * as a properties file String
     *
     * @param theOptions the json object with all options as set in the client call
     * @return the options in properties file format, or an empty string if there are none
     */
    public static String getOptionsOptions(JsonObject theOptions) {
        String aOptions = "";
        if (theOptions.has(EntityResolutionConstants.OPTION_ER_CONFIG)) {
            final Properties p = new Properties();
            // The config value must be a JSON object whose values are primitives; getAsJsonObject
            // or getAsString throws on anything else.
            theOptions.get(EntityResolutionConstants.OPTION_ER_CONFIG).getAsJsonObject().entrySet().forEach(e -> p.put(e.getKey(), e.getValue().getAsString()));

            final StringWriter aWriter = new StringWriter();
            try {
                // Properties.store escapes keys and values and writes header comment lines (here
                // an empty comment and a timestamp) before the entries.
                p.store(aWriter, "");
            } catch (IOException e) {
                // A StringWriter never throws IOException, so this branch is unreachable.
                throw new AssertionError(e);
            }

            aOptions = aWriter.toString();
        }
        return aOptions;
    }
}

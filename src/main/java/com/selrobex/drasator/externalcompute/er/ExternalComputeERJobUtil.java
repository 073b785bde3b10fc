/*
 * Builds the command-line arguments and main class for running entity resolution as an external
 * Spark job. buildERJobParams gathers server credentials, the entity resolution options and any
 * extra properties text into one Properties table and flattens it to --key arguments. The two
 * public wrappers choose whether each value follows its key. Only unsupervised entity resolution
 * has a main class.
 */
package com.selrobex.drasator.externalcompute.er;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.enityresolution.api.EntityResolutionType;
import com.selrobex.drasator.externalcompute.ExternalComputeException;
import com.selrobex.drasator.externalcompute.request.DrasatorServerDetails;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

import shadow.com.google.common.google.common.collect.ImmutableList;

import static com.selrobex.drasator.entityresolution.EntityResolutionOptions.ER_CONFIG;
import static com.selrobex.drasator.entityresolution.EntityResolutionOptions.ER_DATABASE_NAME;
import static com.selrobex.drasator.entityresolution.EntityResolutionOptions.ER_EDGE_LABEL;
import static com.selrobex.drasator.entityresolution.EntityResolutionOptions.ER_INCLUDE_SCORE;
import static com.selrobex.drasator.entityresolution.EntityResolutionOptions.ER_IRI_FIELD_NAME;
import static com.selrobex.drasator.entityresolution.EntityResolutionOptions.ER_QUERY;
import static com.selrobex.drasator.entityresolution.EntityResolutionOptions.ER_REASONING;
import static com.selrobex.drasator.entityresolution.EntityResolutionOptions.ER_REASONING_SCHEMA;
import static com.selrobex.drasator.entityresolution.EntityResolutionOptions.ER_TARGET_NAMED_GRAPH;

public class ExternalComputeERJobUtil {

    /**
     * Any type other than UNSUPERVISED, including null, throws ExternalComputeException.
     */
    public static String getERMainClassName(EntityResolutionType theEntityResolutionType) throws ExternalComputeException {
        if(theEntityResolutionType == EntityResolutionType.UNSUPERVISED) {
            return "com.drasator.spark.entityresolution.UnsupervisedER";
        }
        throw new ExternalComputeException(String.format("ER type: %s not supported in External Compute", theEntityResolutionType));
    }

    /**
     * Key names only, e.g. --drasator.database with no value after it.
     */
    public static String[] buildERJobDefinitionParams(DrasatorServerDetails drasatorServerDetails, Options entityResolutionOptions) throws UnsupportedEncodingException {
        return buildERJobParams(drasatorServerDetails, entityResolutionOptions, false);
    }

    /**
     * Key and value pairs, e.g. --drasator.database followed by the database name.
     */
    public static String[] buildERJobRunParams(DrasatorServerDetails drasatorServerDetails, Options entityResolutionOptions) throws UnsupportedEncodingException {
        return buildERJobParams(drasatorServerDetails, entityResolutionOptions, true);
    }
    private static String[] buildERJobParams(DrasatorServerDetails drasatorServerDetails, Options entityResolutionOptions, boolean includeValues) throws UnsupportedEncodingException {

        // Properties is a Hashtable, so every value set here must be non-null or the call throws
        // NullPointerException.
        Properties erJobProperties = new Properties();
        erJobProperties.setProperty("drasator.server", drasatorServerDetails.getHostUrl());
        erJobProperties.setProperty("drasator.username", drasatorServerDetails.getUserName() );
        erJobProperties.setProperty("drasator.password", drasatorServerDetails.getPassword());
        erJobProperties.setProperty("drasator.database", entityResolutionOptions.get(ER_DATABASE_NAME));
        erJobProperties.setProperty(ER_QUERY.getName(), entityResolutionOptions.get(ER_QUERY));
        erJobProperties.setProperty(ER_IRI_FIELD_NAME.getName(), entityResolutionOptions.get(ER_IRI_FIELD_NAME));
        erJobProperties.setProperty(ER_INCLUDE_SCORE.getName(), entityResolutionOptions.get(ER_INCLUDE_SCORE).toString());
        erJobProperties.setProperty(ER_EDGE_LABEL.getName(), entityResolutionOptions.get(ER_EDGE_LABEL));
        if(entityResolutionOptions.contains(ER_TARGET_NAMED_GRAPH)) {
            erJobProperties.put(ER_TARGET_NAMED_GRAPH.getName(),entityResolutionOptions.get(ER_TARGET_NAMED_GRAPH));
        }
        if(entityResolutionOptions.contains(ER_REASONING)) {
            erJobProperties.put(ER_REASONING.getName(), entityResolutionOptions.get(ER_REASONING));
            // The reasoning schema is copied whenever reasoning is set, so it needs a value too.
            erJobProperties.put(ER_REASONING_SCHEMA.getName(), entityResolutionOptions.get(ER_REASONING_SCHEMA));
        }
        // ER_CONFIG holds properties-file text, e.g. a line threshold=0.8; it is loaded after the
        // fixed entries, so any key it repeats replaces the earlier value.
        if(entityResolutionOptions.get(ER_CONFIG) != null) {
            Properties p = new Properties();
            try {
                p.load(new StringReader(entityResolutionOptions.get(ER_CONFIG)));
                erJobProperties.putAll(p);
            } catch (IOException theE) {
                throw new RuntimeException(theE);
            }
        }

        // Set last, so an ER_CONFIG entry with the same key cannot override it; the Boolean value
        // is turned into the string true by toString in the value branch.
        erJobProperties.put("drasator.token.authentication", true);

        // Argument order follows the table's hash iteration, not the order in which entries were
        // added.
        ImmutableList.Builder<String> builder = ImmutableList.builder();
        if(includeValues) {
            // Each entry becomes two arguments: drasator.database=db gives "--drasator.database",
            // "db".
            erJobProperties.forEach((k, v) -> builder.add("--" + k, v.toString()));
        }
        else {
            // Definition form: keys only, so the result has half as many elements as the value
            // form.
            erJobProperties.forEach((k, v) -> builder.add("--" + k));
        }
        return builder.build().toArray(new String[0]);

    }
}
